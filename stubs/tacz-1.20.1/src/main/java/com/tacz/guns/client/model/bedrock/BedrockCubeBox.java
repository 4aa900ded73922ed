// Stand-in for the gun mod's BedrockCubeBox (a cube with box-layout texture coordinates), written from the mod's callers.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BedrockCubeBox implements BedrockCube {
    private final BedrockPolygon[] polygons;

    /**
     * Box at (x, y, z) of size (w, h, d) pixels, grown by delta on every side; the texture layout
     * starts at (u, v) on a texWidth x texHeight texture.
     */
    public BedrockCubeBox(float u, float v, float x, float y, float z, float w, float h, float d, float delta,
                          boolean mirror, float texWidth, float texHeight) {
        BedrockVertex[][] faces = BedrockCubeBox.faces(x, y, z, w, h, d, delta, mirror);
        this.polygons = new BedrockPolygon[]{
                BedrockPolygon.of(faces[0], u + d + w, v + d, u + d + w + d + w, v + d + h, texWidth, texHeight, mirror, NORMALS[0]),
                BedrockPolygon.of(faces[1], u + d, v + d, u + d + w, v + d + h, texWidth, texHeight, mirror, NORMALS[1]),
                BedrockPolygon.of(faces[2], u + d + w, v + d, u + d + w + d, v + d + h, texWidth, texHeight, mirror, NORMALS[2]),
                BedrockPolygon.of(faces[3], u, v + d, u + d, v + d + h, texWidth, texHeight, mirror, NORMALS[3]),
                BedrockPolygon.of(faces[4], u + d, v, u + d + w, v + d, texWidth, texHeight, mirror, NORMALS[4]),
                BedrockPolygon.of(faces[5], u + d + w, v, u + d + w + w, v + d, texWidth, texHeight, mirror, NORMALS[5])};
    }

    /** Face normals in the order south, north, east, west, up, down. */
    static final Vector3f[] NORMALS = {new Vector3f(0, 0, 1), new Vector3f(0, 0, -1), new Vector3f(1, 0, 0),
            new Vector3f(-1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, -1, 0)};

    /** The four corners of each face (south, north, east, west, up, down), counter-clockwise from outside. */
    static BedrockVertex[][] faces(float x, float y, float z, float w, float h, float d, float delta, boolean mirror) {
        float x1 = x - delta, y1 = y - delta, z1 = z - delta;
        float x2 = x + w + delta, y2 = y + h + delta, z2 = z + d + delta;
        if (mirror) {
            float swap = x1;
            x1 = x2;
            x2 = swap;
        }
        BedrockVertex p000 = new BedrockVertex(x1, y1, z1, 0, 0), p100 = new BedrockVertex(x2, y1, z1, 0, 0);
        BedrockVertex p110 = new BedrockVertex(x2, y2, z1, 0, 0), p010 = new BedrockVertex(x1, y2, z1, 0, 0);
        BedrockVertex p001 = new BedrockVertex(x1, y1, z2, 0, 0), p101 = new BedrockVertex(x2, y1, z2, 0, 0);
        BedrockVertex p111 = new BedrockVertex(x2, y2, z2, 0, 0), p011 = new BedrockVertex(x1, y2, z2, 0, 0);
        return new BedrockVertex[][]{
                {p111, p011, p001, p101},
                {p010, p110, p100, p000},
                {p110, p111, p101, p100},
                {p011, p010, p000, p001},
                {p110, p010, p011, p111},
                {p000, p100, p101, p001}};
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        compilePolygons(polygons, pose, consumer, light, overlay, red, green, blue, alpha);
    }

    /**
     * Writes every face: each position (pixels / 16) multiplied by the pose matrix, the face normal by
     * the normal matrix (JOML's column-major element names: x' = m00 x + m10 y + m20 z + m30).
     */
    static void compilePolygons(BedrockPolygon[] polygons, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                                float red, float green, float blue, float alpha) {
        Matrix4f m = pose.m_252922_();
        Matrix3f n = pose.m_252943_();
        for (BedrockPolygon polygon : polygons) {
            Vector3f normal = polygon.normal;
            float nx = normal.x * n.m00() + normal.y * n.m10() + normal.z * n.m20();
            float ny = normal.x * n.m01() + normal.y * n.m11() + normal.z * n.m21();
            float nz = normal.x * n.m02() + normal.y * n.m12() + normal.z * n.m22();
            for (BedrockVertex vertex : polygon.vertices) {
                float x = vertex.pos.x / 16.0F, y = vertex.pos.y / 16.0F, z = vertex.pos.z / 16.0F;
                consumer.m_5954_(x * m.m00() + y * m.m10() + z * m.m20() + m.m30(),
                        x * m.m01() + y * m.m11() + z * m.m21() + m.m31(),
                        x * m.m02() + y * m.m12() + z * m.m22() + m.m32(),
                        red, green, blue, alpha, vertex.u, vertex.v, overlay, light, nx, ny, nz);
            }
        }
    }
}
