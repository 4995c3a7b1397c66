/*
 * Lists the punishment choices, each with a translation key for its label; next cycles in
 * declaration order, wrapping from CUSTOM_COMMAND back to NONE.
 */
package com.brirerio.mod.block.machine.guillotine;

public enum PunishmentMode {
    NONE("gui.brirerio.none"),
    ADVENTURE_10_MINUTES("gui.brirerio.adventure"),
    BAN_24_HOURS("gui.brirerio.ban24"),
    PERMANENT_BAN("gui.brirerio.permanent"),
    CUSTOM_COMMAND("gui.brirerio.custom");

    private final String translationKey;

    PunishmentMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public PunishmentMode next() {
        PunishmentMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * A null or any string that is not an exact constant name yields NONE instead of an exception.
     */
    public static PunishmentMode fromString(String value) {
        if (value == null) {
            return NONE;
        }
        try {
            return PunishmentMode.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return NONE;
        }
    }
}
