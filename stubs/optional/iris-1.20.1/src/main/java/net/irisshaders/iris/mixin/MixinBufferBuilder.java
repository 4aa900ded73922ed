// Stand-in for Iris's own mixin into Minecraft's BufferBuilder, written from what the mod's GPU renderer expects of a
// batch under a shader pack (GpuParityProbe compares its transform feedback with it): while a pack is in use, an
// entity batch (NEW_ENTITY) is written in IrisVertexFormats.ENTITY. After each vertex's normal come the ids of the
// entity, block entity and item being drawn (CapturedRenderingState); once a quad's four vertices are written, each
// gets the quad's mean texture coordinate and its tangent (along u from the first three corners, normalised, with
// the handedness of normal, tangent and bitangent as the fourth byte; (1, 0, 0, 1) where the quad has no texture area).
package net.irisshaders.iris.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferVertexConsumer;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.IrisVertexFormats;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BufferBuilder.class, remap = false)
public abstract class MixinBufferBuilder {
    /** Index of iris_Entity in IrisVertexFormats.ENTITY, the element after Minecraft's normal and padding. */
    private static final int IRIS_ENTITY = 7;
    private static final int STRIDE = 56;

    @Shadow private ByteBuffer f_85648_;
    @Shadow private int f_85652_;
    @Shadow private int f_85654_;
    @Shadow private int f_85656_;
    @Shadow private VertexFormat f_85658_;
    @Shadow private VertexFormatElement currentElement;

    @ModifyVariable(method = "m_166779_", at = @At("HEAD"), argsOnly = true)
    private VertexFormat iris$extend(VertexFormat format) {
        return format == DefaultVertexFormat.f_85812_ && IrisApi.getInstance().isShaderPackInUse() ? IrisVertexFormats.ENTITY : format;
    }

    @Inject(method = "m_5752_", at = @At("HEAD"))
    private void iris$writeIds(CallbackInfo ci) {
        if (f_85658_ != IrisVertexFormats.ENTITY || f_85656_ != IRIS_ENTITY) {
            return;
        }
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        f_85648_.putShort(f_85652_, (short) state.getCurrentRenderedEntity());
        f_85648_.putShort(f_85652_ + 2, (short) state.getCurrentRenderedBlockEntity());
        f_85648_.putShort(f_85652_ + 4, (short) state.getCurrentRenderedItem());
        for (int i = 6; i < 20; i++) {
            f_85648_.put(f_85652_ + i, (byte) 0);
        }
        f_85652_ += 20;
        f_85656_ = 0;
        currentElement = f_85658_.m_86023_().get(0);
    }

    @Inject(method = "m_5752_", at = @At("RETURN"))
    private void iris$completeQuad(CallbackInfo ci) {
        if (f_85658_ != IrisVertexFormats.ENTITY || f_85654_ % 4 != 0) {
            return;
        }
        ByteBuffer b = f_85648_;
        int quad = f_85652_ - 4 * STRIDE;
        float midU = (b.getFloat(quad + 16) + b.getFloat(quad + STRIDE + 16) + b.getFloat(quad + 2 * STRIDE + 16) + b.getFloat(quad + 3 * STRIDE + 16)) * 0.25F;
        float midV = (b.getFloat(quad + 20) + b.getFloat(quad + STRIDE + 20) + b.getFloat(quad + 2 * STRIDE + 20) + b.getFloat(quad + 3 * STRIDE + 20)) * 0.25F;
        int second = quad + STRIDE, third = quad + 2 * STRIDE;
        float e1x = b.getFloat(second) - b.getFloat(quad), e1y = b.getFloat(second + 4) - b.getFloat(quad + 4), e1z = b.getFloat(second + 8) - b.getFloat(quad + 8);
        float e2x = b.getFloat(third) - b.getFloat(quad), e2y = b.getFloat(third + 4) - b.getFloat(quad + 4), e2z = b.getFloat(third + 8) - b.getFloat(quad + 8);
        float d1u = b.getFloat(second + 16) - b.getFloat(quad + 16), d1v = b.getFloat(second + 20) - b.getFloat(quad + 20);
        float d2u = b.getFloat(third + 16) - b.getFloat(quad + 16), d2v = b.getFloat(third + 20) - b.getFloat(quad + 20);
        float det = d1u * d2v - d2u * d1v;
        float tx = e1x * d2v - e2x * d1v, ty = e1y * d2v - e2y * d1v, tz = e1z * d2v - e2z * d1v;
        float bx = e2x * d1u - e1x * d2u, by = e2y * d1u - e1y * d2u, bz = e2z * d1u - e1z * d2u;
        float handed = 1.0F;
        if (det == 0.0F || tx * tx + ty * ty + tz * tz == 0.0F) {
            tx = 1.0F;
            ty = tz = 0.0F;
        } else {
            tx /= det;
            ty /= det;
            tz /= det;
            float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            tx /= length;
            ty /= length;
            tz /= length;
            float nx = b.get(quad + 32) / 127.0F, ny = b.get(quad + 33) / 127.0F, nz = b.get(quad + 34) / 127.0F;
            float cx = ny * tz - nz * ty, cy = nz * tx - nx * tz, cz = nx * ty - ny * tx;
            handed = (cx * bx + cy * by + cz * bz) / det < 0.0F ? -1.0F : 1.0F;
        }
        for (int vertex = quad; vertex < f_85652_; vertex += STRIDE) {
            b.putFloat(vertex + 42, midU);
            b.putFloat(vertex + 46, midV);
            b.put(vertex + 50, BufferVertexConsumer.m_85774_(tx));
            b.put(vertex + 51, BufferVertexConsumer.m_85774_(ty));
            b.put(vertex + 52, BufferVertexConsumer.m_85774_(tz));
            b.put(vertex + 53, BufferVertexConsumer.m_85774_(handed));
        }
    }
}
