// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever receives the feedback of a command: the server (console), an entity (a player), or nobody. */
public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component component) {
        }

        @Override
        public boolean acceptsSuccess() {
            return false;
        }

        @Override
        public boolean acceptsFailure() {
            return false;
        }
    };

    void sendSystemMessage(Component component);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }
}
