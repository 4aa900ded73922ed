package org.galderen.taczt.platform.forge.probes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.StandInLauncher;

/** One start of the Forge payload with a window, as a probe runs in it; its log is kept. */
final class Game {
    /** A chat line, typed once the log so far satisfies its condition. */
    record Line(Predicate<String> when, String text) {
    }

    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private Game() {
    }

    static String log() {
        synchronized (LOG) {
            return LOG.toString(StandardCharsets.UTF_8);
        }
    }

    /** Plays until the game stops (the probe's own stop, or a typed /quit); at most the given number of frames. */
    static String play(int frames, Line... lines) throws Exception {
        System.setProperty("taczt.launcher.frames", String.valueOf(frames));
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(tee(out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(tee(err), true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.launch(new BufferedReader(new StringReader("")) {
                private int next;

                @Override
                public String readLine() throws IOException {
                    try {
                        // After the last line, input stays open: the game ends on its own.
                        while (next == lines.length || !lines[next].when().test(log())) {
                            Thread.sleep(200);
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    return lines[next++].text();
                }
            });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return log();
    }

    /** The payload's result lines ("[TaCZ:Accel] benchmark result <line>") that start with the marker. */
    static List<String> results(String log, String marker) {
        Matcher matcher = Pattern.compile("benchmark result (" + Pattern.quote(marker) + ".*)").matcher(log);
        return matcher.results().map(result -> result.group(1)).toList();
    }

    private static OutputStream tee(OutputStream original) {
        return new OutputStream() {
            @Override
            public void write(int c) throws IOException {
                write(new byte[] {(byte) c}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int off, int len) throws IOException {
                original.write(bytes, off, len);
                synchronized (LOG) {
                    LOG.write(bytes, off, len);
                }
            }
        };
    }
}
