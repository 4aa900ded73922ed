// Stand-in for NeoForge 21.1's ModList, written from the mod's (reflective) callers.
package net.neoforged.fml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded mods, filled by the launcher as it reads each mod's metadata. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, String> versions = new ConcurrentHashMap<>();

    private ModList() {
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
