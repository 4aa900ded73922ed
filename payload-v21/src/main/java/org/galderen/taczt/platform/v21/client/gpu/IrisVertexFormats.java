/*
 * Helpers for reading element offsets and for building a copy of a vertex format whose stride is
 * 56 bytes, with every element at its original offset.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

final class IrisVertexFormats {
    private IrisVertexFormats() {
    }

    static int elementOffset(VertexFormat format, int index) {
        return format.getOffset(format.getElements().get(index));
    }

    // Rebuilds the format with explicit padding so elements keep their offsets and the stride becomes 56 bytes.
    static VertexFormat feedbackFormat(VertexFormat format) {
        // A format that is already 56 bytes wide is returned as is.
        if (format.getVertexSize() == 56) {
            return format;
        }
        VertexFormat.Builder builder = VertexFormat.builder();
        int cursor = 0;
        for (int i = 0; i < format.getElements().size(); i++) {
            VertexFormatElement element = format.getElements().get(i);
            int offset = format.getOffset(element);
            // The gap between where the previous element ended and where this one starts is filled
            // with padding, which keeps the original offset.
            builder.padding(offset - cursor);
            builder.add(format.getElementAttributeNames().get(i), element);
            cursor = offset + element.byteSize();
        }
        // Tail padding brings the stride to 56; for the compact 54-byte Iris layout, cursor ends
        // at 54 and 2 bytes are added.
        builder.padding(56 - cursor);
        return builder.build();
    }
}
