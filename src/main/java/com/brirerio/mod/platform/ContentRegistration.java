/*
 * Sends block and item registration through a single adapter that the loader installs at startup,
 * so shared code registers content through the Adapter interface. install must run before block or
 * item, or those calls throw; a later install replaces the adapter.
 */
package com.brirerio.mod.platform;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class ContentRegistration {
    private static Adapter adapter;

    private ContentRegistration() {
    }

    public static void install(Adapter value) {
        adapter = Objects.requireNonNull(value);
    }

    private static Adapter require() {
        if (adapter == null) {
            throw new IllegalStateException("Content registration adapter requested before loader initialization");
        }
        return adapter;
    }

    /**
     * Returns the block it was given, so a caller can register it and keep the reference in one
     * expression.
     */
    public static Block block(String id, Block block) {
        require().registerBlock(id, block);
        return block;
    }

    public static Item item(String id, Item item) {
        require().registerItem(id, item);
        return item;
    }

    public interface Adapter {
        void registerBlock(String id, Block block);
        void registerItem(String id, Item item);
    }
}
