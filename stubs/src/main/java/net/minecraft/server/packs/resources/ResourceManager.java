// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** Files under data/NAMESPACE/PATH/ (any depth) whose id NAMESPACE:PATH/... passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    /** The server's data: files under data/NAMESPACE/PATH on the class path (the mod's resources). */
    class ClassPathResourceManager implements ResourceManager {
        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            // Looks only at class-path files under data/, while Minecraft's manager searches the
            // loaded data packs.
            String path = "data/" + location.getNamespace() + "/" + location.getPath();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ResourceManager.class.getClassLoader();
            URL url = loader.getResource(path);
            if (url == null) return Optional.empty();
            return Optional.of(new Resource("mod_resources", url::openStream));
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new TreeMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ResourceManager.class.getClassLoader();
            try {
                Enumeration<URL> roots = loader.getResources("data");
                while (roots.hasMoreElements()) list(roots.nextElement(), path, filter, found);
            } catch (IOException e) {
                System.err.println("Could not list data/*/" + path + ": " + e);
            }
            return found;
        }

        // Walks one class-path root named "data" (a folder or a jar) for NAMESPACE/PATH/**.
        private static void list(URL root, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out)
                throws IOException {
            if ("file".equals(root.getProtocol())) {
                Path dataDir;
                try {
                    dataDir = Paths.get(root.toURI());
                } catch (URISyntaxException e) {
                    return;
                }
                try (Stream<Path> namespaces = Files.list(dataDir)) {
                    for (Path namespaceDir : namespaces.toList()) {
                        Path dir = namespaceDir.resolve(path);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String rel = path + "/" + dir.relativize(file).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.tryBuild(namespaceDir.getFileName().toString(), rel);
                                // putIfAbsent keeps the copy from the first class-path root that
                                // has the id, where Minecraft keeps the copy from the data pack
                                // highest in the pack order.
                                if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource("mod_resources", () -> Files.newInputStream(file)));
                            }
                        }
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) root.openConnection();
                JarFile jar = connection.getJarFile();
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String[] parts = entry.getName().split("/", 3);
                    if (entry.isDirectory() || parts.length < 3 || !parts[0].equals("data") || !parts[2].startsWith(path + "/")) continue;
                    ResourceLocation id = ResourceLocation.tryBuild(parts[1], parts[2]);
                    if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource("mod_resources", () -> jar.getInputStream(entry)));
                }
            }
        }
    }
}
