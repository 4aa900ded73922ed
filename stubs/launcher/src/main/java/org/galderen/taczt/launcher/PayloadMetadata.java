// Stand-in for the mod loaders' metadata reading (mods.toml, neoforge.mods.toml, fabric.mod.json): finds a payload's mixin configs.
package org.galderen.taczt.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/** Reads the payload's own metadata, as its loader would, from every class-path root that holds it. */
public final class PayloadMetadata {
    private PayloadMetadata() {
    }

    /** Mixin config names for payload "forge", "neoforge" or "fabric", in declaration order. */
    public static List<String> mixinConfigs(String payload, ClassLoader loader) {
        try {
            return switch (payload) {
                case "forge" -> forge(loader);
                case "neoforge" -> neoForge(loader);
                case "fabric" -> fabric(loader);
                default -> throw new IllegalArgumentException("Unknown payload '" + payload + "' (forge, neoforge or fabric)");
            };
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Forge: the MixinConfigs attribute of the manifest beside each META-INF/mods.toml. */
    private static List<String> forge(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL modsToml : roots(loader, "META-INF/mods.toml")) {
            String root = modsToml.toString().substring(0, modsToml.toString().length() - "META-INF/mods.toml".length());
            try (InputStream in = new URL(root + "META-INF/MANIFEST.MF").openStream()) {
                String value = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (value != null) {
                    for (String name : value.split(",")) {
                        configs.add(name.trim());
                    }
                }
            } catch (java.io.FileNotFoundException noManifest) {
                // A mod without a manifest declares no mixins.
            }
        }
        return configs;
    }

    /** NeoForge: the [[mixins]] config entries of META-INF/neoforge.mods.toml. */
    private static List<String> neoForge(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : roots(loader, "META-INF/neoforge.mods.toml")) {
            try (Reader in = reader(url)) {
                List<Config> mixins = new TomlParser().parse(in).getOrElse("mixins", List.of());
                for (Config mixin : mixins) {
                    configs.add(mixin.get("config"));
                }
            }
        }
        return configs;
    }

    /** Fabric: the "mixins" array of fabric.mod.json; entries are names or {config, environment}. */
    private static List<String> fabric(ClassLoader loader) throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : roots(loader, "fabric.mod.json")) {
            try (Reader in = reader(url)) {
                JsonElement mixins = JsonParser.parseReader(in).getAsJsonObject().get("mixins");
                if (mixins == null) {
                    continue;
                }
                for (JsonElement entry : mixins.getAsJsonArray()) {
                    if (entry.isJsonPrimitive()) {
                        configs.add(entry.getAsString());
                    } else {
                        JsonElement environment = entry.getAsJsonObject().get("environment");
                        // This launcher is a client, so server-only configs are skipped.
                        if (environment == null || !environment.getAsString().equals("server")) {
                            configs.add(entry.getAsJsonObject().get("config").getAsString());
                        }
                    }
                }
            }
        }
        return configs;
    }

    private static List<URL> roots(ClassLoader loader, String resource) throws IOException {
        return Collections.list(loader.getResources(resource));
    }

    private static Reader reader(URL url) throws IOException {
        return new InputStreamReader(url.openStream(), StandardCharsets.UTF_8);
    }
}
