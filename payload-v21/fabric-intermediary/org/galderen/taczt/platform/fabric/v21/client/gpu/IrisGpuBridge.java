/*
 * Reaches Iris by reflection and exposes whether a shader pack is in use, the current pack name,
 * the captured entity, block entity and item ids, Iris's entity vertex format and a 56-byte-stride
 * copy of that format. activeBridge attempts construction once. A missing Iris class leaves the
 * bridge null without logging, other failures are logged, and no later call retries. The
 * constructor rejects any entity format that does not have one of the two shapes
 * supportsIrisEntityLayout accepts, so a caller holding a bridge can rely on the extended elements
 * sitting at fixed offsets. Handles are bound once and called with invokeExact, so each cast must
 * match the handle's return type exactly.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_296;

import org.galderen.taczt.platform.fabric.v21.TacztForge;

public final class IrisGpuBridge {
    /**
     * checked records that construction was tried, so a failed attempt is not repeated; bridge
     * stays null after any failure.
     */
    private static boolean checked;
    private static IrisGpuBridge bridge;

    /**
     * transformFeedbackFormat keeps each of format's element offsets but has a 56-byte stride.
     */
    public final class_293 format;
    public final class_293 transformFeedbackFormat;
    private final MethodHandle active;
    private final MethodHandle entity;
    private final MethodHandle blockEntity;
    private final MethodHandle item;
    private final MethodHandle packName;

    private IrisGpuBridge() throws ReflectiveOperationException {
        ClassLoader loader = IrisGpuBridge.class.getClassLoader();
        Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi", true, loader);
        Object instance = api.getMethod("getInstance").invoke(null);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // bindTo fixes the receiver, so invokeExact takes no arguments and returns boolean,
        // matching the cast in active().
        active = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class)).bindTo(instance);
        packName = lookup.findStatic(Class.forName("net.irisshaders.iris.Iris", true, loader), "getCurrentPackName", MethodType.methodType(String.class));

        Class<?> state = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState", true, loader);
        Object captured = state.getField("INSTANCE").get(null);
        // The three id getters are bound to the INSTANCE object read once here, and each later
        // call reads that object's state at the time of the call.
        entity = lookup.findVirtual(state, "getCurrentRenderedEntity", MethodType.methodType(int.class)).bindTo(captured);
        blockEntity = lookup.findVirtual(state, "getCurrentRenderedBlockEntity", MethodType.methodType(int.class)).bindTo(captured);
        item = lookup.findVirtual(state, "getCurrentRenderedItem", MethodType.methodType(int.class)).bindTo(captured);

        format = (class_293) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats", true, loader)
                .getField("ENTITY").get(null);
        // An unexpected layout throws IllegalStateException, which activeBridge logs before
        // treating Iris as unavailable.
        if (!supportsEntityFormat(format)) {
            throw new IllegalStateException("Unsupported Iris entity layout: " + format);
        }
        transformFeedbackFormat = paddedTransformFeedbackFormat(format);
    }

    static boolean supportsEntityFormat(class_293 layout) {
        // The layout must begin with the same elements, in order, as class_290.field_1580. A
        // shorter list or any differing element rejects it.
        if (layout == null || layout.method_1357().size() < class_290.field_1580.method_1357().size()) return false;
        for (int index = 0; index < class_290.field_1580.method_1357().size(); index++) {
            if (!layout.method_1357().get(index).equals(class_290.field_1580.method_1357().get(index))) return false;
        }
        int[] sizes = new int[3];
        int[] offsets = new int[3];
        List<String> names = layout.method_34445();
        String[] extended = {"iris_Entity", "mc_midTexCoord", "at_tangent"};
        for (int index = 0; index < sizes.length; index++) {
            // indexOf finds the first element with each name, and a missing name rejects the
            // layout. Sizes and offsets are gathered in the order iris_Entity, mc_midTexCoord,
            // at_tangent, which is the order the checks in supportsIrisEntityLayout expect.
            int elementIndex = names.indexOf(extended[index]);
            if (elementIndex < 0) return false;
            class_296 element = layout.method_1357().get(elementIndex);
            sizes[index] = elementSize(element);
            offsets[index] = elementOffset(layout, elementIndex);
        }
        return supportsIrisEntityLayout(layout.method_1362(), layout.method_1357().size(),
                layout.method_34445(), sizes, offsets);
    }

    // Accepts the compact 54-byte entity layout or the 56-byte one with two padding elements.
    static boolean supportsIrisEntityLayout(
            int stride,
            int elementCount,
            List<String> names,
            int[] extendedSizes,
            int[] extendedOffsets
    ) {
        // A null name list, or one whose length differs from elementCount, is rejected before any
        // indexing.
        if (names == null || names.size() != elementCount) return false;
        boolean bufferBuilderCompatible = stride == 54 && elementCount == 9;
        boolean alignedPadding = stride == 56
                && elementCount == 11
                && "Padding".equals(names.get(6))
                && "Padding2".equals(names.get(10));
        if (!bufferBuilderCompatible && !alignedPadding) return false;
        // In the padded shape, Padding sits at index 6 and moves the extended names one slot
        // later: they sit at indices 6, 7 and 8 in the 9-element layout and at 7, 8 and 9 in the
        // 11-element one, with Padding2 at 10.
        int firstExtended = alignedPadding ? 7 : 6;
        // Offsets are absolute. Since 36 + 6 = 42 and 42 + 8 = 50, the three extended elements are
        // contiguous, and 50 + 4 = 54 ends them exactly at the compact stride.
        return "iris_Entity".equals(names.get(firstExtended))
                && "mc_midTexCoord".equals(names.get(firstExtended + 1))
                && "at_tangent".equals(names.get(firstExtended + 2))
                && extendedSizes.length == 3
                && extendedOffsets.length == 3
                && extendedSizes[0] == 6
                && extendedSizes[1] == 8
                && extendedSizes[2] == 4
                && extendedOffsets[0] == 36
                && extendedOffsets[1] == 42
                && extendedOffsets[2] == 50;
    }

    static class_293 paddedTransformFeedbackFormat(class_293 layout) {
        // The layout is validated again, because this method can be called on its own;
        // feedbackFormat returns the layout unchanged when its stride is already 56.
        if (!supportsEntityFormat(layout)) throw new IllegalArgumentException("Unsupported Iris entity layout: " + layout);
        class_293 feedback = IrisVertexFormats.feedbackFormat(layout);
        if (feedback.method_1362() != 56) {
            throw new IllegalStateException("Unexpected Iris feedback stride: " + feedback.method_1362());
        }
        // Offsets are compared index by index for each original element, and any difference throws
        // IllegalStateException.
        for (int index = 0; index < layout.method_1357().size(); index++) {
            if (elementOffset(feedback, index) != elementOffset(layout, index)) {
                throw new IllegalStateException("Iris feedback offset changed for " + layout.method_34445().get(index));
            }
        }
        return feedback;
    }

    private static int elementSize(class_296 element) {
        return element.method_60847();
    }

    private static int elementOffset(class_293 layout, int index) {
        return IrisVertexFormats.elementOffset(layout, index);
    }

    /**
     * The first call does the reflective setup. Each call after that only asks isShaderPackInUse,
     * returning the bridge while a pack is active and null otherwise.
     */
    public static IrisGpuBridge activeBridge() {
        if (!checked) {
            checked = true;
            try {
                bridge = new IrisGpuBridge();
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | RuntimeException exception) {
                TacztForge.logBenchmark("IRIS_GPU_UNAVAILABLE " + exception);
            }
        }
        return bridge != null && bridge.active() ? bridge : null;
    }

    /**
     * This reports only that the bridge was built, whether or not a pack is in use right now.
     */
    public static boolean available() {
        activeBridge();
        return bridge != null;
    }

    /**
     * A failure in the handle is rethrown unchecked, so it reaches the caller of activeBridge
     * rather than reading as "inactive".
     */
    private boolean active() {
        try {
            return (boolean) active.invokeExact();
        } catch (Throwable throwable) {
            throw new IllegalStateException("Cannot query Iris shader state", throwable);
        }
    }

    public int entity() {
        return id(entity);
    }

    public int blockEntity() {
        return id(blockEntity);
    }

    public int item() {
        return id(item);
    }

    public String packName() {
        try {
            return (String) packName.invokeExact();
        } catch (Throwable throwable) {
            throw new IllegalStateException("Cannot query Iris pack name", throwable);
        }
    }

    /**
     * Shared by the three id getters; invokeExact needs each bound handle to return exactly int.
     */
    private static int id(MethodHandle target) {
        try {
            return (int) target.invokeExact();
        } catch (Throwable throwable) {
            throw new IllegalStateException("Cannot read Iris entity id", throwable);
        }
    }
}
