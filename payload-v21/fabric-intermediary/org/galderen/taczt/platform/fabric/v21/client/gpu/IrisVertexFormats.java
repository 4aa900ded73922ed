/*
 * Reads element offsets and rebuilds a vertex format to a 56-byte stride, keeping every element's
 * offset; IrisGpuBridge relies on both.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import net.minecraft.class_293;
import net.minecraft.class_296;

final class IrisVertexFormats {
    private IrisVertexFormats() {}

    static int elementOffset(class_293 layout, int index) {
        return layout.method_60835(layout.method_1357().get(index));
    }

    // Rebuilds the layout with explicit padding so elements keep their offsets in a 56-byte stride.
    static class_293 feedbackFormat(class_293 layout) {
        if (layout.method_1362() == 56) return layout;
        class_293.class_9803 builder = class_293.method_60833();
        int position = 0;
        for (int index = 0; index < layout.method_1357().size(); index++) {
            class_296 element = layout.method_1357().get(index);
            int offset = layout.method_60835(element);
            // The gap before each element becomes offset - position bytes of padding, so the
            // element keeps its offset. A compact 54-byte layout gets 2 trailing bytes to reach
            // 56.
            builder.method_60841(offset - position);
            builder.method_60842(layout.method_34445().get(index), element);
            position = offset + element.method_60847();
        }
        builder.method_60841(56 - position);
        return builder.method_60840();
    }
}
