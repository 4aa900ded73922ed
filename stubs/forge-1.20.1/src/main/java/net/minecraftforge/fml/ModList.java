// Stand-in for Forge 47's ModList, written from the mod's callers: loaded mods by id with their version,
// read from every mod's metadata on the class path when first asked, before any mixin applies.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModFileInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galderen.taczt.launcher.ModScan;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, IModFileInfo> mods = new ConcurrentHashMap<>();

    private ModList() {
        ModScan.find(ModScan.FORGE, ModList.class.getClassLoader()).forEach(mod -> mods.put(mod.id(), mod::version));
    }

    public static ModList get() { return INSTANCE; }

    /** Records a loaded mod and its version. */
    public static void register(String modId, String version) {
        INSTANCE.mods.put(modId, () -> version);
    }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    /** The mod's file info, or null when not loaded. */
    public IModFileInfo getModFileById(String modId) { return mods.get(modId); }
}
