// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The loader's and the game's start: boots the mod and a server in a world folder (argument, or
 * ./run/world), then reads lines from standard input (see Session for what a line can be).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Paths.get(args.length > 0 ? args[0] : "run/world");
        try (Console console = open(world, true)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                console.run(line.strip());
                if (line.strip().equals("stop")) return;
            }
        }
    }

    /** Boots the game in-process (tests use this); echo prints each line as it comes. */
    public static Console open(Path worldDir, boolean echo) {
        // ===== MIXIN: weaving goes here. =====
        // Replace this loader with the one that applies the mixin configs listed in
        // META-INF/neoforge.mods.toml to classes as they load. It must hand Console (and java.*)
        // to the parent loader and load everything else itself, Session first.
        ClassLoader loader = Start.class.getClassLoader();
        try {
            Class<?> session = Class.forName("net.neoforged.fml.startup.Session", true, loader);
            return (Console) session.getMethod("boot", Path.class, boolean.class).invoke(null, worldDir, echo);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
