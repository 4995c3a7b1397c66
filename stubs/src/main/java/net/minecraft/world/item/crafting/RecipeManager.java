// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** All recipes by type and id; load() reads data/NAMESPACE/recipe/**.json from the class path. */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);

    private final Map<RecipeType<?>, Map<ResourceLocation, RecipeHolder<?>>> byType = new LinkedHashMap<>();
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        byType.clear();
        byName.clear();
        for (RecipeHolder<?> holder : recipes) add(holder);
    }

    public void add(RecipeHolder<?> holder) {
        byName.put(holder.id(), holder);
        byType.computeIfAbsent(holder.value().getType(), type -> new LinkedHashMap<>()).put(holder.id(), holder);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<T> holder : getAllRecipesFor(type)) {
            if (holder.value().matches(input, level)) return Optional.of(holder);
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        Map<ResourceLocation, RecipeHolder<?>> map = byType.get(type);
        if (map == null) return List.of();
        List<RecipeHolder<T>> list = new ArrayList<>();
        for (RecipeHolder<?> holder : map.values()) list.add((RecipeHolder<T>) holder);
        return list;
    }

    /** The remainders of the matching recipe, or the input's own items when nothing matches. */
    public <I extends RecipeInput, T extends Recipe<I>> NonNullList<ItemStack> getRemainingItemsFor(RecipeType<T> type, I input, Level level) {
        Optional<RecipeHolder<T>> match = getRecipeFor(type, input, level);
        if (match.isPresent()) return match.get().value().getRemainingItems(input);
        NonNullList<ItemStack> list = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) list.set(i, input.getItem(i));
        return list;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    /** Decodes one recipe JSON through its "type" serializer's codec. */
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json, @Nullable HolderLookup.Provider registries) {
        bootstrap();
        String type = json.has("type") ? json.get("type").getAsString() : "";
        ResourceLocation typeId = ResourceLocation.tryParse(type);
        if (typeId == null || !BuiltInRegistries.RECIPE_SERIALIZER.containsKey(typeId)) {
            throw new IllegalArgumentException("Unknown recipe serializer '" + type + "' in " + id);
        }
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(typeId);
        // The registries argument is ignored here, while Minecraft parses with a serialization
        // context built from it and throws JsonParseException rather than
        // IllegalArgumentException.
        DataResult<? extends Recipe<?>> result = serializer.codec().codec().parse(JsonOps.INSTANCE, json);
        Recipe<?> recipe = result.getOrThrow(message -> new IllegalArgumentException("Bad recipe " + id + ": " + message));
        return new RecipeHolder<>(id, recipe);
    }

    /** Loads the vanilla items, recipe types and serializers (their classes register them). */
    public static void bootstrap() {
        Items.bootstrap();
        Object touch = RecipeType.CRAFTING;
        touch = RecipeSerializer.SHAPED_RECIPE;
    }

    /** Reads every data/NAMESPACE/recipe/**.json found on the class path; bad or unknown recipes are logged and skipped. */
    public void load(ClassLoader loader) {
        Map<ResourceLocation, JsonElement> jsons = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) collect(roots.nextElement(), jsons);
        } catch (IOException exception) {
            LOGGER.error("Could not list recipes", exception);
        }
        loadJson(jsons);
    }

    public void loadJson(Map<ResourceLocation, JsonElement> jsons) {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : jsons.entrySet()) {
            try {
                JsonObject json = entry.getValue().getAsJsonObject();
                // Any recipe with a neoforge:conditions key is skipped without evaluating it,
                // whereas NeoForge loads it when its conditions hold.
                if (json.has("neoforge:conditions")) continue;
                recipes.add(fromJson(entry.getKey(), json, null));
            } catch (RuntimeException exception) {
                LOGGER.error("Parsing error loading recipe {}: {}", entry.getKey(), exception.getMessage());
            }
        }
        replaceRecipes(recipes);
        LOGGER.info("Loaded {} recipes", recipes.size());
    }

    private static void collect(URL root, Map<ResourceLocation, JsonElement> out) throws IOException {
        if ("file".equals(root.getProtocol())) {
            Path dataDir;
            try {
                dataDir = Paths.get(root.toURI());
            } catch (URISyntaxException exception) {
                return;
            }
            if (!Files.isDirectory(dataDir)) return;
            try (Stream<Path> namespaces = Files.list(dataDir)) {
                for (Path namespaceDir : namespaces.toList()) {
                    Path recipeDir = namespaceDir.resolve("recipe");
                    if (!Files.isDirectory(recipeDir)) continue;
                    String namespace = namespaceDir.getFileName().toString();
                    try (Stream<Path> files = Files.walk(recipeDir)) {
                        for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                            String path = recipeDir.relativize(file).toString().replace('\\', '/');
                            path = path.substring(0, path.length() - ".json".length());
                            try (InputStream in = Files.newInputStream(file)) {
                                put(out, namespace, path, in);
                            }
                        }
                    }
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    String[] parts = name.split("/", 4);
                    if (parts.length == 4 && parts[0].equals("data") && parts[2].equals("recipe") && name.endsWith(".json")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            put(out, parts[1], parts[3].substring(0, parts[3].length() - ".json".length()), in);
                        }
                    }
                }
            }
        }
    }

    private static void put(Map<ResourceLocation, JsonElement> out, String namespace, String path, InputStream in) {
        ResourceLocation id = ResourceLocation.tryBuild(namespace, path);
        if (id == null) return;
        try {
            out.put(id, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (RuntimeException exception) {
            LOGGER.error("Bad JSON in recipe {}: {}", id, exception.getMessage());
        }
    }
}
