// Stand-in for brigadier (not served here): only the members this mod calls.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    /**
     * The tooltip is dropped here, unlike brigadier, which stores it and compares it in equals.
     */
    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() {
        return range;
    }

    @Override
    public int compareTo(Suggestion o) {
        return text.compareTo(o.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text);
    }

    @Override
    public int hashCode() {
        return range.hashCode() * 31 + text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
