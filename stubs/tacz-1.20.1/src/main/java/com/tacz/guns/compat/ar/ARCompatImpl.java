// Stand-in for the gun mod's ARCompatImpl (draws laser beams), written from the mod's callers.
package com.tacz.guns.compat.ar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class ARCompatImpl {
    private ARCompatImpl() {
    }

    /** Draws a laser of the given length and width in the colour (0xRRGGBB) from the pose's origin. */
    public static void renderLaser(PoseStack poseStack, VertexConsumer consumer, float length, float width, int color, boolean fadeOut,
                                   int light, int overlay) {
        BeamRenderContext context = new BeamRenderContext(length, width, fadeOut);
        context.render(poseStack.m_85850_(), consumer, (color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F,
                1.0F, light, overlay);
    }
}
