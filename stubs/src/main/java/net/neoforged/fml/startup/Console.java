// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.startup;

import java.util.List;

/**
 * A running game driven by text lines (see Session). Only JDK types here, so a test or the main
 * can hold it across the class loader that weaves mixins.
 */
public interface Console extends AutoCloseable {
    /** Runs one input line and returns what the game printed meanwhile. */
    List<String> run(String line);

    /** Stops the server (saving the world). */
    void stop();

    @Override
    default void close() {
        stop();
    }
}
