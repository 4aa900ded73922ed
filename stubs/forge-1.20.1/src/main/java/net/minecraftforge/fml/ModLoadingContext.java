// Stand-in for Forge 47's ModLoadingContext, written from the gun mod stand-in's entry (registerConfig): the mod
// being constructed (set by the loader stand-in) and the configs mods register, which the loader loads afterwards.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private String activeModId;

    public static ModLoadingContext get() { return INSTANCE; }

    /** The loader stand-in: the mod whose classes are being constructed. */
    public void setActive(String modId) { activeModId = modId; }

    /** Registers a config of the active mod, kept in config/<fileName>. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, activeModId, fileName));
    }

    /** Every registered config, in registration order. */
    public List<ModConfig> configs() { return configs; }
}
