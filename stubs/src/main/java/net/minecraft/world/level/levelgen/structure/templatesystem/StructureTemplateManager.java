// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Structure templates by id: read from the world's generated/NS/structures/PATH.nbt, else from the
 * data NS/structure/PATH.nbt (gzip NBT in the game's structure format); cached once read.
 */
public class StructureTemplateManager {
    private final ResourceManager resourceManager;
    private final Path worldFolder;
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public StructureTemplateManager(ResourceManager resourceManager, Path worldFolder) {
        this.resourceManager = resourceManager;
        this.worldFolder = worldFolder;
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return cache.computeIfAbsent(id, this::load);
    }

    private Optional<StructureTemplate> load(ResourceLocation id) {
        try {
            Path generated = worldFolder.resolve("generated").resolve(id.getNamespace()).resolve("structures")
                .resolve(id.getPath() + ".nbt");
            if (Files.isRegularFile(generated)) {
                return Optional.of(readStructure(NbtIo.readCompressed(generated, NbtAccounter.unlimitedHeap())));
            }
            Optional<Resource> resource = resourceManager.getResource(
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
            if (resource.isEmpty()) return Optional.empty();
            try (InputStream in = resource.get().open()) {
                return Optional.of(readStructure(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not load structure " + id + ": " + e);
            return Optional.empty();
        }
    }

    /**
     * No data-version upgrade runs before loading, unlike the game's manager, which first updates
     * older structure NBT to the current format.
     */
    public StructureTemplate readStructure(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(tag);
        return template;
    }
}
