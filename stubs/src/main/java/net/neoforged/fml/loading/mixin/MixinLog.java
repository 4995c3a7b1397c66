// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

/**
 * The mixin library's log: warnings and errors go to standard error (with -Dmixin.debug.verbose=true
 * everything does), the rest is dropped.
 */
final class MixinLog extends LoggerAdapterAbstract {
    MixinLog(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "Loader console (warnings and errors)";
    }

    private static boolean shown(Level level) {
        return level.compareTo(Level.WARN) <= 0 || Boolean.getBoolean("mixin.debug.verbose");
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        if (!shown(level)) return;
        FormattedMessage m = new FormattedMessage(message, params);
        System.err.println("[mixin/" + level + "] " + m.getMessage());
        if (m.hasThrowable()) m.getThrowable().printStackTrace();
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (!shown(level)) return;
        System.err.println("[mixin/" + level + "] " + message);
        if (t != null) t.printStackTrace();
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }
}
