// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate() {
        return new BufferSource();
    }

    /** Hands out one counting buffer per render type; endBatch "draws" (clears) them. Nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer.Counting> buffers = new LinkedHashMap<>();
        private int drawnVertices;

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return buffers.computeIfAbsent(renderType, t -> new VertexConsumer.Counting());
        }

        public void endBatch() {
            buffers.values().forEach(b -> drawnVertices += b.vertices());
            buffers.clear();
        }

        /** Vertices received since this source was made (drawn or pending). */
        public int vertexCount() {
            return drawnVertices + buffers.values().stream().mapToInt(VertexConsumer.Counting::vertices).sum();
        }
    }
}
