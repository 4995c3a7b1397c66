package com.brirerio.mod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.startup.Console;
import net.neoforged.fml.startup.Start;

/**
 * The start, booted in-process in a fresh world folder once per test class (surefire gives each
 * class its own JVM), driven by the same lines a player types.
 */
public final class TestGame {
    private static Console console;

    private TestGame() {
    }

    public static synchronized Console console() {
        if (console == null) {
            try {
                boot(Files.createTempDirectory("brirerio").resolve("world"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return console;
    }

    /** Boots in the given world folder; its parent is the game folder (config/ lies there). */
    public static synchronized Console boot(Path world) {
        console = Start.open(world, false);
        return console;
    }

    /** Runs the lines in order and returns everything the game printed meanwhile. */
    public static List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(console().run(line));
        }
        return out;
    }

    /** The printed lines of run, joined with newlines. */
    public static String text(String... lines) {
        return String.join("\n", run(lines));
    }
}
