// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named key binding; clicks are counted when the key is pressed and consumed by the mod. */
public class KeyMapping implements Comparable<KeyMapping> {
    private final String name;
    private final InputConstants.Key defaultKey;

    private boolean isDown;
    private int clickCount;
    private InputConstants.Key key;

    private static final java.util.Map<String, KeyMapping> ALL = new java.util.LinkedHashMap<>();

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    /** The mapping of that name (vanilla's and the mods'), or null. */
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    public static java.util.Collection<KeyMapping> all() {
        return java.util.Collections.unmodifiableCollection(ALL.values());
    }

    /** A press of a physical key: counts a click on each mapping bound to it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key.equals(key)) mapping.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : ALL.values()) if (mapping.key.equals(key)) mapping.setDown(held);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean matches(int keysym, int scancode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keysym;
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    /** One press: counts a click (the start's `key NAME` calls this). */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    @Override
    public int compareTo(KeyMapping other) {
        return name.compareTo(other.name);
    }
}
