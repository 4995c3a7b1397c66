// Stand-in for JEI (not served here): only the members this mod calls.
package mezz.jei.library.startup;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * JEI's start: finds the mods' @JeiPlugin classes on the class path (beside each
 * META-INF/neoforge.mods.toml) and runs them in JEI's order — subtypes, extra ingredients,
 * categories, recipes, catalysts, gui handlers — lays out every recipe through its category, then
 * hands each plugin the runtime. JEI's own crafting category lists the recipe manager's crafting recipes.
 */
public final class JeiStarter {
    /** What one plugin registered. */
    public static final class PluginResult {
        public final String plugin;
        public final List<IRecipeCategory<?>> categories = new ArrayList<>();
        public final Map<mezz.jei.api.recipe.RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
        public final List<ItemStack> catalysts = new ArrayList<>();
        public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
        public final List<ItemStack> extraIngredients = new ArrayList<>();
        public final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();
        public int slots;
        public int hidden;

        PluginResult(String plugin) {
            this.plugin = plugin;
        }

        public int recipeCount() {
            return recipes.values().stream().mapToInt(List::size).sum();
        }

        @Override
        public String toString() {
            return plugin + ": " + categories.size() + " categories, " + recipeCount() + " recipes, " + catalysts.size()
                    + " catalysts, " + subtypes.size() + " subtype interpreters, " + extraIngredients.size() + " extra ingredients, "
                    + guiHandlers.size() + " gui handlers, " + slots + " slots laid out, " + hidden + " recipes hidden";
        }
    }

    private static final List<PluginResult> LAST = new ArrayList<>();
    private static final Set<Object> HIDDEN = new HashSet<>();

    private JeiStarter() {
    }

    public static List<PluginResult> lastResults() {
        return List.copyOf(LAST);
    }

    /** Runs every plugin; recipeManager feeds JEI's own crafting category (may be null). */
    public static List<PluginResult> start(RecipeManager recipeManager) {
        LAST.clear();
        HIDDEN.clear();
        List<IModPlugin> plugins = new ArrayList<>();
        // JEI on NeoForge takes @JeiPlugin classes from the mod loader's annotation scan data;
        // this stub instead byte-searches every .class file under each root holding
        // META-INF/neoforge.mods.toml for the annotation's descriptor.
        for (String name : findClasses("Lmezz/jei/api/JeiPlugin;")) {
            try {
                Class<?> c = Class.forName(name, true, JeiStarter.class.getClassLoader());
                if (c.isAnnotationPresent(JeiPlugin.class) && IModPlugin.class.isAssignableFrom(c)) {
                    plugins.add((IModPlugin) c.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create JEI plugin " + name, e);
            }
        }
        IJeiHelpers helpers = () -> GUI_HELPER;
        // JEI runs each registration phase for all plugins before starting the next one and logs a
        // plugin's exception instead of stopping; here subtypes, extra ingredients and categories
        // run per plugin in one pass, and any exception ends start.
        for (IModPlugin plugin : plugins) {
            PluginResult r = new PluginResult(plugin.getPluginUid().toString());
            LAST.add(r);
            plugin.registerItemSubtypes((item, interpreter) -> r.subtypes.put(item, interpreter));
            plugin.registerExtraIngredients(stacks -> r.extraIngredients.addAll(stacks));
            plugin.registerCategories(new IRecipeCategoryRegistration() {
                @Override
                public IJeiHelpers getJeiHelpers() {
                    return helpers;
                }

                @Override
                public void addRecipeCategories(IRecipeCategory<?>... categories) {
                    r.categories.addAll(List.of(categories));
                }
            });
        }
        for (int i = 0; i < plugins.size(); i++) {
            PluginResult r = LAST.get(i);
            plugins.get(i).registerRecipes(new IRecipeRegistration() {
                @Override
                public <T> void addRecipes(mezz.jei.api.recipe.RecipeType<T> type, List<T> recipes) {
                    if (category(type) == null && !type.equals(RecipeTypes.CRAFTING)) {
                        throw new IllegalArgumentException("No category for recipe type " + type);
                    }
                    r.recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(recipes);
                }
            });
            // The recipe types are ignored, so the catalyst is only counted; JEI attaches it to
            // each given type's category.
            plugins.get(i).registerRecipeCatalysts((stack, types) -> r.catalysts.add(stack));
            plugins.get(i).registerGuiHandlers(new IGuiHandlerRegistration() {
                @Override
                public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
                        IGuiContainerHandler<T> guiHandler) {
                    r.guiHandlers.put(guiClass, guiHandler);
                }
            });
            // JEI lays out a recipe only when it is shown; here every added recipe goes through
            // setRecipe at start, with slot builders that drop backgrounds and stacks and only
            // count slots.
            for (Map.Entry<mezz.jei.api.recipe.RecipeType<?>, List<Object>> e : r.recipes.entrySet()) {
                IRecipeCategory<?> category = category(e.getKey());
                if (category != null) r.slots += layOut(category, e.getValue());
            }
        }
        IRecipeManager manager = recipeManager(recipeManager);
        for (int i = 0; i < plugins.size(); i++) {
            int before = HIDDEN.size();
            plugins.get(i).onRuntimeAvailable(() -> manager);
            LAST.get(i).hidden = HIDDEN.size() - before;
        }
        return lastResults();
    }

    private static IRecipeCategory<?> category(mezz.jei.api.recipe.RecipeType<?> type) {
        for (PluginResult r : LAST) {
            for (IRecipeCategory<?> c : r.categories) if (c.getRecipeType().equals(type)) return c;
        }
        return null;
    }

    /** Lays each recipe out through its category (as the recipe screen does); returns the slots added. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int layOut(IRecipeCategory category, List<Object> recipes) {
        int[] slots = {0};
        IRecipeLayoutBuilder builder = (role, x, y) -> {
            slots[0]++;
            return new IRecipeSlotBuilder() {
                @Override
                public IRecipeSlotBuilder setBackground(IDrawable background, int xOffset, int yOffset) {
                    return this;
                }

                @Override
                public IRecipeSlotBuilder addItemStack(ItemStack itemStack) {
                    return this;
                }

                @Override
                public IRecipeSlotBuilder addItemStacks(List<ItemStack> itemStacks) {
                    return this;
                }
            };
        };
        category.getTitle();
        category.getIcon();
        for (Object recipe : recipes) category.setRecipe(builder, recipe, IFocusGroup.EMPTY);
        return slots[0];
    }

    /** Looks up the recipes plugins added, and JEI's crafting category from the game's recipe manager. */
    private static IRecipeManager recipeManager(RecipeManager recipes) {
        return new IRecipeManager() {
            @Override
            @SuppressWarnings("unchecked")
            public <R> IRecipeLookup<R> createRecipeLookup(mezz.jei.api.recipe.RecipeType<R> type) {
                List<R> all = new ArrayList<>();
                if (type.equals(RecipeTypes.CRAFTING) && recipes != null) {
                    all.addAll((Collection<R>) (Collection<?>) recipes.getAllRecipesFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING));
                }
                for (PluginResult r : LAST) {
                    all.addAll((List<R>) r.recipes.getOrDefault(type, List.of()));
                }
                return new IRecipeLookup<>() {
                    @Override
                    public Stream<R> get() {
                        return all.stream().filter(x -> !HIDDEN.contains(x));
                    }
                };
            }

            @Override
            public <T> void hideRecipes(mezz.jei.api.recipe.RecipeType<T> type, Collection<T> toHide) {
                // The type is ignored: all hidden recipes share one set, so an object hidden under
                // one type drops out of every lookup, while JEI hides it only for that type.
                HIDDEN.addAll(toHide);
            }
        };
    }

    /**
     * Every drawable here is an empty object with no size, unlike JEI's, which have the requested
     * size or draw the item or slot.
     */
    private static final IGuiHelper GUI_HELPER = new IGuiHelper() {
        @Override
        public IDrawableStatic createBlankDrawable(int width, int height) {
            return blank();
        }

        @Override
        public IDrawable createDrawableItemStack(ItemStack ingredient) {
            return blank();
        }

        @Override
        public IDrawableStatic getSlotDrawable() {
            return blank();
        }
    };

    private static IDrawableStatic blank() {
        return new IDrawableStatic() {
        };
    }

    /** Class names, under each class path root holding META-INF/neoforge.mods.toml, whose class file names the descriptor. */
    static List<String> findClasses(String descriptor) {
        List<String> found = new ArrayList<>();
        byte[] needle = descriptor.getBytes(StandardCharsets.UTF_8);
        try {
            Enumeration<URL> tomls = JeiStarter.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                Path root = rootOf(tomls.nextElement().toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        if (!p.toString().endsWith(".class") || !contains(Files.readAllBytes(p), needle)) continue;
                        String rel = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/");
                        found.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not scan for JEI plugins", e);
        }
        found.sort(null);
        return found;
    }

    private static Path rootOf(URI toml) throws IOException {
        if (!toml.getScheme().equals("jar")) return Paths.get(toml).getParent().getParent();
        String s = toml.toString();
        URI jar = URI.create(s.substring(0, s.indexOf("!/")));
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(jar, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fs = FileSystems.getFileSystem(jar);
        }
        return fs.getPath("/");
    }

    private static boolean contains(byte[] bytes, byte[] needle) {
        outer:
        for (int i = 0; i <= bytes.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (bytes[i + j] != needle[j]) continue outer;
            return true;
        }
        return false;
    }
}
