// Stand-in for Fabric loader's FabricLoader, written from the mod's callers.
package net.fabricmc.loader.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galderen.taczt.launcher.ModScan;

/** The loaded mods: read from every mod's metadata on the class path when first asked, before any mixin applies. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private FabricLoader() {
        ModScan.find(ModScan.FABRIC, FabricLoader.class.getClassLoader()).forEach(mod -> versions.put(mod.id(), mod.version()));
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
