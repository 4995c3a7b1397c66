// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.startup;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The loader's part: reads META-INF/neoforge.mods.toml, finds the @Mod class and the
 * @EventBusSubscriber classes among the compiled classes beside it, builds the mod bus,
 * constructs the mod and posts mod-bus events.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");

    public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    public final List<String> modIds = new ArrayList<>();
    public final List<String> mixinConfigs = new ArrayList<>();
    private final List<String> classNames = new ArrayList<>();
    private final ClassLoader loader;
    public Object modInstance;

    public ModLoader(ClassLoader loader) {
        this.loader = loader;
    }

    /** Reads the mods file and lists the classes in the class path root that holds it. */
    public void discover() throws IOException {
        URL toml = loader.getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("META-INF/neoforge.mods.toml not on the class path");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the [[mods]] section names mods; dependency sections name other ids.
        String modsPart = text.split("\\[\\[dependencies")[0];
        for (Matcher m = MOD_ID.matcher(modsPart); m.find(); ) modIds.add(m.group(1));
        for (Matcher m = MIXIN_CONFIG.matcher(modsPart); m.find(); ) mixinConfigs.add(m.group(1));
        modIds.forEach(ModList.get()::addLoaded);
        Path root = rootOf(toml);
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                try {
                    byte[] bytes = Files.readAllBytes(p);
                    if (contains(bytes, "Lnet/neoforged/fml/common/EventBusSubscriber;") || contains(bytes, "Lnet/neoforged/fml/common/Mod;")) {
                        String rel = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/");
                        classNames.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        Collections.sort(classNames);
    }

    private static Path rootOf(URL toml) throws IOException {
        try {
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                String s = uri.toString();
                URI jar = URI.create(s.substring(0, s.indexOf("!/")));
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(jar, Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(jar);
                }
                return fs.getPath("/");
            }
            return Paths.get(uri).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static boolean contains(byte[] bytes, String text) {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i <= bytes.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (bytes[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Constructs each @Mod class, then registers the @EventBusSubscriber classes for this side. */
    public void construct() throws ReflectiveOperationException {
        for (String name : classNames) {
            Class<?> c = Class.forName(name, false, loader);
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null || !modIds.contains(mod.value()) || !Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) continue;
            modInstance = newMod(c);
        }
        for (String name : classNames) {
            Class<?> c = Class.forName(name, false, loader);
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            String owner = sub.modid().isEmpty() ? modIds.get(0) : sub.modid();
            if (!modIds.contains(owner)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
    }

    private Object newMod(Class<?> c) throws ReflectiveOperationException {
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            Object[] args = new Object[k.getParameterCount()];
            boolean ok = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> t = k.getParameterTypes()[i];
                // Only IEventBus and Dist parameters are filled in this stub, so a constructor
                // that also takes a ModContainer, which NeoForge fills in for a @Mod constructor,
                // counts as unusable here and is skipped.
                if (t == IEventBus.class) args[i] = modBus;
                else if (t == Dist.class) args[i] = FMLEnvironment.dist;
                else ok = false;
            }
            if (ok) {
                k.setAccessible(true);
                return k.newInstance(args);
            }
        }
        throw new IllegalStateException("No usable constructor on @Mod class " + c.getName());
    }

    /** Posts an event on the mod bus; setup events then run their enqueued work. */
    public <E extends Event> E post(E event) {
        modBus.post(event);
        if (event instanceof ParallelDispatchEvent setup) setup.runEnqueuedWork();
        return event;
    }
}
