// Stand-in for the mod loaders' config files (NeoForge's config system, Fabric's config port): reads a mod's TOML
// config from <game dir>/config, entries missing from it (or a missing file) keep the mod's defaults.
package org.galderen.taczt.launcher;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public final class ConfigFile {
    private ConfigFile() {
    }

    /** The value at the dotted key of config/fileName under gameDir, or the default. */
    public static <T> T value(Path gameDir, String fileName, String key, T defaultValue) {
        Path file = gameDir.resolve("config").resolve(fileName);
        if (!Files.isRegularFile(file)) {
            return defaultValue;
        }
        try (Reader in = Files.newBufferedReader(file)) {
            Config config = new TomlParser().parse(in);
            return config.getOrElse(key, defaultValue);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
