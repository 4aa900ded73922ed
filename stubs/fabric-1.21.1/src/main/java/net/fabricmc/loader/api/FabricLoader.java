// Stand-in for Fabric loader's FabricLoader, written from the mod's callers.
package net.fabricmc.loader.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods, filled by the launcher as it reads each fabric.mod.json. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Records a loaded mod id with its version. */
    public static void addMod(String modId, String version) {
        INSTANCE.versions.put(modId, version);
    }

    public boolean isModLoaded(String modId) {
        return versions.containsKey(modId);
    }
}
