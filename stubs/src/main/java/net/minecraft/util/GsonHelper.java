// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import javax.annotation.Nullable;

/** Typed reads from JSON objects, with the game's error messages. */
public class GsonHelper {
    public static String getType(@Nullable JsonElement json) {
        String s = String.valueOf(json);
        // Cuts the text to its first ten characters plus "..."; Minecraft shortens it in the
        // middle instead.
        if (s.length() > 10) s = s.substring(0, 10) + "...";
        if (json == null) return "null (missing)";
        if (json.isJsonNull()) return "NULL";
        if (json.isJsonArray()) return "an array (" + s + ")";
        if (json.isJsonObject()) return "an object (" + s + ")";
        if (json.isJsonPrimitive()) {
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isNumber()) return "a number (" + s + ")";
            if (p.isBoolean()) return "a boolean (" + s + ")";
        }
        return s;
    }

    public static int convertToInt(JsonElement json, String name) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) return json.getAsInt();
        throw new JsonSyntaxException("Expected " + name + " to be a Int, was " + getType(json));
    }

    public static int getAsInt(JsonObject json, String key, int fallback) {
        return json.has(key) ? convertToInt(json.get(key), key) : fallback;
    }
}
