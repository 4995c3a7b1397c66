// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

// No language files here: a translation prints as its key, followed by its arguments in brackets if any.
public class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    @Override
    public String text() {
        if (args.length == 0) return key;
        return key + Arrays.stream(args).map(TranslatableContents::argText).collect(Collectors.joining(", ", "[", "]"));
    }

    private static String argText(Object arg) {
        if (arg instanceof Component c) return c.getString();
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
