// Stand-in for a mod loader's launch entry (the class a game launcher runs): picks the loader stand-in by name.
package org.galderen.taczt.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * {@code java -javaagent:<stub-launcher jar>=<loader> -cp ... org.galderen.taczt.launcher.Launch <loader>}: calls
 * {@code public static void launch(BufferedReader commands)} of that loader's stand-in, with standard input as the
 * chat commands. The loader's class is looked up by name, so only that loader needs to be on the class path.
 */
public final class Launch {
    private static final Map<String, String> LAUNCHERS = Map.of(
        "forge", "net.minecraftforge.fml.loading.StandInLauncher",
        "neoforge", "net.neoforged.fml.loading.StandInLauncher",
        "fabric", "net.fabricmc.loader.impl.StandInLauncher");

    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        String loader = args.length == 0 ? "" : args[0];
        String launcher = LAUNCHERS.get(loader);
        if (launcher == null) {
            throw new IllegalArgumentException("Usage: Launch <forge|neoforge|fabric>, not '" + loader + "'");
        }
        Class.forName(launcher).getMethod("launch", BufferedReader.class)
            .invoke(null, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }
}
