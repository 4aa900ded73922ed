package org.galderen.taczt.start;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/** Runs a loader stand-in's start (headless, see pom.xml) with typed lines, returning what it logged. */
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
}
