package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

/**
 * Collects a mesh's vertices instead of drawing them: each combined vertex call adds
 * {x, y, z, u, v, nx, ny, nz, bone} to the output list, as the Forge GunMesh.Collector does.
 */
public class MeshCollector implements VertexConsumer {
    private final List<float[]> output;
    private final int bone;

    protected MeshCollector(List<float[]> output, int bone) {
        this.output = output;
        this.bone = bone;
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
        // The bone slot is stored as a float in the ninth element so one array holds the whole vertex.
        output.add(new float[]{x, y, z, u, v, nx, ny, nz, bone});
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) { throw new UnsupportedOperationException(); }
    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) { throw new UnsupportedOperationException(); }
    @Override
    public VertexConsumer setUv(float u, float v) { throw new UnsupportedOperationException(); }
    @Override
    public VertexConsumer setUv1(int u, int v) { throw new UnsupportedOperationException(); }
    @Override
    public VertexConsumer setUv2(int u, int v) { throw new UnsupportedOperationException(); }
    @Override
    public VertexConsumer setNormal(float x, float y, float z) { throw new UnsupportedOperationException(); }
}
