// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 0.0F;
        }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
