/*
 * Flattens a tree of model parts into a depth-first list and bakes every cube into one
 * native-order vertex byte array. The constructor walks the roots through visit, which rejects
 * repeated parts, more than MAX_BONES parts, and any part, cube or callback whose class is not one
 * of the accepted ones. For each part, visit also snapshots its cubes, children and callback. Each
 * part with cubes gets a compact palette slot that is written into its vertices. matches,
 * matchesRoots and matchesPart later compare the live lists against those snapshots by reference,
 * which tells a caller whether the baked vertices still describe the model.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.class_4587;

public final class GunMesh {
    /**
     * visit throws once this many parts have been recorded, which bounds both recursion and the
     * palette size.
     */
    private static final int MAX_BONES = 1024;
    public static final class Collector extends MeshCollector {

        Collector(final java.util.List<float[]> output, final int palette) { super(output, palette); }
    }

    public final List<BedrockPart> parts = new ArrayList<>();
    /**
     * Keyed by identity, so two distinct parts that compare equal still get separate indices. The
     * value is the part's position in parts.
     */
    public final IdentityHashMap<BedrockPart, Integer> bones = new IdentityHashMap<>();
    /**
     * The cubes, children and callbacks lists run parallel to parts: entry i is the snapshot taken
     * for parts.get(i).
     */
    private final List<Object[]> cubes = new ArrayList<>();
    private final List<Object[]> children = new ArrayList<>();
    private final List<Object> callbacks = new ArrayList<>();
    private final Object[] roots;
    public final byte[] vertices;
    public final int vertexCount;
    public final int[] paletteSlots;
    public final int paletteBones;

    public GunMesh(final List<BedrockPart> roots) {
        this.roots = roots.toArray();
        for (BedrockPart root : roots) {
            visit(root);
        }
        // Parts without cubes keep slot -1. For example, parts [A with cubes, B without, C with]
        // give slots [0, -1, 1] and paletteBones 2.
        this.paletteSlots = new int[this.parts.size()];
        java.util.Arrays.fill(this.paletteSlots, -1);
        int palette = 0;
        for (int index = 0; index < this.parts.size(); index++) {
            if (!this.parts.get(index).cubes.isEmpty()) this.paletteSlots[index] = palette++;
        }
        this.paletteBones = palette;
        final var data = new ArrayList<float[]>();
        // One pose object is shared by every cube, so all cubes compile against the same
        // transform.
        final var pose = new class_4587();
        for (int index = 0; index < this.parts.size(); index++) {
            // Each part gets its own collector carrying that part's palette slot, and every
            // collector appends to the shared data list.
            final var collector = new Collector(data, this.paletteSlots[index]);
            for (BedrockCube cube : this.parts.get(index).cubes) {
                cube.compile(pose.method_23760(), collector, 0, 0, 1f, 1f, 1f, 1f);
            }
        }
        // The count must be a non-zero multiple of four (whole quads) and at most 262144,
        // otherwise the mesh is refused.
        if (data.isEmpty() || data.size() % 4 != 0 || data.size() > 262144) throw new IllegalArgumentException("Unsupported mesh size");
        this.vertexCount = data.size();
        // Each vertex: 8 floats followed by the palette slot as an int (36 bytes).
        final var buffer = ByteBuffer.allocate(this.vertexCount * 36).order(ByteOrder.nativeOrder());
        for (final float[] vertex : data) {
            for (int field = 0; field < 8; field++) buffer.putFloat(vertex[field]);
            // The slot travels as a float in element 8 and is cast back to an int here.
            buffer.putInt((int) vertex[8]);
        }
        this.vertices = buffer.array();
    }

    private void visit(final BedrockPart part) {
        // The part is registered before its children are visited, so a cycle or a shared child
        // hits this check instead of recursing forever.
        if (this.bones.containsKey(part) || this.parts.size() >= MAX_BONES) throw new IllegalArgumentException("Repeated or excessive bones");
        // Exact class comparison, so subclasses of the accepted types are rejected too.
        if (part.getClass() != BedrockPart.class && part.getClass() != FunctionalBedrockPart.class) throw new IllegalArgumentException("Custom part");
        if (part instanceof FunctionalBedrockPart functional && functional.functionalRenderer != null && !functional.functionalRenderer.getClass().getName().startsWith("com.tacz.guns.client.model.BedrockGunModel")) {
            throw new IllegalArgumentException("Custom callback");
        }
        for (final var cube : part.cubes) if (cube.getClass() != BedrockCubeBox.class && cube.getClass() != BedrockCubePerFace.class) throw new IllegalArgumentException("Custom cube");
        // Indices are assigned before descending, so a parent always precedes its children in
        // parts.
        this.bones.put(part, this.parts.size());
        this.parts.add(part);
        this.callbacks.add(part instanceof FunctionalBedrockPart functional ? functional.functionalRenderer : null);
        this.cubes.add(part.cubes.toArray());
        this.children.add(part.children.toArray());
        for (final var child : part.children) visit(child);
    }

    public boolean matches() {
        for (int index = 0; index < this.parts.size(); index++) if (!matchesPart(index)) return false;
        return true;
    }

    public boolean matchesRoots(final List<BedrockPart> values) {
        return same(values, this.roots);
    }

    public boolean matchesPart(final int index) {
        final BedrockPart part = this.parts.get(index);
        // A part that is not a FunctionalBedrockPart skips the callback check. Cubes and children
        // count as unchanged only if the very same objects sit in the same order.
        return same(part.cubes, this.cubes.get(index)) && same(part.children, this.children.get(index))
                && (!(part instanceof FunctionalBedrockPart functional) || functional.functionalRenderer == this.callbacks.get(index));
    }

    /**
     * Compares by reference, element by element, after checking sizes. Replacing an element with
     * an equal copy therefore counts as a mismatch.
     */
    private static boolean same(final List<?> values, final Object[] snapshot) {
        if (values.size() != snapshot.length) return false;
        for (int index = 0; index < snapshot.length; index++) if (values.get(index) != snapshot[index]) return false;
        return true;
    }
}
