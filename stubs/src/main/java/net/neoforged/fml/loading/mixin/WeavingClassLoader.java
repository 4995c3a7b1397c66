// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.loading.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The loader's class loader: loads game, mod and stand-in classes itself from the class path and
 * passes each class's bytes through the mixin transformer before defining it. The JDK, the mixin
 * library (and ASM), the event bus library, the start's Start/Console and this package come from
 * the parent.
 */
public final class WeavingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.xml.", "org.w3c.", "org.ietf.", "org.spongepowered.", "org.objectweb.asm.",
            "net.neoforged.bus.", "net.jodah.typetools.", "org.apache.logging.log4j.",
            "net.neoforged.fml.loading.mixin.");
    private static final List<String> PARENT_CLASSES = List.of("net.neoforged.fml.startup.Start",
            "net.neoforged.fml.startup.Console");
    private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"\\s*(#.*)?");

    private static WeavingClassLoader instance;

    private final IMixinTransformer transformer;
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    private WeavingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("mixin-weaving", parent);
        this.transformer = transformer;
    }

    /**
     * The one weaving loader of this process: on first use boots the mixin library, adds the mixin
     * configs named in META-INF/neoforge.mods.toml, moves PREINIT -> INIT -> DEFAULT, then loads
     * every mixin target so that each mixin is applied (or fails loudly) before the game starts.
     */
    public static synchronized ClassLoader get() {
        if (instance != null) return instance;
        ClassLoader parent = WeavingClassLoader.class.getClassLoader();
        List<String> configs = mixinConfigs(parent);
        MixinBootstrap.init();
        if (!(org.spongepowered.asm.service.MixinService.getService() instanceof LoaderMixinService service)) {
            throw new IllegalStateException("mixin service is " + org.spongepowered.asm.service.MixinService.getService().getName()
                    + ", not the loader's: put the stand-ins' META-INF/services before the mixin jar on the class path");
        }
        if (!(org.spongepowered.asm.service.MixinService.getGlobalPropertyService() instanceof GlobalProperties)) {
            throw new IllegalStateException("mixin global properties are not the loader's: check the class path order");
        }
        for (String config : configs) Mixins.addConfiguration(config);
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        WeavingClassLoader loader = new WeavingClassLoader(parent, service.createTransformer());
        LoaderMixinService.weaving = loader;
        loader.applyAll(configs);
        instance = loader;
        return loader;
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            m.setAccessible(true);
            m.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot move the mixin environment to " + phase, e);
        }
    }

    /** The `config` entries of every [[mixins]] section in META-INF/neoforge.mods.toml. */
    static List<String> mixinConfigs(ClassLoader loader) {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                String text;
                try (InputStream in = tomls.nextElement().openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String section = "";
                for (String raw : text.split("\n")) {
                    String line = raw.strip();
                    if (line.startsWith("[")) {
                        section = line;
                    } else if (section.equals("[[mixins]]")) {
                        // Only a one-line config = "..." with a double-quoted value is found, and
                        // only under a header written exactly as [[mixins]]. TOML also allows
                        // single-quoted or multi-line strings and a comment after the header, and
                        // this line match skips all of those.
                        Matcher m = CONFIG.matcher(line);
                        if (m.matches()) configs.add(m.group(1));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read META-INF/neoforge.mods.toml", e);
        }
        return configs;
    }

    /**
     * Loads (without initialising) every class a mixin of the configs targets, so each mixin is
     * woven now, and checks that every mixin was applied.
     */
    private void applyAll(List<String> configs) {
        TreeSet<String> targets = new TreeSet<>();
        TreeSet<String> mixins = new TreeSet<>();
        for (String config : configs) {
            JsonObject json;
            try (InputStream in = getParent().getResourceAsStream(config)) {
                if (in == null) throw new IllegalStateException("mixin config " + config + " not on the class path");
                json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("cannot read mixin config " + config, e);
            }
            String pkg = json.get("package").getAsString();
            for (String list : List.of("mixins", "client", "server")) {
                if (!json.has(list)) continue;
                for (JsonElement e : json.getAsJsonArray(list)) {
                    String mixin = pkg + "." + e.getAsString();
                    mixins.add(mixin.substring(mixin.lastIndexOf('.') + 1));
                    targets.addAll(targetsOf(mixin));
                }
            }
        }
        // Every target is loaded here, before the game starts, and any mixin left unapplied stops
        // the start. When the mixin library is used normally, a mixin is woven only once its
        // target class is first loaded, so a target that never loads is never checked.
        for (String target : targets) {
            try {
                Class.forName(target, false, this);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("mixin target missing: " + target, e);
            }
        }
        for (String line : LoaderMixinService.APPLIED) mixins.remove(line.substring(0, line.indexOf(" -> ")));
        if (!mixins.isEmpty()) throw new IllegalStateException("mixins not applied: " + mixins);
    }

    /** The classes named by a mixin's @Mixin(value = ..., targets = ...), read from its bytes. */
    private List<String> targetsOf(String mixin) {
        ClassNode node = new ClassNode();
        try {
            byte[] bytes = LoaderMixinService.classBytes(getParent(), mixin);
            if (bytes == null) throw new IllegalStateException("mixin class " + mixin + " not on the class path");
            new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<String> targets = new ArrayList<>();
        List<AnnotationNode> annotations = new ArrayList<>();
        if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
        if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
        for (AnnotationNode a : annotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") || a.values == null) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                Object value = a.values.get(i + 1);
                if (!(value instanceof List<?> list)) continue;
                for (Object v : list) {
                    if (v instanceof Type t) targets.add(t.getClassName());
                    else if (v instanceof String s) targets.add(s.replace('/', '.'));
                }
            }
        }
        return targets;
    }

    private static boolean parentFirst(String name) {
        if (PARENT_CLASSES.contains(name) || name.startsWith("net.neoforged.fml.startup.Start$")) return true;
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        byte[] bytes;
        try {
            bytes = url == null ? null : LoaderMixinService.classBytes(getParent(), name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes == null) {
            // Classes the mixin library makes up (argument bundles and the like).
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) throw new ClassNotFoundException(name);
        } else {
            bytes = transformer.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domain(url, path));
    }

    /** One protection domain per class path entry, so a class's code source is its jar or folder. */
    private ProtectionDomain domain(URL url, String path) {
        String s = url.toString();
        String root = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - path.length());
        return domains.computeIfAbsent(root, r -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(r).toURL(), (Certificate[]) null), null, this, null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
