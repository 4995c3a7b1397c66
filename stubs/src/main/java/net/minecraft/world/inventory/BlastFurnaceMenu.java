// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class BlastFurnaceMenu extends AbstractFurnaceMenu {
    public BlastFurnaceMenu(int containerId, Inventory playerInventory) {
        super(MenuType.BLAST_FURNACE, containerId, playerInventory);
    }

    public BlastFurnaceMenu(int containerId, Inventory playerInventory, Container container, ContainerData data) {
        super(MenuType.BLAST_FURNACE, containerId, playerInventory, container, data);
    }
}
