/*
 * Draws a gun mesh straight through an Iris extended shader program instead of the vanilla path.
 * It returns false whenever it can't, so the caller can take another route. draw checks the shader
 * class and the per-program uniform locations cached in Locations, copies the usual vanilla
 * uniforms and samplers, and applies the shader. It then binds the mesh's source buffer texture
 * and the palette buffer texture on the units the program reports, uploads the palette slice and
 * issues one indexed draw. Every binding it changes is saved first and put back in a finally
 * block.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.ShaderInstance;

import org.galderen.taczt.platform.v21.TacztForge;
import org.galderen.taczt.platform.v21.client.RenderPassProfiler;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

final class IrisDirectDraw {
    /**
     * Weak keys let a discarded shader instance be collected together with its cached locations.
     */
    private final Map<ShaderInstance, Locations> locations = new WeakHashMap<>();
    /**
     * Distinct fallback reasons already logged; fallback caps this at 12 entries.
     */
    private final Set<String> reportedFallbacks = new HashSet<>();

    boolean draw(GunGpuBackend.Mesh mesh, PaletteRing palette, int offset, ShaderInstance shader,
                 Matrix4f view, Matrix4f projection, int entity, int blockEntity, int item,
                 GpuStageTimers timers) {
        // Comparing the class name as a string avoids a compile-time dependency on Iris. Any other
        // shader class, or null, falls back.
        if (shader == null || !shader.getClass().getName().equals("net.irisshaders.iris.pipeline.programs.ExtendedShader")) {
            return fallback("class=" + ((shader == null) ? "null" : shader.getClass().getName()));
        }
        // Locations are looked up once per shader instance. A negative location means the program
        // lacks the direct-draw inputs, so the mesh must take the other path.
        Locations uniforms = locations.computeIfAbsent(shader, value -> new Locations(value.getId()));
        if (uniforms.enabled < 0 || uniforms.source < 0 || uniforms.palette < 0
                || uniforms.base < 0 || uniforms.ids < 0 || mesh.irisVao == 0) {
            return fallback("shader=" + shader.getName() + " enabled=" + uniforms.enabled
                    + " source=" + uniforms.source + " palette=" + uniforms.palette
                    + " base=" + uniforms.base + " ids=" + uniforms.ids
                    + " vao=" + mesh.irisVao);
        }
        // Copies the current RenderSystem textures for units 0 to 11 into Sampler0 to Sampler11
        // before apply binds them.
        for (int i = 0; i < 12; i++) {
            shader.setSampler("Sampler" + i, RenderSystem.getShaderTexture(i));
        }
        if (shader.MODEL_VIEW_MATRIX != null) shader.MODEL_VIEW_MATRIX.set(view);
        if (shader.PROJECTION_MATRIX != null) shader.PROJECTION_MATRIX.set(projection);
        if (shader.COLOR_MODULATOR != null) shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        if (shader.FOG_START != null) shader.FOG_START.set(RenderSystem.getShaderFogStart());
        if (shader.FOG_END != null) shader.FOG_END.set(RenderSystem.getShaderFogEnd());
        if (shader.FOG_COLOR != null) shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        if (shader.FOG_SHAPE != null) shader.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        RenderSystem.setupShaderLights(shader);
        // The active unit and the VAO are saved before apply, since apply and the bindings below
        // change both and the finally block restores them.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldSource = 0;
        int oldPalette = 0;
        boolean applied = false;
        boolean bound = false;
        try {
            shader.apply();
            applied = true;
            // Texture units are resolved lazily after apply and cached. If none are found, the
            // draw returns false without a logged fallback reason.
            if (uniforms.units == null) {
                uniforms.units = IrisTextureUnits.forProgram(shader.getId());
            }
            if (uniforms.units == null) {
                return false;
            }
            // Each unit's previous buffer-texture binding is read just before rebinding so it can
            // be restored. bound is set only once both units are overwritten.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.source());
            oldSource = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, mesh.irisTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.palette());
            oldPalette = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            bound = true;
            // Uploads paletteBones * BonePalette.STRIDE values starting at offset into the ring's
            // texture.
            palette.upload(offset, mesh.data.paletteBones * BonePalette.STRIDE);
            GL20.glUniform1i(uniforms.source, uniforms.units.source());
            GL20.glUniform1i(uniforms.palette, uniforms.units.palette());
            // The palette base is the offset divided by 16; for example, offset 320 gives base 20.
            GL20.glUniform1i(uniforms.base, offset / 16);
            // Each id is narrowed to 16 bits, so 70000 arrives as 4464.
            GL20.glUniform3i(uniforms.ids, (short) entity, (short) blockEntity, (short) item);
            GL20.glUniform1i(uniforms.enabled, 1);
            GL30.glBindVertexArray(mesh.irisVao);
            // Timing and profiling are optional. When either is off its handle stays -1, yet
            // RenderPassProfiler.end is still called with it.
            int query = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
            int pass = RenderPassProfiler.ENABLED
                    ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel()
                        + "/direct/" + shader.getName())
                    : -1;
            try {
                // Vertices form quads drawn as two triangles each through the VAO's index buffer.
                // For example, 100 vertices make 25 quads and 150 indices.
                GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.data.vertexCount / 4 * 6, GL11.GL_UNSIGNED_INT, 0L);
            } finally {
                if (timers != null) {
                    timers.end(query);
                }
                RenderPassProfiler.end(pass);
            }
            return true;
        } finally {
            // Cleanup undoes only the steps that happened: the direct flag is cleared only after
            // apply succeeded, and textures are restored only when both units were rebound.
            if (applied) {
                GL20.glUniform1i(uniforms.enabled, 0);
            }
            if (bound) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.source());
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldSource);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.palette());
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldPalette);
            }
            GL13.glActiveTexture(active);
            GL30.glBindVertexArray(vao);
            if (applied) {
                shader.clear();
            }
            // Always clears the vanilla uploader's cached buffer state, because the VAO was
            // switched outside it.
            BufferUploader.invalidate();
        }
    }

    /**
     * Holds the direct-draw uniform locations of one program, plus its lazily resolved texture
     * units.
     */
    private static final class Locations {
        final int enabled;
        final int source;
        final int palette;
        final int base;
        final int ids;
        IrisTextureUnits.Pair units;

        Locations(int program) {
            enabled = GL20.glGetUniformLocation(program, "taczt_DirectEnabled");
            source = GL20.glGetUniformLocation(program, "taczt_Source");
            palette = GL20.glGetUniformLocation(program, "taczt_Palette");
            base = GL20.glGetUniformLocation(program, "taczt_PaletteBase");
            ids = GL20.glGetUniformLocation(program, "taczt_Ids");
        }
    }

    /**
     * Logs each distinct reason once, for at most 12 reasons, and only when the
     * taczt.iris.diagnostics system property is true. It always returns false, so callers can
     * return its result directly.
     */
    private boolean fallback(String reason) {
        if (Boolean.getBoolean("taczt.iris.diagnostics")
                && reportedFallbacks.size() < 12 && reportedFallbacks.add(reason)) {
            TacztForge.logBenchmark("IRIS_DIRECT_FALLBACK " + reason);
        }
        return false;
    }
}
