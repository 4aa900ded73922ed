/*
 * Reaches Iris only through reflection and method handles, so the absence of Iris shows up as a
 * caught ClassNotFoundException. One instance is built on first use and cached, and a failed
 * attempt is cached too. The instance exposes Iris's entity vertex format, whether a shader pack
 * is in use, the current pack name, and the entity, block-entity and item ids being rendered. The
 * constructor accepts the format only if it extends DefaultVertexFormat.f_85812_ with iris_Entity,
 * mc_midTexCoord and at_tangent at fixed sizes and offsets, and only if it works as a 56-byte
 * feedback format.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import org.galderen.taczt.platform.forge.TacztForge;

public final class IrisGpuBridge {
    /**
     * Makes construction a one-time attempt; after a failure, bridge stays null for the life of
     * the class.
     */
    private static boolean checked;
    private static IrisGpuBridge bridge;
    public final VertexFormat format;
    public final VertexFormat transformFeedbackFormat;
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
        // Handles are bound to the Iris singletons, so each call needs no receiver.
        this.active = lookup.findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class)).bindTo(instance);
        this.packName = lookup.findStatic(Class.forName("net.irisshaders.iris.Iris", true, loader), "getCurrentPackName", MethodType.methodType(String.class));
        Class<?> state = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState", true, loader);
        Object captured = state.getField("INSTANCE").get(null);
        this.entity = lookup.findVirtual(state, "getCurrentRenderedEntity", MethodType.methodType(int.class)).bindTo(captured);
        this.blockEntity = lookup.findVirtual(state, "getCurrentRenderedBlockEntity", MethodType.methodType(int.class)).bindTo(captured);
        this.item = lookup.findVirtual(state, "getCurrentRenderedItem", MethodType.methodType(int.class)).bindTo(captured);
        this.format = (VertexFormat) Class.forName("net.irisshaders.iris.vertices.IrisVertexFormats", true, loader)
            .getField("ENTITY")
            .get(null);
        // Checking here means a bridge only exists for a supported layout. The 54-byte shape
        // passes supportsEntityFormat but fails in paddedTransformFeedbackFormat.
        if (!supportsEntityFormat(this.format)) {
            throw new IllegalStateException("Unsupported Iris entity layout: " + this.format);
        }
        this.transformFeedbackFormat = paddedTransformFeedbackFormat(this.format);
    }

    static boolean supportsEntityFormat(VertexFormat format) {
        // The format must start with every element of DefaultVertexFormat.f_85812_ in the same
        // order before the three Iris extras are checked.
        if (format == null || format.m_86023_().size() < DefaultVertexFormat.f_85812_.m_86023_().size()) {
            return false;
        }
        for (int i = 0; i < DefaultVertexFormat.f_85812_.m_86023_().size(); i++) {
            if (!format.m_86023_().get(i).equals(DefaultVertexFormat.f_85812_.m_86023_().get(i))) {
                return false;
            }
        }
        int[] sizes = new int[3];
        int[] offsets = new int[3];
        String[] names = {"iris_Entity", "mc_midTexCoord", "at_tangent"};
        for (int i = 0; i < sizes.length; i++) {
            List<String> parsed = format.m_166911_();
            // Each extra is found by its first matching name, and a missing one rejects the
            // format.
            int index = parsed.indexOf(names[i]);
            if (index < 0) {
                return false;
            }
            VertexFormatElement element = format.m_86023_().get(index);
            sizes[i] = elementSize(element);
            offsets[i] = elementOffset(format, index);
        }
        return supportsIrisEntityLayout(format.m_86020_(), format.m_86023_().size(),
            format.m_166911_(), sizes, offsets);
    }

    /**
     * Accepts two shapes. The first has 9 elements at stride 54, with iris_Entity at index 6. The
     * second has 11 elements at stride 56, with Padding at 6, iris_Entity at 7 and Padding2 at 10.
     * Both need 6 bytes at offset 36, 8 at 42 and 4 at 50, so at_tangent ends at 54, two bytes
     * short of a 56-byte vertex.
     */
    static boolean supportsIrisEntityLayout(
        int stride,
        int elements,
        List<String> names,
        int[] elementSizes,
        int[] elementOffsets
    ) {
        // Null or mismatched names fail before any index is looked up.
        if (names == null || names.size() != elements) {
            return false;
        }
        boolean oculus = stride == 54 && elements == 9;
        boolean canonical = stride == 56
            && elements == 11
            && "Padding".equals(names.get(6))
            && "Padding2".equals(names.get(10));
        if (!oculus && !canonical) {
            return false;
        }
        int entityIndex = canonical ? 7 : 6;
        return "iris_Entity".equals(names.get(entityIndex))
            && "mc_midTexCoord".equals(names.get(entityIndex + 1))
            && "at_tangent".equals(names.get(entityIndex + 2))
            && elementSizes.length == 3
            && elementOffsets.length == 3
            && elementSizes[0] == 6
            && elementSizes[1] == 8
            && elementSizes[2] == 4
            && elementOffsets[0] == 36
            && elementOffsets[1] == 42
            && elementOffsets[2] == 50;
    }

    /**
     * Returns a format only when its feedback form keeps the 56-byte stride and every element
     * offset; anything else throws.
     */
    static VertexFormat paddedTransformFeedbackFormat(VertexFormat format) {
        if (!supportsEntityFormat(format)) {
            throw new IllegalArgumentException("Unsupported Iris entity layout: " + format);
        }
        VertexFormat feedback = IrisVertexFormats.feedbackFormat(format);
        if (feedback.m_86020_() != 56) {
            throw new IllegalStateException("Unexpected Iris feedback stride: " + feedback.m_86020_());
        }
        for (int i = 0; i < format.m_86023_().size(); i++) {
            if (elementOffset(feedback, i) != elementOffset(format, i)) {
                throw new IllegalStateException("Iris feedback offset changed for " + format.m_166911_().get(i));
            }
        }
        return feedback;
    }

    private static int elementSize(VertexFormatElement element) {
        return element.m_86050_();
    }

    private static int elementOffset(VertexFormat format, int index) {
        return IrisVertexFormats.elementOffset(format, index);
    }

    /**
     * Hands out the cached bridge only while a shader pack is in use. A ClassNotFoundException is
     * dropped silently, and any other failure is logged once.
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
     * Unlike activeBridge, this reports whether a bridge was built, whether or not a pack is
     * active.
     */
    public static boolean available() {
        activeBridge();
        return bridge != null;
    }

    private boolean active() {
        try {
            // invokeExact needs the call-site type to match the handle exactly, so the boolean
            // cast must stay; any failure becomes an IllegalStateException.
            return (boolean) active.invokeExact();
        } catch (Throwable exception) {
            throw new IllegalStateException("Cannot query Iris shader state", exception);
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
        } catch (Throwable exception) {
            throw new IllegalStateException("Cannot query Iris pack name", exception);
        }
    }

    private static int id(MethodHandle handle) {
        try {
            // Shared by the three id getters; the int cast matches the type of their bound
            // handles.
            return (int) handle.invokeExact();
        } catch (Throwable exception) {
            throw new IllegalStateException("Cannot read Iris entity id", exception);
        }
    }
}
