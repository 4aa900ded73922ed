package org.galderen.taczt.start;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Runs a loader stand-in's start (headless, see pom.xml) with typed lines, or ./start itself, returning what it logged. */
final class Starts {
    interface Start {
        void launch(BufferedReader commands) throws Exception;
    }

    private Starts() {
    }

    static String run(Start start, String typed) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start.launch(new BufferedReader(new StringReader(typed)));
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        err.print(text);
        return text;
    }

    record Script(int exitCode, String output) {
    }

    /** Runs ./start with the arguments and no typed lines (the frame cap ends it), returning its exit code and output. */
    static Script script(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("../start"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Script(process.waitFor(), output);
    }
}
