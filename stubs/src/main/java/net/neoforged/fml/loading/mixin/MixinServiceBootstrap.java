// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Names the loader's mixin service to the mixin library (META-INF/services). */
public final class MixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "NeoForgeStandIn";
    }

    @Override
    public String getServiceClassName() {
        return "net.neoforged.fml.loading.mixin.LoaderMixinService";
    }

    @Override
    public void bootstrap() {
        // Nothing to prepare: the start sets the service up when it builds the weaving loader.
    }
}
