// Stand-in for the gun mod's (1.21.1 build) BedrockCubePerFace: a cube whose faces each carry their own UV rectangle.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

public class BedrockCubePerFace implements BedrockCube {
    private final BedrockPolygon[] polygons = new BedrockPolygon[6];

    /**
     * faces holds {u, v, uSize, vSize} in texels per face (down, up, north, south, west, east). A null
     * face has no texture: it is kept as a collapsed polygon (four equal vertices), which draws nothing.
     */
    public BedrockCubePerFace(float x, float y, float z, float width, float height, float depth, float delta,
                              float textureWidth, float textureHeight, float[][] faces) {
        Vector3f[] corners = BedrockPolygon.corners(x, y, z, width, height, depth, delta);
        for (int face = 0; face < 6; face++) {
            float[] uv = faces[face];
            Vector3f[] quad = BedrockPolygon.face(corners, face);
            if (uv == null) {
                Vector3f at = quad[0];
                quad = new Vector3f[]{at, at, at, at};
                uv = new float[4];
            }
            polygons[face] = BedrockPolygon.quad(quad, uv[0], uv[1], uv[0] + uv[2], uv[1] + uv[3],
                    textureWidth, textureHeight, BedrockPolygon.NORMALS[face]);
        }
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        BedrockPolygon.compile(polygons, pose, consumer, light, overlay, red, green, blue, alpha);
    }
}
