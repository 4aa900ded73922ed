/*
 * Packs one bone's render state into a 160-byte record at a byte offset: the pose matrix, the
 * normal matrix padded to three four-float rows, RGBA color, split light and overlay values, and
 * two flags. Every write is absolute, so the buffer position does not move.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;

import org.galderen.taczt.platform.v21.mixin.client.PoseNormalAccess;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BonePalette {
    public static final int STRIDE = 160;
    private BonePalette() {}

    public static void write(ByteBuffer buffer, int offset, PoseStack.Pose pose, int light, int overlay,
                              float red, float green, float blue, float alpha) {
        // Both branches store the 4x4 pose matrix column by column in the first 64 bytes; for
        // direct buffers JOML writes it in one call.
        if (buffer.isDirect()) pose.pose().get(offset, buffer);
        else {
            Matrix4f matrix = pose.pose();
            buffer.putFloat(offset, matrix.m00()).putFloat(offset+4, matrix.m01()).putFloat(offset+8, matrix.m02()).putFloat(offset+12, matrix.m03());
            buffer.putFloat(offset+16, matrix.m10()).putFloat(offset+20, matrix.m11()).putFloat(offset+24, matrix.m12()).putFloat(offset+28, matrix.m13());
            buffer.putFloat(offset+32, matrix.m20()).putFloat(offset+36, matrix.m21()).putFloat(offset+40, matrix.m22()).putFloat(offset+44, matrix.m23());
            buffer.putFloat(offset+48, matrix.m30()).putFloat(offset+52, matrix.m31()).putFloat(offset+56, matrix.m32()).putFloat(offset+60, matrix.m33());
        }
        Matrix3f normal = pose.normal();
        buffer.putFloat(offset+64, normal.m00()).putFloat(offset+68, normal.m01()).putFloat(offset+72, normal.m02()).putFloat(offset+76, 0f);
        buffer.putFloat(offset+80, normal.m10()).putFloat(offset+84, normal.m11()).putFloat(offset+88, normal.m12()).putFloat(offset+92, 0f);
        buffer.putFloat(offset+96, normal.m20()).putFloat(offset+100, normal.m21()).putFloat(offset+104, normal.m22()).putFloat(offset+108, 0f);
        buffer.putFloat(offset+112, red).putFloat(offset+116, green).putFloat(offset+120, blue).putFloat(offset+124, alpha);
        // Light and overlay are each split into low and high 16-bit halves stored as floats; for
        // example, a light of 0x00F000F0 gives 240 and 240.
        buffer.putFloat(offset+128, light & 0xFFFF).putFloat(offset+132, (light >>> 16) & 0xFFFF);
        buffer.putFloat(offset+136, overlay & 0xFFFF).putFloat(offset+140, (overlay >>> 16) & 0xFFFF);
        // Offset 144 always holds 1, and offset 148 holds 0 when the pose reports trusted normals
        // and 1 otherwise. The last eight bytes are zeros that pad the record to STRIDE.
        buffer.putFloat(offset+144, 1f);
        buffer.putFloat(offset+148, ((PoseNormalAccess) (Object) pose).taczt$trustedNormals() ? 0f : 1f);
        buffer.putFloat(offset+152, 0).putFloat(offset+156, 0);
    }
}
