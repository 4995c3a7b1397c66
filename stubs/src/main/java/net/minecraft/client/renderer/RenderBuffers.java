// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

/** The client's buffers (counting only; nothing is drawn). */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
