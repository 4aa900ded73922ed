// Stand-in for Minecraft 1.21.1's MultiBufferSource (Mojang names), written from the mod's callers: hands out one
// BufferBuilder per render type; endBatch builds the type's mesh and draws it through the type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, ByteBufferBuilder> buffers = new HashMap<>();
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();

        public BufferSource() {
        }

        public VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder(
                    buffers.computeIfAbsent(t, b -> new ByteBufferBuilder(t.bufferSize())), t.mode(), t.format()));
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh != null) type.draw(mesh);
            buffers.get(type).clear();
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }
    }
}
