// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * Both factories wrap java.util.Random here, whereas Minecraft's create methods build its own
     * RandomSource implementations.
     */
    static RandomSource create() { return new JavaRandom(new Random()); }
    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

    int nextInt(int bound);

    boolean nextBoolean();
    float nextFloat();
    double nextDouble();

    // The one implementation: a java.util.Random.
    final class JavaRandom implements RandomSource {
        private final Random random;
        JavaRandom(Random random) { this.random = random; }

        @Override public int nextInt(int bound) { return random.nextInt(bound); }

        @Override public boolean nextBoolean() { return random.nextBoolean(); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
