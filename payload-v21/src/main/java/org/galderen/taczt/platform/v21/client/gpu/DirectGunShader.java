/*
 * Wraps a shader program loaded from the gun_direct_v21 resource with the entity vertex format.
 * apply binds the program with uniforms copied from the current render state, clear undoes the
 * binding, and close releases the program.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class DirectGunShader implements AutoCloseable {
    private final ShaderInstance shader = new ShaderInstance(Minecraft.getInstance().getResourceManager(),
            ResourceLocation.fromNamespaceAndPath("taczaccelerated", "gun_direct_v21"), DefaultVertexFormat.NEW_ENTITY);

    DirectGunShader() throws IOException {}

    void apply(int base, Matrix4f view, Matrix4f projection) {
        // Samplers 0 to 2 take whatever textures the render system has bound when apply runs, so
        // those textures must be set beforehand.
        for (int i = 0; i < 3; i++) shader.setSampler("Sampler" + i, RenderSystem.getShaderTexture(i));
        shader.MODEL_VIEW_MATRIX.set(view);
        shader.PROJECTION_MATRIX.set(projection);
        shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        shader.FOG_START.set(RenderSystem.getShaderFogStart());
        shader.FOG_END.set(RenderSystem.getShaderFogEnd());
        shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        shader.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        // Byte offset converted to 16-byte units
        shader.safeGetUniform("PaletteBase").set(base / 16);
        RenderSystem.setupShaderLights(shader);
        shader.apply();
    }

    void clear() { shader.clear(); }
    @Override public void close() { shader.close(); }
}
