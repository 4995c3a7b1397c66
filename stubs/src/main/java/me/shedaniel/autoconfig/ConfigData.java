// Stand-in for Cloth Config (not served here): only the members this mod calls.
package me.shedaniel.autoconfig;

public interface ConfigData {
    /** Called after the config was read; throwing makes AutoConfig fall back to the defaults. */
    default void validatePostLoad() throws ValidationException {
    }

    class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }

        public ValidationException(String message, Throwable cause) {
            super(message, cause);
        }

        public ValidationException(Throwable cause) {
            super(cause);
        }
    }
}
