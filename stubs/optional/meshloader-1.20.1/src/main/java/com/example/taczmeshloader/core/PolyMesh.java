// Stand-in for the gun mod's mesh loader's PolyMesh (1.20.1 build, SRG names), written from the mod's MeshLoaderConsumerMixin
// (shadowed baked arrays, compileConsumer) and, for the constructor, the 1.21.1 build's PortSmokeProbe.meshParity.
package com.example.taczmeshloader.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A polygon mesh read from JSON and baked into parallel per-vertex arrays. The JSON holds "positions" ([x, y, z] in
 * model pixels), "normals" ([x, y, z]), "uvs" ([u, v], in texture pixels unless "normalized_uvs" is true) and
 * "polys": each poly a list of [position, normal, uv] index triples. Every poly is baked as one quad (four
 * vertices); a triangle repeats its last vertex.
 */
public class PolyMesh {
    private final float[] bakedX;
    private final float[] bakedY;
    private final float[] bakedZ;
    private final float[] bakedNX;
    private final float[] bakedNY;
    private final float[] bakedNZ;
    private final float[] bakedU;
    private final float[] bakedV;
    private final int vertexCount;

    /** origin: model-pixel point that becomes the mesh's (0, 0, 0); positions are baked in blocks (pixels / 16). */
    public PolyMesh(JsonObject json, float textureWidth, float textureHeight, float[] origin) {
        JsonArray positions = json.getAsJsonArray("positions");
        JsonArray normals = json.getAsJsonArray("normals");
        JsonArray uvs = json.getAsJsonArray("uvs");
        JsonArray polys = json.getAsJsonArray("polys");
        boolean normalizedUvs = json.has("normalized_uvs") && json.get("normalized_uvs").getAsBoolean();
        vertexCount = polys.size() * 4;
        bakedX = new float[vertexCount];
        bakedY = new float[vertexCount];
        bakedZ = new float[vertexCount];
        bakedNX = new float[vertexCount];
        bakedNY = new float[vertexCount];
        bakedNZ = new float[vertexCount];
        bakedU = new float[vertexCount];
        bakedV = new float[vertexCount];
        int vertex = 0;
        for (int p = 0; p < polys.size(); p++) {
            JsonArray poly = polys.get(p).getAsJsonArray();
            if (poly.size() < 3 || poly.size() > 4) {
                throw new IllegalArgumentException("Poly " + p + " has " + poly.size() + " vertices (3 or 4 expected)");
            }
            for (int corner = 0; corner < 4; corner++) {
                JsonArray indices = poly.get(Math.min(corner, poly.size() - 1)).getAsJsonArray();
                JsonArray position = positions.get(indices.get(0).getAsInt()).getAsJsonArray();
                JsonArray normal = normals.get(indices.get(1).getAsInt()).getAsJsonArray();
                JsonArray uv = uvs.get(indices.get(2).getAsInt()).getAsJsonArray();
                bakedX[vertex] = (position.get(0).getAsFloat() - origin[0]) / 16.0F;
                bakedY[vertex] = (position.get(1).getAsFloat() - origin[1]) / 16.0F;
                bakedZ[vertex] = (position.get(2).getAsFloat() - origin[2]) / 16.0F;
                bakedNX[vertex] = normal.get(0).getAsFloat();
                bakedNY[vertex] = normal.get(1).getAsFloat();
                bakedNZ[vertex] = normal.get(2).getAsFloat();
                bakedU[vertex] = normalizedUvs ? uv.get(0).getAsFloat() : uv.get(0).getAsFloat() / textureWidth;
                bakedV[vertex] = normalizedUvs ? uv.get(1).getAsFloat() : uv.get(1).getAsFloat() / textureHeight;
                vertex++;
            }
        }
    }

    /**
     * Emits the baked vertices through the pose: positions as points, the stored normals negated and then
     * transformed by the pose's normal matrix; colour, overlay and light are passed through unchanged.
     */
    public void compileConsumer(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                                float r, float g, float b, float a) {
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normalMatrix = pose.m_252943_();
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (int i = 0; i < vertexCount; i++) {
            matrix.transformPosition(bakedX[i], bakedY[i], bakedZ[i], position);
            normalMatrix.transform(-bakedNX[i], -bakedNY[i], -bakedNZ[i], normal);
            consumer.m_5954_(position.x, position.y, position.z, r, g, b, a, bakedU[i], bakedV[i], overlay, light,
                    normal.x, normal.y, normal.z);
        }
    }
}
