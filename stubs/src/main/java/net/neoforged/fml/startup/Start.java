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
        // The loader's class loader: applies the mixin configs listed in META-INF/neoforge.mods.toml
        // to classes as they load. It hands Console (and java.*) to this loader and loads
        // everything else itself, Session first. Calls run with it as the context class loader.
        ClassLoader loader = net.neoforged.fml.loading.mixin.WeavingClassLoader.get();
        Console console = withContext(loader, () -> (Console) Class.forName("net.neoforged.fml.startup.Session", true, loader)
                .getMethod("boot", Path.class, boolean.class).invoke(null, worldDir, echo));
        return new Console() {
            @Override
            public java.util.List<String> run(String line) {
                return withContext(loader, () -> console.run(line));
            }

            @Override
            public void stop() {
                withContext(loader, () -> {
                    console.stop();
                    return null;
                });
            }
        };
    }

    private interface Call<T> {
        T call() throws Exception;
    }

    private static <T> T withContext(ClassLoader loader, Call<T> call) {
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return call.call();
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            thread.setContextClassLoader(before);
        }
    }
}
