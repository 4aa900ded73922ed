/*
 * Wraps the gun_direct shader program, loaded through the client resource manager with the same
 * vertex format the parity reference uses. apply copies samplers 0 to 2 and the color, fog, fog
 * shape and light state from RenderSystem into the program, and takes view and projection from the
 * caller. PaletteBase is the byte offset divided by 16, so 320 becomes 20, and an offset that is
 * not a multiple of 16 is truncated.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class DirectGunShader implements AutoCloseable {
    private final ShaderInstance shader;

    /**
     * Construction can throw IOException from loading the shader, so callers must handle that
     * failure.
     */
    DirectGunShader() throws IOException {
        shader = new ShaderInstance(Minecraft.m_91087_().m_91098_(),
                new ResourceLocation("taczaccelerated", "gun_direct"), DefaultVertexFormat.f_85812_);
    }

    void apply(int offset, Matrix4f view, Matrix4f projection) {
        for (int index = 0; index < 3; index++) {
            shader.m_173350_("Sampler" + index, RenderSystem.getShaderTexture(index));
        }
        shader.f_173308_.m_5679_(view);
        shader.f_173309_.m_5679_(projection);
        shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        // Palette base is given in vec4 units (16 bytes each)
        shader.m_173356_("PaletteBase").m_142617_(offset / 16);
        RenderSystem.setupShaderLights(shader);
        shader.m_173363_();
    }

    void clear() {
        shader.m_173362_();
    }

    @Override
    public void close() {
        shader.close();
    }
}
