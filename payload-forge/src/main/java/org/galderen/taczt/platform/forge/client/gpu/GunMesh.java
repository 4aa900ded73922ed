package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Flattens a tree of bedrock parts into one vertex byte array and records a snapshot of the tree,
 * so later calls can tell whether the tree has changed. The constructor walks the roots
 * depth-first through visit. visit rejects repeated parts, trees of more than 1024 parts, part or
 * cube subclasses, and unrecognised render callbacks. Each part that has cubes gets a palette
 * slot. Its cubes are then compiled through a Collector that tags every vertex with that slot.
 * matches, matchesPart and matchesRoots compare the current lists with the snapshot by object
 * identity.
 */
public final class GunMesh {
    /**
     * parts is in depth-first pre-order, and bones maps each part instance, by identity, to its
     * index in parts.
     */
    public final List<BedrockPart> parts = new ArrayList<>();
    public final IdentityHashMap<BedrockPart, Integer> bones = new IdentityHashMap<>();
    /**
     * cubes, children and callbacks are per-bone snapshots that run parallel to parts, and
     * matchesPart compares against them.
     */
    private final List<Object[]> cubes = new ArrayList<>();
    private final List<Object[]> children = new ArrayList<>();
    private final List<Object> callbacks = new ArrayList<>();
    private final Object[] roots;
    public final byte[] vertices;
    public final int vertexCount;
    /**
     * paletteSlots[i] is the palette slot of bone i, or -1 when that part has no cubes, and
     * paletteBones is the number of slots given out.
     */
    public final int[] paletteSlots;
    public final int paletteBones;

    public GunMesh(List<BedrockPart> roots) {
        this.roots = roots.toArray();
        for (BedrockPart part : roots)
            visit(part);
        paletteSlots = new int[parts.size()];
        Arrays.fill(paletteSlots, -1);
        int slots = 0;
        // Parts with cube counts 0, 3 and 2 get slots -1, 0 and 1, and paletteBones becomes 2.
        for (int i = 0; i < parts.size(); ++i)
            if (!parts.get(i).cubes.isEmpty())
                paletteSlots[i] = slots++;
        paletteBones = slots;

        ArrayList<float[]> data = new ArrayList<>();
        // A new PoseStack starts at identity, so the pose adds no transform to the compiled
        // vertices.
        PoseStack identity = new PoseStack();
        for (int i = 0; i < parts.size(); ++i) {
            Collector collector = new Collector(data, paletteSlots[i]);
            for (BedrockCube cube : parts.get(i).cubes)
                cube.compile(identity.m_85850_(), collector, 0, 0, 1F, 1F, 1F, 1F);
        }
        // The data must be non-empty, made of whole quads (a multiple of 4 vertices) and hold at
        // most 262144 vertices.
        if (data.isEmpty() || (data.size() % 4) != 0 || data.size() > 262144)
            throw new IllegalArgumentException("Unsupported mesh size");
        vertexCount = data.size();
        // Each vertex: 8 floats (position, uv, normal) followed by the palette slot as an int.
        ByteBuffer buffer = ByteBuffer.allocate(vertexCount * 36).order(ByteOrder.nativeOrder());
        for (float[] vertex : data) {
            for (int i = 0; i < 8; ++i)
                buffer.putFloat(vertex[i]);
            // The slot travels as a float and is cast back here; -1 never appears, because only
            // parts with cubes emit vertices and those parts have slots.
            buffer.putInt((int) vertex[8]);
        }
        vertices = buffer.array();
    }

    private void visit(BedrockPart part) {
        // A part reached a second time, for example one shared as a child of two parents, is
        // rejected, and so is the 1025th part.
        if (bones.containsKey(part) || parts.size() >= 1024)
            throw new IllegalArgumentException("Repeated or excessive bones");
        // These are exact class checks, so subclasses of the allowed types are rejected.
        if (part.getClass() != BedrockPart.class && part.getClass() != FunctionalBedrockPart.class)
            throw new IllegalArgumentException("Custom part");
        // A renderer callback is allowed only when it is null or its class name starts with the
        // given prefix.
        if (part instanceof FunctionalBedrockPart func && func.functionalRenderer != null
                && !func.functionalRenderer.getClass().getName().startsWith("com.tacz.guns.client.model.BedrockGunModel"))
            throw new IllegalArgumentException("Custom callback");
        for (BedrockCube cube : part.cubes)
            if (cube.getClass() != BedrockCubeBox.class && cube.getClass() != BedrockCubePerFace.class)
                throw new IllegalArgumentException("Custom cube");
        // The index is assigned before the children are visited, which produces pre-order
        // numbering.
        bones.put(part, parts.size());
        parts.add(part);
        callbacks.add(part instanceof FunctionalBedrockPart func ? func.functionalRenderer : null);
        // The lists are copied to arrays now, so a later change to a part's lists shows up in
        // matchesPart.
        cubes.add(part.cubes.toArray());
        children.add(part.children.toArray());
        for (BedrockPart child : part.children)
            visit(child);
    }

    public boolean matches() {
        for (int i = 0; i < parts.size(); ++i)
            if (!matchesPart(i))
                return false;
        return true;
    }

    public boolean matchesRoots(List<BedrockPart> current) {
        return same(current, roots);
    }

    public boolean matchesPart(int bone) {
        BedrockPart part = parts.get(bone);
        // Cubes and children must be the same instances in the same order, and the callback is
        // compared only for FunctionalBedrockPart.
        return same(part.cubes, cubes.get(bone)) && same(part.children, children.get(bone))
                && (!(part instanceof FunctionalBedrockPart func)
                || func.functionalRenderer == callbacks.get(bone));
    }

    /**
     * An object that is equal but distinct counts as a change, because the comparison uses
     * references.
     */
    private static boolean same(List<?> list, Object[] old) {
        if (list.size() != old.length)
            return false;
        for (int i = 0; i < old.length; ++i)
            if (list.get(i) != old[i])
                return false;
        return true;
    }

    /**
     * Only the fourteen-argument vertex method records data; every other override throws
     * UnsupportedOperationException except the last, which does nothing.
     */
    public static final class Collector implements VertexConsumer {
        private final List<float[]> output;
        private final int bone;

        Collector(List<float[]> output, int bone) {
            this.output = output;
            this.bone = bone;
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                            float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // Colour, overlay and light are dropped, and the bone slot is stored as a float in
            // position 8.
            output.add(new float[]{x, y, z, u, v, nx, ny, nz, bone});
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) { throw new UnsupportedOperationException(); }
        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) { throw new UnsupportedOperationException(); }
        @Override
        public VertexConsumer m_7421_(float u, float v) { throw new UnsupportedOperationException(); }
        @Override
        public VertexConsumer m_7122_(int u, int v) { throw new UnsupportedOperationException(); }
        @Override
        public VertexConsumer m_7120_(int u, int v) { throw new UnsupportedOperationException(); }
        @Override
        public VertexConsumer m_5601_(float x, float y, float z) { throw new UnsupportedOperationException(); }
        @Override
        public void m_5752_() { throw new UnsupportedOperationException(); }
        @Override
        public void m_7404_(int r, int g, int b, int a) { throw new UnsupportedOperationException(); }
        @Override
        public void m_141991_() { }
    }
}
