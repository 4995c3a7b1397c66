// Stand-in for playerAnimator (not served here): only the members this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

/**
 * The keyframe animations found in assets/NAMESPACE/player_animation/*.json on the class path,
 * by NAMESPACE:FILE_NAME (read on first use; none is an empty registry).
 */
public final class PlayerAnimationRegistry {
    private static Map<ResourceLocation, KeyframeAnimation> animations;

    private PlayerAnimationRegistry() {
    }

    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        return getAnimations().get(id);
    }

    /**
     * Animations are read once, on the first call, straight from the class path, so resource packs
     * and resource reloads never change them; playerAnimator fills its registry from the client
     * resource manager on each resource reload.
     */
    public static synchronized Map<ResourceLocation, KeyframeAnimation> getAnimations() {
        if (animations == null) {
            animations = new HashMap<>();
            try {
                load();
            } catch (IOException | URISyntaxException e) {
                throw new IllegalStateException("Could not read player animations", e);
            }
        }
        return Collections.unmodifiableMap(animations);
    }

    private static void load() throws IOException, URISyntaxException {
        ClassLoader loader = PlayerAnimationRegistry.class.getClassLoader();
        Enumeration<URL> roots = loader.getResources("assets");
        while (roots.hasMoreElements()) {
            Path assets = toPath(roots.nextElement().toURI());
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path dir = ns.resolve("player_animation");
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.list(dir)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String name = file.getFileName().toString();
                            if (!name.endsWith(".json")) continue;
                            try (Reader in = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                                KeyframeAnimation animation = parse(JsonParser.parseReader(in).getAsJsonObject());
                                String id = name.substring(0, name.length() - 5).toLowerCase(java.util.Locale.ROOT);
                                animation.extraData.put("name", id);
                                animations.put(ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), id), animation);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Reads the emote's timing: {"emote": {"beginTick", "endTick", "stopTick", "isLoop", "returnTick", "moves": [...]}}. */
    private static KeyframeAnimation parse(JsonObject root) {
        JsonObject emote = root.has("emote") ? root.getAsJsonObject("emote") : root;
        int begin = emote.has("beginTick") ? emote.get("beginTick").getAsInt() : 0;
        int end = emote.has("endTick") ? emote.get("endTick").getAsInt() : begin + 1;
        int stop = emote.has("stopTick") ? emote.get("stopTick").getAsInt() : end + 3;
        boolean loop = emote.has("isLoop") && emote.get("isLoop").getAsString().equals("true");
        int back = emote.has("returnTick") ? emote.get("returnTick").getAsInt() : 0;
        int moves = emote.has("moves") ? emote.getAsJsonArray("moves").size() : 0;
        return new KeyframeAnimation(begin, end, stop, loop, back, moves);
    }

    private static Path toPath(URI uri) throws IOException {
        if (!uri.getScheme().equals("jar")) return Paths.get(uri);
        String s = uri.toString();
        URI jar = URI.create(s.substring(0, s.indexOf("!/")));
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(jar, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(jar);
        }
        return fs.getPath(s.substring(s.indexOf("!/") + 1));
    }
}
