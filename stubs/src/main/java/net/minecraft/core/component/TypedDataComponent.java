// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}
