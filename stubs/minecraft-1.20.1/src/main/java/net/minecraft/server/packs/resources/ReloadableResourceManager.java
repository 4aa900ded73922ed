// Stand-in for Minecraft 1.20.1's ReloadableResourceManager, written from the mod's callers: the resources of one pack
// type, "<type>/<namespace>/<path>" ("assets" for the client's resources, "data" for the server's), of every class-path
// entry (the game's and the mods' jars, each a pack in the game). Reload listeners are plain Runnables run by
// Minecraft.reloadResourcePacks.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ReloadableResourceManager implements ResourceManager {
    private final String type;
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** The packs' resources under {@code type}: "assets" or "data". */
    public ReloadableResourceManager(String type) { this.type = type; }

    public void registerReloadListener(Runnable listener) { listeners.add(listener); }

    public List<Runnable> reloadListeners() { return listeners; }

    @Override public Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = ReloadableResourceManager.class.getClassLoader().getResource(type + "/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url.toString(), url::openStream));
    }

    @Override public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path pack = Path.of(entry);
            if (!Files.exists(pack)) continue;
            try (FileSystem jar = Files.isDirectory(pack) ? null : FileSystems.newFileSystem(pack)) {
                Path folder = (jar == null ? pack : jar.getPath("/")).resolve(type);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        // <namespace>/<path> below the type's folder
                        ResourceLocation id = ResourceLocation.m_135820_(folder.relativize(file).toString().replace('\\', '/').replaceFirst("/", ":"));
                        if (id != null && id.m_135815_().startsWith(path + "/") && filter.test(id)) found.putIfAbsent(id, m_213713_(id).orElseThrow());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
