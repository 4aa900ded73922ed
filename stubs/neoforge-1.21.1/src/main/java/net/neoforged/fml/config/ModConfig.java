// Stand-in for NeoForge 21.1's ModConfig: one config file of a mod; the gun mod's config handler reads it reflectively.
package net.neoforged.fml.config;

public final class ModConfig {
    public enum Type { COMMON }

    private final Type type;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, String modId, String fileName) {
        this.type = type;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getModId() {
        return modId;
    }
}
