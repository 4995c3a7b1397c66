// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network;

public interface PacketSendListener {
    static PacketSendListener thenRun(Runnable action) {
        return new PacketSendListener() {
            @Override
            public void onSuccess() {
                action.run();
            }
        };
    }

    default void onSuccess() {
    }
}
