// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

/** An enchantment of the data-driven ENCHANTMENT registry: its name and highest level. */
public class Enchantment {
    private final Component description;

    public Enchantment(Component description, int maxLevel) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "Enchantment " + description.getString();
    }
}
