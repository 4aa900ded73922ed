/*
 * Flattens a tree of model parts into bone-tagged vertex data and keeps snapshots to detect later
 * changes. The constructor walks the tree depth-first and numbers each part in visit order,
 * rejecting shapes it does not accept. It then compiles every cube with an identity pose, so
 * positions are not transformed by any bone. matches, matchesRoots and matchesPart compare the
 * live lists with the snapshots by identity, so callers can tell when the cached mesh no longer
 * reflects the model.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.vertex.PoseStack;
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

public final class GunMesh {
    public static final class Collector extends MeshCollector { Collector(List<float[]> output, int bone) { super(output, bone); } }
    public final List<BedrockPart> parts = new ArrayList<>();
    public final IdentityHashMap<BedrockPart, Integer> bones = new IdentityHashMap<>();
    private final List<Object[]> cubes = new ArrayList<>(), children = new ArrayList<>();
    private final List<Object> callbacks = new ArrayList<>();
    private final Object[] roots;
    public final byte[] vertices;
    public final int vertexCount, paletteBones;
    public final int[] paletteSlots;

    public GunMesh(List<BedrockPart> roots) {
        this.roots = roots.toArray();
        for (BedrockPart part : roots) visit(part);
        paletteSlots = new int[parts.size()];
        Arrays.fill(paletteSlots, -1);
        int used = 0;
        // Palette slots are dense and go only to parts with cubes: parts with no cubes, some cubes
        // and some cubes get slots -1, 0 and 1, and paletteBones is 2.
        for (int i = 0; i < parts.size(); i++) if (!parts.get(i).cubes.isEmpty()) paletteSlots[i] = used++;
        paletteBones = used;
        ArrayList<float[]> data = new ArrayList<>();
        PoseStack identity = new PoseStack();
        for (int i = 0; i < parts.size(); i++) {
            Collector collector = new Collector(data, paletteSlots[i]);
            for (BedrockCube cube : parts.get(i).cubes) cube.compile(identity.last(), collector, 0, 0, 1, 1, 1, 1);
        }
        // Vertices must form whole quads, with at least one and at most 262,144 vertices.
        if (data.isEmpty() || data.size() % 4 != 0 || data.size() > 262_144) throw new IllegalArgumentException("Unsupported mesh size");
        vertexCount = data.size();
        // Each vertex takes 36 bytes in native order: eight floats, then v[8] as an int. For
        // example, 10 quads give 40 vertices and 1,440 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(vertexCount * 36).order(ByteOrder.nativeOrder());
        for (float[] v : data) {
            for (int i = 0; i < 8; i++) buffer.putFloat(v[i]);
            buffer.putInt((int) v[8]);
        }
        vertices = buffer.array();
    }

    private void visit(BedrockPart part) {
        // A part reached twice, whether through sharing or a cycle, is rejected, and the 1,024 cap
        // also bounds the recursion depth.
        if (bones.containsKey(part) || parts.size() >= 1024) throw new IllegalArgumentException("Repeated or excessive bones");
        // These are exact class checks rather than instanceof, so any subclass is rejected as
        // well.
        if (part.getClass() != BedrockPart.class && part.getClass() != FunctionalBedrockPart.class) throw new IllegalArgumentException("Custom part");
        // Only renderers whose class name starts with the BedrockGunModel name pass, which also
        // admits its nested classes.
        if (part instanceof FunctionalBedrockPart functional && functional.functionalRenderer != null
                && !functional.functionalRenderer.getClass().getName().startsWith("com.tacz.guns.client.model.BedrockGunModel")) {
            throw new IllegalArgumentException("Custom callback");
        }
        for (BedrockCube cube : part.cubes) if (cube.getClass() != BedrockCubeBox.class && cube.getClass() != BedrockCubePerFace.class) throw new IllegalArgumentException("Custom cube");
        bones.put(part, parts.size());
        parts.add(part);
        // These lists are parallel and indexed by bone; the arrays copy the current cubes and
        // children so they can be compared by identity later.
        callbacks.add(part instanceof FunctionalBedrockPart functional ? functional.functionalRenderer : null);
        cubes.add(part.cubes.toArray());
        children.add(part.children.toArray());
        for (BedrockPart child : part.children) visit(child);
    }

    public boolean matches() { for (int i = 0; i < parts.size(); i++) if (!matchesPart(i)) return false; return true; }

    public boolean matchesRoots(List<BedrockPart> current) { return same(current, roots); }

    public boolean matchesPart(int bone) {
        BedrockPart part = parts.get(bone);
        return same(part.cubes, cubes.get(bone)) && same(part.children, children.get(bone))
                && (!(part instanceof FunctionalBedrockPart functional) || functional.functionalRenderer == callbacks.get(bone));
    }

    private static boolean same(List<?> list, Object[] saved) {
        if (list.size() != saved.length) return false;
        for (int i = 0; i < saved.length; i++) if (list.get(i) != saved[i]) return false;
        return true;
    }
}
