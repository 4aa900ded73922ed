/*
 * Gives the client renderer typed access to the Iris shader mod, found only through reflection, so
 * this class needs no compile-time Iris dependency. The private constructor resolves the Iris API
 * singleton, the pack-name query, the per-draw entity, block-entity and item ids, and the Iris
 * entity vertex format. It builds the bridge only if that format matches the layout checked by
 * supportsEntityFormat, and it derives a 56-byte transform-feedback format from it. activeBridge
 * builds the bridge once and returns it only while a shader pack is in use. The id and name
 * getters call the bound method handles.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import org.galderen.taczt.platform.v21.TacztForge;

public final class IrisGpuBridge {
    /**
     * checked is set on the first call to activeBridge whether or not construction succeeds, so a
     * missing or rejected Iris is never probed again and bridge stays null for the rest of the
     * run.
     */
    private static boolean checked; private static IrisGpuBridge bridge;
    private final MethodHandle active, entity, blockEntity, item, packName;
    public final VertexFormat format, transformFeedbackFormat;

    /**
     * Each lookup throws if Iris lacks the class, field or method, and the format checks throw
     * IllegalStateException, so a constructed bridge always has every handle and a validated
     * format.
     */
    private IrisGpuBridge() throws ReflectiveOperationException {
        ClassLoader loader = IrisGpuBridge.class.getClassLoader();
        Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi", true, loader);
        Object instance = api.getMethod("getInstance").invoke(null);
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // bindTo fixes the Iris singleton as receiver, leaving a handle of type ()boolean that
        // matches the exact cast in active().
        active = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class)).bindTo(instance);
        packName = lookup.findStatic(Class.forName("net.irisshaders.iris.Iris", true, loader),
                "getCurrentPackName", MethodType.methodType(String.class));
        Class<?> state = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState", true, loader);
        Object captured = state.getField("INSTANCE").get(null);
        entity = lookup.findVirtual(state, "getCurrentRenderedEntity", MethodType.methodType(int.class)).bindTo(captured);
        blockEntity = lookup.findVirtual(state, "getCurrentRenderedBlockEntity", MethodType.methodType(int.class)).bindTo(captured);
        item = lookup.findVirtual(state, "getCurrentRenderedItem", MethodType.methodType(int.class)).bindTo(captured);
        format = (VertexFormat) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats", true, loader)
                .getField("ENTITY").get(null);
        if (!supportsEntityFormat(format)) throw new IllegalStateException("Unsupported Iris entity layout: " + format);
        transformFeedbackFormat = paddedTransformFeedbackFormat(format);
    }
    /**
     * Accepts a format only if it starts with every NEW_ENTITY element in the same order, and only
     * if it contains the three Iris attributes by name. Their sizes and offsets are then checked
     * against fixed values in supportsIrisEntityLayout.
     */
    static boolean supportsEntityFormat(VertexFormat format) {
        if (format == null || format.getElements().size() < DefaultVertexFormat.NEW_ENTITY.getElements().size()) return false;
        for (int i = 0; i < DefaultVertexFormat.NEW_ENTITY.getElements().size(); i++)
            if (!format.getElements().get(i).equals(DefaultVertexFormat.NEW_ENTITY.getElements().get(i))) return false;
        // Slot i of sizes and offsets describes the attribute named wanted[i].
        int[] sizes = new int[3], offsets = new int[3];
        List<String> names = format.getElementAttributeNames(); String[] wanted = {"iris_Entity", "mc_midTexCoord", "at_tangent"};
        for (int i = 0; i < sizes.length; i++) {
            int index = names.indexOf(wanted[i]); if (index < 0) return false;
            VertexFormatElement element = format.getElements().get(index); sizes[i] = elementSize(element);
            offsets[i] = elementOffset(format, index);
        }
        return supportsIrisEntityLayout(format.getVertexSize(), format.getElements().size(), format.getElementAttributeNames(), sizes, offsets);
    }
    /**
     * Two layouts pass: compact, with a 54-byte stride, 9 elements and the Iris attributes at
     * indices 6 to 8; and padded, with a 56-byte stride, 11 elements, Padding at index 6, the Iris
     * attributes at 7 to 9 and Padding2 at 10. In both, the attributes sit at byte offsets 36, 42
     * and 50 with sizes 6, 8 and 4, so 36+6=42, 42+8=50 and 50+4=54 bytes.
     */
    static boolean supportsIrisEntityLayout(int stride, int elements, List<String> names, int[] sizes, int[] offsets) {
        if (names == null || names.size() != elements) return false;
        boolean compact = stride == 54 && elements == 9, padded = stride == 56 && elements == 11
                && "Padding".equals(names.get(6)) && "Padding2".equals(names.get(10));
        if (!compact && !padded) return false; int first = padded ? 7 : 6;
        return "iris_Entity".equals(names.get(first)) && "mc_midTexCoord".equals(names.get(first + 1))
                && "at_tangent".equals(names.get(first + 2)) && sizes.length == 3 && offsets.length == 3
                && sizes[0] == 6 && sizes[1] == 8 && sizes[2] == 4
                && offsets[0] == 36 && offsets[1] == 42 && offsets[2] == 50;
    }
    /**
     * The feedback format must have a 56-byte stride, and every original element must keep its
     * byte offset. That way the same attribute offsets read correctly from either layout; any
     * difference throws instead of returning a mismatched format.
     */
    static VertexFormat paddedTransformFeedbackFormat(VertexFormat format) {
        if (!supportsEntityFormat(format)) throw new IllegalArgumentException("Unsupported Iris entity layout: " + format);
        VertexFormat result = IrisVertexFormats.feedbackFormat(format);
        if (result.getVertexSize() != 56) throw new IllegalStateException("Unexpected Iris feedback stride: " + result.getVertexSize());
        for (int i = 0; i < format.getElements().size(); i++)
            if (elementOffset(result, i) != elementOffset(format, i))
                throw new IllegalStateException("Iris feedback offset changed for "
                        + format.getElementAttributeNames().get(i));
        return result;
    }

    private static int elementSize(VertexFormatElement element) { return element.byteSize(); }
    private static int elementOffset(VertexFormat format, int index) { return IrisVertexFormats.elementOffset(format, index); }

    public static IrisGpuBridge activeBridge() {
        if (!checked) {
            checked = true;
            // ClassNotFoundException means Iris is not loaded and is ignored without logging; any
            // other reflective or runtime failure is logged once and also leaves bridge null.
            try {
                bridge = new IrisGpuBridge();
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | RuntimeException failure) {
                TacztForge.logBenchmark("IRIS_GPU_UNAVAILABLE " + failure);
            }
        }
        // A bridge that exists is still hidden while Iris reports no shader pack in use, so
        // callers get null in that case.
        return bridge != null && bridge.active() ? bridge : null;
    }
    /**
     * Unlike activeBridge, this reports only whether the bridge could be built, regardless of
     * whether a pack is currently active.
     */
    public static boolean available() { activeBridge(); return bridge != null; }

    private boolean active() {
        // invokeExact needs the cast to match the handle's ()boolean type exactly; any Throwable
        // from the call is wrapped as IllegalStateException.
        try { return (boolean) active.invokeExact(); }
        catch (Throwable e) { throw new IllegalStateException("Cannot query Iris shader state", e); }
    }
    public int entity() { return id(entity); }
    public int blockEntity() { return id(blockEntity); }
    public int item() { return id(item); }
    public String packName() {
        try { return (String) packName.invokeExact(); }
        catch (Throwable e) { throw new IllegalStateException("Cannot query Iris pack name", e); }
    }
    /**
     * Each handle passed here has type ()int after bindTo, which the (int) cast must match for
     * invokeExact.
     */
    private static int id(MethodHandle handle) {
        try { return (int) handle.invokeExact(); }
        catch (Throwable e) { throw new IllegalStateException("Cannot read Iris entity id", e); }
    }
}
