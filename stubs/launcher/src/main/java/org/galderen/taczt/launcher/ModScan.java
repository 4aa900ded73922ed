// Stand-in for the mod loaders' mod discovery: each class-path root with mod metadata is a mod file; its metadata
// gives the mod ids, versions and load order, and its class files are scanned for annotations without loading them.
package org.galderen.taczt.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModScan {
    /** Forge's, NeoForge's and Fabric's metadata files. */
    public static final String FORGE = "META-INF/mods.toml";
    public static final String NEOFORGE = "META-INF/neoforge.mods.toml";
    public static final String FABRIC = "fabric.mod.json";

    /** One mod of a mod file: its id, version, the ids it loads after, and (Fabric) its entrypoint classes by kind. */
    public record Mod(String id, String version, URL root, List<String> after, Map<String, List<String>> entrypoints) {
    }

    private ModScan() {
    }

    /** Every mod declared by a metadata file (FORGE, NEOFORGE or FABRIC) on the class path, dependencies first. */
    public static List<Mod> find(String metadata, ClassLoader loader) {
        List<Mod> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(metadata))) {
                String text = url.toString();
                URL root = new URL(text.substring(0, text.length() - metadata.length()));
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    if (metadata.equals(FABRIC)) {
                        mods.add(fabric(JsonParser.parseReader(in).getAsJsonObject(), root));
                    } else {
                        mods.addAll(toml(new TomlParser().parse(in), root));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return loadOrder(mods);
    }

    private static List<Mod> toml(Config toml, URL root) {
        List<Mod> mods = new ArrayList<>();
        for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
            String id = mod.get("modId");
            List<String> after = new ArrayList<>();
            for (Config dependency : toml.<List<Config>>getOrElse(List.of("dependencies", id), List.of())) {
                // Only AFTER orderings count here; Forge's sorter also honours BEFORE orderings,
                // which are ignored in this code.
                if ("AFTER".equals(dependency.get("ordering"))) {
                    after.add(dependency.get("modId"));
                }
            }
            mods.add(new Mod(id, mod.getOrElse("version", "0"), root, after, Map.of()));
        }
        return mods;
    }

    private static Mod fabric(JsonObject json, URL root) {
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> kind : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement entry : kind.getValue().getAsJsonArray()) {
                    // An object entry's adapter field is ignored here and only its value is kept;
                    // Fabric uses that field to pick the language adapter that creates the
                    // entrypoint.
                    classes.add(entry.isJsonPrimitive() ? entry.getAsString() : entry.getAsJsonObject().get("value").getAsString());
                }
                entrypoints.put(kind.getKey(), classes);
            }
        }
        List<String> after = json.has("depends") ? List.copyOf(json.getAsJsonObject("depends").keySet()) : List.of();
        return new Mod(json.get("id").getAsString(), json.get("version").getAsString(), root, after, entrypoints);
    }

    /** Mods another mod loads after come first; otherwise class-path order is kept. */
    private static List<Mod> loadOrder(List<Mod> mods) {
        Map<String, Mod> byId = new LinkedHashMap<>();
        // A later mod with an id already seen is silently dropped here, where Forge stops loading
        // with a duplicate-mod error.
        mods.forEach(mod -> byId.putIfAbsent(mod.id(), mod));
        List<Mod> ordered = new ArrayList<>();
        byId.values().forEach(mod -> visit(mod, byId, ordered, new ArrayList<>()));
        return ordered;
    }

    private static void visit(Mod mod, Map<String, Mod> byId, List<Mod> ordered, List<String> path) {
        // A dependency cycle is cut silently at the mod already on the path, so its members keep a
        // partial order; Forge's sorter reports a cycle as a loading error instead.
        if (ordered.contains(mod) || path.contains(mod.id())) {
            return;
        }
        path.add(mod.id());
        for (String id : mod.after()) {
            Mod dependency = byId.get(id);
            if (dependency != null) {
                visit(dependency, byId, ordered, path);
            }
        }
        ordered.add(mod);
    }

    /** Names of the classes under root whose class files carry the annotation (read with ASM, nothing loaded). */
    public static List<String> annotated(URL root, Class<?> annotation) {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        List<String> found = new ArrayList<>();
        try {
            URI uri = root.toURI();
            boolean jar = uri.getScheme().equals("jar");
            try (FileSystem fs = jar ? FileSystems.newFileSystem(uri, Map.of()) : null;
                 Stream<Path> files = Files.walk(jar ? fs.getPath("/") : Path.of(uri))) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    try (InputStream in = Files.newInputStream(file)) {
                        String name = carrier(new ClassReader(in), descriptor);
                        if (name != null) {
                            found.add(name.replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(root.toString(), e);
        }
        return found;
    }

    private static String carrier(ClassReader reader, String descriptor) {
        String[] name = new String[1];
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (desc.equals(descriptor)) {
                    name[0] = reader.getClassName();
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return name[0];
    }
}
