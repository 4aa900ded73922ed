// Stand-in for NeoForge 21.1's ModList, written from the mod's (reflective) callers.
package net.neoforged.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galderen.taczt.launcher.ModScan;

/** The loaded mods: read from every mod's metadata on the class path when first asked, before any mixin applies. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private ModList() {
        ModScan.find(ModScan.NEOFORGE, ModList.class.getClassLoader()).forEach(mod -> versions.put(mod.id(), mod.version()));
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Records a loaded mod id with its version. */
    public static void addMod(String modId, String version) {
        INSTANCE.versions.put(modId, version);
    }

    public boolean isLoaded(String modId) {
        return versions.containsKey(modId);
    }
}
