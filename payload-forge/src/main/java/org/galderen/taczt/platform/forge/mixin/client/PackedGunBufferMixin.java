/*
 * Gives BufferBuilder a bulk path that packs a whole compiled cube into its ByteBuffer in one
 * call. taczt$writeCube checks the shadowed flags, format, mode and byte order, then passes a byte
 * size to m_85722_. BedrockCubeCompiler.pack then writes at the int offset f_85652_, and the
 * method itself advances that offset and the vertex counter f_85654_.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.DefaultedVertexConsumer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.galderen.taczt.platform.forge.client.BedrockCubeCompiler;
import org.galderen.taczt.platform.forge.client.PackedGunVertexSink;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(BufferBuilder.class)
public abstract class PackedGunBufferMixin extends DefaultedVertexConsumer implements PackedGunVertexSink {
    @Shadow private ByteBuffer f_85648_;
    @Shadow private int f_85652_;
    @Shadow private int f_85654_;
    @Shadow private int f_85656_;
    @Shadow private VertexFormat f_85658_;
    @Shadow private VertexFormat.Mode f_85657_;
    @Shadow private boolean f_85661_;
    @Shadow private boolean f_85659_;
    @Shadow private boolean f_85660_;
    @Shadow private boolean f_166762_;
    @Shadow protected abstract void m_85722_(int vertexCount);

    // Writes packed vertices straight into the buffer; only the plain 36-byte-per-vertex quad layout is supported.
    @Override public boolean taczt$writeCube(BedrockCubeCompiler.CompiledGeometry geometry, PoseStack.Pose pose,
                                             int packedLight, int packedOverlay,
                                             float red, float green, float blue, float alpha) {
        // Any mismatch returns false before anything is written. Three of the flags must be set,
        // and f_166762_ and the inherited f_85824_ must be clear. f_85656_ must be zero, the
        // format must be DefaultVertexFormat.f_85812_ in QUADS mode with a little-endian buffer,
        // and the geometry must report quads.
        if (!f_85661_ || !f_85659_ || !f_85660_ || f_166762_ || f_85824_ || f_85656_ != 0 ||
                f_85658_ != DefaultVertexFormat.f_85812_ || f_85657_ != VertexFormat.Mode.QUADS ||
                f_85648_.order() != ByteOrder.LITTLE_ENDIAN || !geometry.quads()) return false;
        int vertices = geometry.vertexCount();
        // Passes the cube's byte size plus one spare 36-byte stride; for a 24-vertex cube that is
        // 24 * 36 + 36 = 900.
        m_85722_(vertices * 36 + 36);
        BedrockCubeCompiler.pack(geometry, pose, f_85648_, f_85652_, packedLight, packedOverlay,
                red, green, blue, alpha);
        // pack only receives the offset, so the builder's counters are moved here, both by the
        // same vertex count, to keep the next write right after this cube.
        f_85652_ += vertices * 36;
        f_85654_ += vertices;
        return true;
    }
}
