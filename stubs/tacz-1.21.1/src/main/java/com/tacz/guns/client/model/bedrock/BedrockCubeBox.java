// Stand-in for the gun mod's (1.21.1 build) BedrockCubeBox: a cube with box UV (one texture offset, the faces laid out around it).
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

public class BedrockCubeBox implements BedrockCube {
    private final BedrockPolygon[] polygons = new BedrockPolygon[6];

    /** Position and size in model units; (u, v) is the box UV origin in texels. */
    public BedrockCubeBox(float u, float v, float x, float y, float z, float width, float height, float depth,
                          float delta, float textureWidth, float textureHeight) {
        Vector3f[] corners = BedrockPolygon.corners(x, y, z, width, height, depth, delta);
        // Box layout: top row holds down and up faces, the row below west, north, east, south.
        float[][] rects = {
                {u + depth, v, u + depth + width, v + depth},
                {u + depth + width, v, u + depth + width + width, v + depth},
                {u + depth, v + depth, u + depth + width, v + depth + height},
                {u + depth + width + depth, v + depth, u + depth + width + depth + width, v + depth + height},
                {u, v + depth, u + depth, v + depth + height},
                {u + depth + width, v + depth, u + depth + width + depth, v + depth + height}};
        for (int face = 0; face < 6; face++) {
            float[] r = rects[face];
            polygons[face] = BedrockPolygon.quad(BedrockPolygon.face(corners, face), r[0], r[1], r[2], r[3],
                    textureWidth, textureHeight, BedrockPolygon.NORMALS[face]);
        }
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        BedrockPolygon.compile(polygons, pose, consumer, light, overlay, red, green, blue, alpha);
    }
}
