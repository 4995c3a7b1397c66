// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) { }

    @Override
    public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getKey(this);
        return id != null ? id.toString() : super.toString();
    }

    // Plain types with options carrying data (block state, item, colour).
    static <T extends ParticleOptions> ParticleType<T> of(boolean overrideLimiter) { return new ParticleType<>(overrideLimiter); }
}
