// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

/** The mods the start loaded (from META-INF/neoforge.mods.toml), plus the loader itself. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }

    public void addLoaded(String modId) {
        ids.add(modId);
    }
}
