// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    // Own text followed by the siblings' text.
    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        // Siblings are copied one by one here, where Minecraft's copy puts the same sibling
        // objects into a new list.
        MutableComponent c = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) c.append(sibling.copy());
        return c;
    }

    static MutableComponent empty() { return MutableComponent.create(ComponentContents.EMPTY); }
    static MutableComponent literal(String text) { return MutableComponent.create(new ComponentContents.PlainTextContents(text)); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, new Object[0])); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }
}
