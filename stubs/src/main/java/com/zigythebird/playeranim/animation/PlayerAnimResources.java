// Stand-in for PlayerAnimationLib (not served here): only the members this mod calls.
package com.zigythebird.playeranim.animation;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.Animation;

import net.minecraft.resources.ResourceLocation;

/**
 * The player animations in assets/NAMESPACE/player_animations/*.json on the class path
 * ({"animations": {NAME: {"animation_length": seconds, "loop": ...}}}), by NAMESPACE:NAME; read on first use.
 */
public final class PlayerAnimResources {
    private static Map<ResourceLocation, Animation> animations;

    private PlayerAnimResources() {
    }

    public static boolean hasAnimation(ResourceLocation id) {
        return all().containsKey(id);
    }

    public static Animation getAnimation(ResourceLocation id) {
        return all().get(id);
    }

    public static synchronized Map<ResourceLocation, Animation> all() {
        if (animations == null) {
            animations = new HashMap<>();
            try {
                ClassLoader loader = PlayerAnimResources.class.getClassLoader();
                Enumeration<URL> roots = loader.getResources("assets");
                while (roots.hasMoreElements()) {
                    Path assets = toPath(roots.nextElement().toURI());
                    try (Stream<Path> namespaces = Files.list(assets)) {
                        for (Path ns : (Iterable<Path>) namespaces::iterator) {
                            Path dir = ns.resolve("player_animations");
                            if (Files.isDirectory(dir)) read(ns.getFileName().toString().replace("/", ""), dir);
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("Could not read player animations", e);
            }
        }
        return animations;
    }

    private static void read(String namespace, Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.toString().endsWith(".json")) continue;
                try (Reader in = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
                    if (!root.has("animations")) continue;
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("animations").entrySet()) {
                        JsonObject a = e.getValue().getAsJsonObject();
                        double seconds = a.has("animation_length") ? a.get("animation_length").getAsDouble() : 0;
                        boolean loop = a.has("loop") && !a.get("loop").getAsString().equals("false");
                        animations.put(ResourceLocation.fromNamespaceAndPath(namespace, e.getKey()), new Animation(e.getKey(), seconds * 20, loop));
                    }
                }
            }
        }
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
