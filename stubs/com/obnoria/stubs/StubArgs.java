/*
 * Command-line helper shared by the mains of the stand-in servers in this folder (stubs/), which
 * replace the office's servers that cannot be had here. Not part of the app.
 */
package com.obnoria.stubs;

import java.util.ArrayList;
import java.util.List;

final class StubArgs {
    private StubArgs() {
    }

    /** The value after the last "--name" in args, or def. */
    static String get(String[] args, String name, String def) {
        String value = def;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) value = args[i + 1];
        }
        return value;
    }

    /** Every value given after "--name", in order. */
    static List<String> all(String[] args, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) values.add(args[i + 1]);
        }
        return values;
    }

    /** Keeps a main's servers running until the process is stopped. */
    static void waitForever() throws InterruptedException {
        Thread.currentThread().join();
    }
}
