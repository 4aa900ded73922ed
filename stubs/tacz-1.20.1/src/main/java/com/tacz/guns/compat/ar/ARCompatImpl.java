// Stand-in for the gun mod's ARCompatImpl (draws laser beams, and bones through meshes while the accelerated-rendering mod
// draws), written from the mod's callers.
package com.tacz.guns.compat.ar;

import com.github.argon4w.acceleratedrendering.core.CoreFeature;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ARCompatImpl {
    /** Each bone's mesh: position, uv and normal of every vertex (8 floats), in the bone's own space. */
    private static final Map<BedrockPart, float[]> MESHES = new HashMap<>();

    private ARCompatImpl() {
    }

    static boolean shouldAccelerate() {
        return CoreFeature.isRenderingLevel() || CoreFeature.isRenderingHand() || CoreFeature.isRenderingGui();
    }

    /** Draws a laser of the given length and width in the colour (0xRRGGBB) from the pose's origin. */
    public static void renderLaser(PoseStack poseStack, VertexConsumer consumer, float length, float width, int color, boolean fadeOut,
                                   int light, int overlay) {
        BeamRenderContext context = new BeamRenderContext(length, width, fadeOut);
        context.render(poseStack.m_85850_(), consumer, (color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F,
                1.0F, light, overlay);
    }

    /** Draws a bone's cubes from its mesh, built the first time the bone is drawn, under the pose. */
    public static void renderPart(BedrockPart part, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                                  float red, float green, float blue, float alpha) {
        float[] mesh = MESHES.get(part);
        if (mesh == null) {
            mesh = mesh(part);
            MESHES.put(part, mesh);
        }
        Vector4f position = new Vector4f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < mesh.length; i += 8) {
            pose.m_252922_().transform(position.set(mesh[i], mesh[i + 1], mesh[i + 2], 1.0F));
            pose.m_252943_().transform(normal.set(mesh[i + 5], mesh[i + 6], mesh[i + 7]));
            consumer.m_5954_(position.x, position.y, position.z, red, green, blue, alpha, mesh[i + 3], mesh[i + 4], overlay, light,
                    normal.x, normal.y, normal.z);
        }
    }

    /** Compiles the bone's cubes under no transform, keeping position, uv and normal. */
    private static float[] mesh(BedrockPart part) {
        float[][] vertices = {new float[64]};
        int[] size = {0};
        float[] vertex = new float[8];
        VertexConsumer recorder = new VertexConsumer() {
            @Override public VertexConsumer m_5483_(double x, double y, double z) { vertex[0] = (float) x; vertex[1] = (float) y; vertex[2] = (float) z; return this; }
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer m_7421_(float u, float v) { vertex[3] = u; vertex[4] = v; return this; }
            @Override public VertexConsumer m_7122_(int u, int v) { return this; }
            @Override public VertexConsumer m_7120_(int u, int v) { return this; }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { vertex[5] = x; vertex[6] = y; vertex[7] = z; return this; }
            @Override public void m_7404_(int r, int g, int b, int a) { }
            @Override public void m_141991_() { }
            @Override public void m_5752_() {
                if (size[0] == vertices[0].length) vertices[0] = java.util.Arrays.copyOf(vertices[0], size[0] * 2);
                System.arraycopy(vertex, 0, vertices[0], size[0], 8);
                size[0] += 8;
            }
        };
        PoseStack.Pose identity = new PoseStack().m_85850_();
        for (BedrockCube cube : part.cubes) {
            cube.compile(identity, recorder, 0, 0, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        return java.util.Arrays.copyOf(vertices[0], size[0]);
    }
}
