// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);

    /** The server's data: files under data/NAMESPACE/PATH on the class path (the mod's resources). */
    class ClassPathResourceManager implements ResourceManager {
        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            String path = "data/" + location.getNamespace() + "/" + location.getPath();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ResourceManager.class.getClassLoader();
            URL url = loader.getResource(path);
            if (url == null) return Optional.empty();
            return Optional.of(new Resource("mod_resources", url::openStream));
        }
    }
}
