// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Saved data of one level, by id. Each entry is read from folder/ID.dat (gzip NBT, the data under
 * "data") the first time it is asked for, and written back by save() when dirty.
 */
public class DimensionDataStorage {
    private final Path folder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String id) {
        T existing = get(factory, id);
        if (existing != null) return existing;
        T created = factory.constructor().get();
        set(id, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String id) {
        SavedData data = cache.get(id);
        if (data == null && !cache.containsKey(id)) {
            data = read(factory, id);
            cache.put(id, data);
        }
        return (T) data;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String id) {
        Path file = getDataFile(id);
        if (!Files.isRegularFile(file)) return null;
        try {
            // Always reads gzip and never upgrades old data with the factory's DataFixTypes;
            // Minecraft also reads uncompressed files and fixes the data up to the running
            // version.
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not read saved data " + id + ": " + e);
            return null;
        }
    }

    public void set(String id, SavedData data) {
        cache.put(id, data);
    }

    public Path getDataFile(String id) { return folder.resolve(id + ".dat"); }

    /** Writes every dirty entry to folder/ID.dat. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data == null || !data.isDirty()) continue;
            try {
                Path file = getDataFile(entry.getKey());
                Files.createDirectories(file.getParent());
                CompoundTag root = new CompoundTag();
                root.put("data", data.save(new CompoundTag(), registries));
                // A fixed DataVersion is written here; Minecraft writes the running game's
                // version.
                root.putInt("DataVersion", 3955);
                NbtIo.writeCompressed(root, file);
                data.setDirty(false);
            } catch (IOException | RuntimeException e) {
                System.err.println("Could not save saved data " + entry.getKey() + ": " + e);
            }
        }
    }
}
