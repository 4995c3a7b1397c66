// Stand-in for EMI (not served here): only the members this mod calls.
package dev.emi.emi.runtime;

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
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/**
 * EMI's reload: finds the mods' @EmiEntrypoint classes on the class path (beside each
 * META-INF/neoforge.mods.toml), runs their register, and lays out each recipe's widgets as the
 * recipe screen would.
 */
public final class EmiReloadManager {
    /** What one plugin registered. */
    public record PluginResult(String plugin, Map<EmiRecipeCategory, List<EmiIngredient>> categories, List<EmiRecipe> recipes,
            int widgets) {
        @Override
        public String toString() {
            return plugin + ": " + categories.size() + " categories, " + recipes.size() + " recipes, "
                    + categories.values().stream().mapToInt(List::size).sum() + " workstations, " + widgets + " widgets";
        }
    }

    private static final List<PluginResult> LAST = new ArrayList<>();

    private EmiReloadManager() {
    }

    public static List<PluginResult> lastResults() {
        return List.copyOf(LAST);
    }

    public static List<PluginResult> reload(RecipeManager recipeManager) {
        LAST.clear();
        // Plugins are found by scanning the bytes of class files for the annotation descriptor,
        // then filtered by the annotation and the EmiPlugin type; EMI itself takes its plugins
        // from the mod loader's annotation scan data.
        for (String name : findClasses("Ldev/emi/emi/api/EmiEntrypoint;")) {
            try {
                Class<?> c = Class.forName(name, true, EmiReloadManager.class.getClassLoader());
                if (!c.isAnnotationPresent(EmiEntrypoint.class) || !EmiPlugin.class.isAssignableFrom(c)) continue;
                EmiPlugin plugin = (EmiPlugin) c.getDeclaredConstructor().newInstance();
                Map<EmiRecipeCategory, List<EmiIngredient>> categories = new LinkedHashMap<>();
                List<EmiRecipe> recipes = new ArrayList<>();
                plugin.register(new EmiRegistry() {
                    @Override
                    public RecipeManager getRecipeManager() {
                        return recipeManager;
                    }

                    @Override
                    public void addCategory(EmiRecipeCategory category) {
                        categories.putIfAbsent(category, new ArrayList<>());
                    }

                    @Override
                    public void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation) {
                        categories.computeIfAbsent(category, k -> new ArrayList<>()).add(workstation);
                    }

                    @Override
                    public void addRecipe(EmiRecipe recipe) {
                        recipes.add(recipe);
                    }
                });
                // Every recipe's widgets are built during the reload in this stub, whereas EMI
                // builds a recipe's widgets only when that recipe is shown on screen.
                int widgets = 0;
                for (EmiRecipe recipe : recipes) {
                    widgets += layOut(recipe);
                }
                LAST.add(new PluginResult(c.getName(), categories, recipes, widgets));
            } catch (ReflectiveOperationException e) {
                // A plugin class that cannot be loaded or constructed stops the whole reload with
                // an exception here; EMI instead logs a failing plugin and goes on with the
                // others.
                throw new IllegalStateException("Could not run EMI plugin " + name, e);
            }
        }
        return lastResults();
    }

    /** Reads the recipe's inputs and outputs and builds its widgets; returns how many it added. */
    private static int layOut(EmiRecipe recipe) {
        recipe.getInputs();
        recipe.getOutputs();
        List<Widget> added = new ArrayList<>();
        recipe.addWidgets(new WidgetHolder() {
            @Override
            public <T extends Widget> T add(T widget) {
                added.add(widget);
                return widget;
            }
        });
        return added.size();
    }

    /** Class names, under each class path root holding META-INF/neoforge.mods.toml, whose class file names the descriptor. */
    static List<String> findClasses(String descriptor) {
        List<String> found = new ArrayList<>();
        byte[] needle = descriptor.getBytes(StandardCharsets.UTF_8);
        try {
            Enumeration<URL> tomls = EmiReloadManager.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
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
            throw new IllegalStateException("Could not scan for EMI plugins", e);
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
