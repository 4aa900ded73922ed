// Stand-in for the gun mod's (1.21.1 build) BedrockPolygon: a face of a cube with its vertices and outward normal, and the
// per-vertex compile shared by both cube kinds.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BedrockPolygon {
    public BedrockVertex[] vertices;
    public Vector3f normal;

    public BedrockPolygon(BedrockVertex[] vertices, Vector3f normal) {
        this.vertices = vertices;
        this.normal = normal;
    }

    /**
     * Writes every vertex of every polygon: position scaled from model units to blocks and moved by
     * the pose matrix, the polygon normal through the pose's normal transform, color as ARGB with
     * each channel truncated from 0..1 to 0..255.
     */
    static void compile(BedrockPolygon[] polygons, PoseStack.Pose pose, VertexConsumer consumer,
                        int light, int overlay, float red, float green, float blue, float alpha) {
        Matrix4f m = pose.pose();
        int color = ((int) (alpha * 255.0F) & 255) << 24 | ((int) (red * 255.0F) & 255) << 16
                | ((int) (green * 255.0F) & 255) << 8 | (int) (blue * 255.0F) & 255;
        Vector3f normal = new Vector3f();
        for (BedrockPolygon polygon : polygons) {
            pose.transformNormal(polygon.normal.x, polygon.normal.y, polygon.normal.z, normal);
            for (BedrockVertex vertex : polygon.vertices) {
                float x = vertex.pos.x * 0.0625F;
                float y = vertex.pos.y * 0.0625F;
                float z = vertex.pos.z * 0.0625F;
                consumer.addVertex(
                        x * m.m00() + y * m.m10() + z * m.m20() + m.m30(),
                        x * m.m01() + y * m.m11() + z * m.m21() + m.m31(),
                        x * m.m02() + y * m.m12() + z * m.m22() + m.m32(),
                        color, vertex.u, vertex.v, overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }

    /** A quad over four corners with uv rectangle (u1,v1)-(u2,v2) in texels, divided by the texture size. */
    static BedrockPolygon quad(Vector3f[] corners, float u1, float v1, float u2, float v2,
                               float textureWidth, float textureHeight, Vector3f normal) {
        float[] us = {u2, u1, u1, u2};
        float[] vs = {v1, v1, v2, v2};
        BedrockVertex[] vertices = new BedrockVertex[4];
        for (int i = 0; i < 4; i++) {
            vertices[i] = new BedrockVertex(corners[i].x, corners[i].y, corners[i].z,
                    us[i] / textureWidth, vs[i] / textureHeight);
        }
        return new BedrockPolygon(vertices, normal);
    }

    /** The eight corners of the box grown by delta, indexed x + 2y + 4z over (min, max). */
    static Vector3f[] corners(float x, float y, float z, float width, float height, float depth, float delta) {
        float[] xs = {x - delta, x + width + delta};
        float[] ys = {y - delta, y + height + delta};
        float[] zs = {z - delta, z + depth + delta};
        Vector3f[] corners = new Vector3f[8];
        for (int i = 0; i < 8; i++) {
            corners[i] = new Vector3f(xs[i & 1], ys[i >> 1 & 1], zs[i >> 2]);
        }
        return corners;
    }

    /** Corner indices of the six faces, ordered down, up, north, south, west, east, each wound outward. */
    static final int[][] FACES = {{5, 4, 0, 1}, {3, 2, 6, 7}, {1, 0, 2, 3}, {4, 5, 7, 6}, {0, 4, 6, 2}, {5, 1, 3, 7}};
    static final Vector3f[] NORMALS = {new Vector3f(0, -1, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, -1),
            new Vector3f(0, 0, 1), new Vector3f(-1, 0, 0), new Vector3f(1, 0, 0)};

    static Vector3f[] face(Vector3f[] corners, int face) {
        int[] index = FACES[face];
        return new Vector3f[]{corners[index[0]], corners[index[1]], corners[index[2]], corners[index[3]]};
    }
}
