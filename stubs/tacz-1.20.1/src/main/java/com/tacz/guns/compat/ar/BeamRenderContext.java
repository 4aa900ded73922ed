// Stand-in for the gun mod's BeamRenderContext (length, width and fade of a laser beam), written from the mod's callers.
package com.tacz.guns.compat.ar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public record BeamRenderContext(float length, float width, boolean fadeOut) {
    /** One quad from the origin to -length along z, width wide; with fadeOut its far end is transparent. */
    public void render(PoseStack.Pose pose, VertexConsumer consumer, float red, float green, float blue, float alpha, int light, int overlay) {
        Matrix4f matrix = pose.m_252922_();
        float half = width / 2.0F, farAlpha = fadeOut ? 0.0F : alpha;
        float[][] corners = {{-half, 0, 0, alpha}, {half, 0, 0, alpha}, {half, 0, -length, farAlpha}, {-half, 0, -length, farAlpha}};
        Vector4f position = new Vector4f();
        for (float[] corner : corners) {
            matrix.transform(position.set(corner[0], corner[1], corner[2], 1.0F));
            consumer.m_5954_(position.x, position.y, position.z, red, green, blue, corner[3], 0.0F, 0.0F, overlay, light, 0.0F, 1.0F, 0.0F);
        }
    }
}
