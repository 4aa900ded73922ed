// Stand-in for Minecraft 1.20.1's ReloadableResourceManager, written from the mod's callers: reads
// "assets/<namespace>/<path>" from its pack roots; later roots win; a resource no root has comes from the class path
// (the game's and the mods' jars, each a pack in the game). Reload listeners are plain Runnables run by
// Minecraft.reloadResourcePacks.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ReloadableResourceManager implements ResourceManager {
    private final List<Path> roots = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void registerReloadListener(Runnable listener) { listeners.add(listener); }

    public List<Runnable> reloadListeners() { return listeners; }

    private static Path file(Path root, ResourceLocation id) {
        return root.resolve("assets").resolve(id.m_135827_()).resolve(id.m_135815_());
    }

    @Override public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path file = file(roots.get(i), id);
            if (Files.isRegularFile(file)) return Optional.of(new Resource(roots.get(i).toString(), () -> Files.newInputStream(file)));
        }
        URL url = ReloadableResourceManager.class.getClassLoader().getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url.toString(), url::openStream));
    }

    @Override public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path root : roots) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                    Path dir = namespace.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    List<Path> files = new ArrayList<>();
                    try (Stream<Path> walk = Files.walk(dir)) { walk.filter(Files::isRegularFile).forEach(files::add); }
                    for (Path file : files) {
                        String relative = namespace.relativize(file).toString().replace('\\', '/');
                        String ns = namespace.getFileName().toString().replace("/", "");
                        ResourceLocation id = ResourceLocation.m_135820_(ns + ":" + relative);
                        if (id != null && filter.test(id)) found.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
