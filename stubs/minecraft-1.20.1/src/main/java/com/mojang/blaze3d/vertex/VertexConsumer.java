// Stand-in for Minecraft 1.20.1's VertexConsumer (SRG member names), written from the mod's callers:
// per-attribute writes plus the combined vertex call that chains them.
package com.mojang.blaze3d.vertex;

import net.minecraftforge.client.extensions.IForgeVertexConsumer;

public interface VertexConsumer extends IForgeVertexConsumer {
    /** vertex (position) */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color (0-255) */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords */
    VertexConsumer m_7122_(int u, int v);

    /** uv2 (light) */
    VertexConsumer m_7120_(int u, int v);

    /** normal */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex */
    void m_5752_();

    /** defaultColor */
    void m_7404_(int red, int green, int blue, int alpha);

    /** unsetDefaultColor */
    void m_141991_();

    /** color (0-1 floats) */
    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** overlayCoords (packed: low 16 bits u, high 16 bits v) */
    default VertexConsumer m_86008_(int packed) { return m_7122_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    /** uv2 (packed light: low 16 bits block, high 16 bits sky) */
    default VertexConsumer m_85969_(int packed) { return m_7120_(packed & 0xFFFF, packed >> 16 & 0xFFFF); }

    /** vertex: one whole vertex through the per-attribute calls. */
    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                         float u, float v, int overlay, int light, float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(normalX, normalY, normalZ);
        m_5752_();
    }
}
