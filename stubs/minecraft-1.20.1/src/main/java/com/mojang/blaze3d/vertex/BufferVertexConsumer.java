// Stand-in for Minecraft 1.20.1's BufferVertexConsumer (SRG member names), written from the mod's callers.
package com.mojang.blaze3d.vertex;

public interface BufferVertexConsumer extends VertexConsumer {
    /** normalIntValue: a -1..1 component as a signed byte (x127), returned as a byte. */
    static byte m_85774_(float value) {
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 255);
    }
}
