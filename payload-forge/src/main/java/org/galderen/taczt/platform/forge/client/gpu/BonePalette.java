/*
 * Packs one pose, tint, light and overlay into a 160-byte record of 40 floats, which is ten
 * 16-byte vec4 slots, at an absolute byte offset, so the buffer's position does not move. The
 * caller must keep offset plus 160 bytes within the limit. Offsets should be multiples of 16,
 * because DirectGunShader passes the base to the shader in vec4 units.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BonePalette {
    public static final int STRIDE = 160;

    private BonePalette() {
    }

    public static void write(ByteBuffer buffer, int offset, PoseStack.Pose pose,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (buffer.isDirect()) {
            // Direct buffers use JOML's bulk store, while heap buffers get the same 16 floats in
            // the same column-major order one at a time.
            pose.m_252922_().get(offset, buffer);
        } else {
            Matrix4f matrix = pose.m_252922_();
            buffer.putFloat(offset, matrix.m00()).putFloat(offset + 4, matrix.m01())
                    .putFloat(offset + 8, matrix.m02()).putFloat(offset + 12, matrix.m03());
            buffer.putFloat(offset + 16, matrix.m10()).putFloat(offset + 20, matrix.m11())
                    .putFloat(offset + 24, matrix.m12()).putFloat(offset + 28, matrix.m13());
            buffer.putFloat(offset + 32, matrix.m20()).putFloat(offset + 36, matrix.m21())
                    .putFloat(offset + 40, matrix.m22()).putFloat(offset + 44, matrix.m23());
            buffer.putFloat(offset + 48, matrix.m30()).putFloat(offset + 52, matrix.m31())
                    .putFloat(offset + 56, matrix.m32()).putFloat(offset + 60, matrix.m33());
        }
        Matrix3f normal = pose.m_252943_();
        // Each column of the 3x3 matrix is padded with a zero float so that it fills a whole vec4
        // slot.
        buffer.putFloat(offset + 64, normal.m00()).putFloat(offset + 68, normal.m01())
                .putFloat(offset + 72, normal.m02()).putFloat(offset + 76, 0.0F);
        buffer.putFloat(offset + 80, normal.m10()).putFloat(offset + 84, normal.m11())
                .putFloat(offset + 88, normal.m12()).putFloat(offset + 92, 0.0F);
        buffer.putFloat(offset + 96, normal.m20()).putFloat(offset + 100, normal.m21())
                .putFloat(offset + 104, normal.m22()).putFloat(offset + 108, 0.0F);
        buffer.putFloat(offset + 112, red).putFloat(offset + 116, green)
                .putFloat(offset + 120, blue).putFloat(offset + 124, alpha);
        // Light and overlay are split into low and high 16-bit halves stored as floats: 0xF000F0
        // gives 240 and 240, and 0xA0000 gives 0 and 10.
        buffer.putFloat(offset + 128, packedLight & 65535).putFloat(offset + 132, packedLight >>> 16 & 65535);
        buffer.putFloat(offset + 136, packedOverlay & 65535).putFloat(offset + 140, packedOverlay >>> 16 & 65535);
        buffer.putFloat(offset + 144, 1.0F).putFloat(offset + 148, 0.0F)
                .putFloat(offset + 152, 0.0F).putFloat(offset + 156, 0.0F);
    }
}
