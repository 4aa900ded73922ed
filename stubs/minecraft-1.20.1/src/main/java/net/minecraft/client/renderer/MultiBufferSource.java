// Stand-in for Minecraft 1.20.1's MultiBufferSource (SRG member names), written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    /** One BufferBuilder per render type; endBatch draws what was written with the type's state. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        /** getBuffer */
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = builders.computeIfAbsent(type, t -> new BufferBuilder(256));
            if (!builder.building()) builder.m_166779_(type.m_173186_(), type.m_110508_());
            return builder;
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.get(type);
            if (builder == null || !builder.building()) return;
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            type.m_110185_();
            BufferUploader.m_231202_(rendered);
            type.m_110188_();
        }

        /** endBatch: all types; builders of types made anew on each call are not kept. */
        public void m_109911_() {
            for (RenderType type : builders.keySet()) m_109912_(type);
            builders.keySet().removeIf(type -> !type.memoized());
        }
    }
}
