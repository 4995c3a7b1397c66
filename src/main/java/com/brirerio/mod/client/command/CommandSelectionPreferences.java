/*
 * Keeps the command menu's selected scope and castle in a properties file in the config directory,
 * loaded once when the class initialises. Setters update the field and the Properties object, then
 * rewrite the whole file. Read and write errors are swallowed, so values fall back to defaults.
 */
package com.brirerio.mod.client.command;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/** Client-local command menu selection, stored in the config directory. */
public final class CommandSelectionPreferences {
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("medieval-machinery-command-selection.properties");
    /**
     * This must stay above the two fields below, because static initialisers run in order and both
     * of them parse VALUES.
     */
    private static final Properties VALUES = load();
    private static int selectedScope = parseScope();
    private static UUID selectedCastle = parseCastle();

    private CommandSelectionPreferences() {}

    public static int getSelectedScope() {
        return selectedScope;
    }

    public static void setSelectedScope(int scope) {
        // Invalid scopes are stored as 1001, the same default used when loading.
        selectedScope = isValid(scope) ? scope : 1001;
        VALUES.setProperty("scope", Integer.toString(selectedScope));
        save();
    }

    public static UUID getSelectedCastle() {
        return selectedCastle;
    }

    public static void setSelectedCastle(UUID castleId) {
        selectedCastle = castleId;
        if (castleId == null) {
            VALUES.remove("castle");
        } else {
            VALUES.setProperty("castle", castleId.toString());
        }
        save();
    }

    private static int parseScope() {
        try {
            // The empty default makes a missing key fail to parse and land in the catch, giving
            // 1001.
            int value = Integer.parseInt(VALUES.getProperty("scope", ""));
            if (!isValid(value)) return 1001;
            return value;
        } catch (Exception e) {
            return 1001;
        }
    }

    private static UUID parseCastle() {
        try {
            String value = VALUES.getProperty("castle", "").trim();
            // Blank or malformed text yields null, meaning no castle is chosen.
            return value.isEmpty() ? null : UUID.fromString(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Properties load() {
        Properties result = new Properties();
        try {
            // A missing file is not an error; the result stays empty and defaults apply.
            if (Files.isRegularFile(FILE)) {
                try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                    result.load(reader);
                }
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    private static void save() {
        try {
            // Creates the config directory if it is absent, before writing.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                VALUES.store(writer, "Medieval Machinery command menu selection");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Valid scopes are 0, 1, 6, 7 and 1001 to 1512 inclusive; for example, 5 and 1000 are
     * rejected.
     */
    private static boolean isValid(int scope) {
        if (scope == 0) return true;
        if (scope == 1 || scope == 6 || scope == 7) return true;
        return scope >= 1001 && scope <= 1512;
    }
}
