// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.loading.mixin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * The mixin service the loader supplies: class bytes and classes come from the class path (the
 * loader that holds this class), the side comes from SideAgent, and each applied mixin is
 * recorded and printed.
 */
public final class LoaderMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IMixinAuditTrail {
    /** "MixinSimpleName -> target.Class" for each mixin applied so far. */
    public static final Set<String> APPLIED = ConcurrentHashMap.newKeySet();

    private final ClassLoader source = LoaderMixinService.class.getClassLoader();
    /** The weaving loader once it exists; classes the library asks for come from it. */
    static volatile ClassLoader weaving;

    @Override
    public String getName() {
        return "NeoForgeStandIn";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /** The transformer the mixin library offered this service (created once). */
    IMixinTransformer createTransformer() {
        return getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null; // no other transformers
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return this;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(SideAgent.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return source.getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new MixinLog(name);
    }

    // IClassProvider

    @Override
    @Deprecated
    public URL[] getClassPath() {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try {
                urls.add(new File(entry).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
        return urls.toArray(new URL[0]);
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        ClassLoader loader = weaving;
        return Class.forName(name, initialize, loader != null ? loader : source);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, source);
    }

    // IClassBytecodeProvider: the untransformed bytes from the class path.

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        // The runTransformers flag is ignored in this stub, and readerFlags only in how the bytes
        // are read. The node always comes from the plain class-path bytes, although the mixin
        // library's provider interface means true as a request for the class after transformers
        // have run.
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        byte[] bytes = classBytes(source, name);
        if (bytes == null) throw new ClassNotFoundException(name);
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    static byte[] classBytes(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    // IMixinAuditTrail

    @Override
    public void onApply(String className, String mixinName) {
        // mixinName reads "<config>:<name> from mod <id>"; the report names the mixin class alone.
        String name = mixinName.contains(" from ") ? mixinName.substring(0, mixinName.indexOf(" from ")) : mixinName;
        name = name.substring(name.lastIndexOf(':') + 1);
        String line = name.substring(name.lastIndexOf('.') + 1) + " -> " + className;
        if (APPLIED.add(line)) System.out.println("mixin applied: " + line);
    }

    @Override
    public void onPostProcess(String className) {
    }

    @Override
    public void onGenerate(String className, String generatorName) {
    }
}
