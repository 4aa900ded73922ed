package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.ShaderInstance;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.RenderPassProfiler;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/**
 * Draws a gun mesh straight through an Iris ExtendedShader program. The shader must be that exact
 * class, expose all five taczt_ uniforms, and the mesh must have a non-zero Iris VAO; otherwise
 * the method returns false through fallback. On the direct path it copies the current RenderSystem
 * samplers, matrices, colour, fog and lights into the shader and applies it. It then binds the
 * mesh's source buffer texture and the palette ring texture to units from IrisTextureUnits,
 * uploads the palette range, sets the uniforms and issues one indexed draw, timed when timers are
 * given. A finally block undoes each binding change that was made.
 */
final class IrisDirectDraw {
    /**
     * Uniform locations are cached per shader instance, and the WeakHashMap drops an entry once
     * its shader is no longer strongly reachable.
     */
    private final Map<ShaderInstance, Locations> locations = new WeakHashMap<>();
    /**
     * Holds the distinct fallback reasons already logged, capped at 12.
     */
    private final Set<String> reportedFallbacks = new HashSet<>();

    boolean draw(GunGpuBackend.Mesh mesh, PaletteRing palette, int offset, ShaderInstance shader,
                 Matrix4f view, Matrix4f projection, int entity, int blockEntity, int item,
                 GpuStageTimers timers) {
        // Matches the exact class name, so subclasses fall back too.
        if (shader == null
                || !shader.getClass().getName().equals("net.irisshaders.iris.pipeline.programs.ExtendedShader"))
            return fallback("class=" + (shader == null ? "null" : shader.getClass().getName()));
        // Locations are looked up once per shader, and later calls reuse the cached values even
        // when they are -1.
        Locations uniforms = locations.computeIfAbsent(shader, value -> new Locations(value.m_108943_()));
        // glGetUniformLocation returns -1 for a missing or inactive uniform, and a VAO name of 0
        // means the mesh has no Iris VAO.
        if (uniforms.enabled < 0 || uniforms.source < 0 || uniforms.palette < 0
                || uniforms.base < 0 || uniforms.ids < 0 || mesh.irisVao == 0) {
            return fallback("shader=" + shader.m_173365_() + " enabled=" + uniforms.enabled
                    + " source=" + uniforms.source + " palette=" + uniforms.palette
                    + " base=" + uniforms.base + " ids=" + uniforms.ids + " vao=" + mesh.irisVao);
        }

        // Copies the RenderSystem shader textures in slots 0 to 11 into Sampler0 to Sampler11.
        for (int i = 0; i < 12; ++i)
            shader.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
        // Each optional uniform is set only when the shader has it, that is, when the field is
        // non-null.
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(view);
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
        if (shader.f_200956_ != null) shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (shader.f_202432_ != null) shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        RenderSystem.setupShaderLights(shader);

        // The active texture unit and the VAO are saved before any change, so the finally block
        // can restore them.
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldSource = 0;
        int oldPalette = 0;
        // These flags let the finally block undo only the steps that actually ran.
        boolean applied = false;
        boolean bound = false;
        try {
            shader.m_173363_();
            applied = true;
            // Texture units are resolved after the shader is applied and then cached. A null
            // result returns false without logging a fallback and is tried again on the next call.
            if (uniforms.units == null)
                uniforms.units = IrisTextureUnits.forProgram(shader.m_108943_());
            if (uniforms.units == null)
                return false;

            GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.source());
            // Each unit's previous buffer-texture binding is saved just before it is rebound.
            oldSource = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, mesh.irisTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.palette());
            oldPalette = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            bound = true;
            // Uploads paletteBones*BonePalette.STRIDE values for this mesh starting at offset.
            palette.upload(offset, mesh.data.paletteBones * BonePalette.STRIDE);
            GL20.glUniform1i(uniforms.source, uniforms.units.source());
            GL20.glUniform1i(uniforms.palette, uniforms.units.palette());
            // The base is offset divided by 16, so offset 320 gives base 20.
            GL20.glUniform1i(uniforms.base, offset / 16);
            // The short casts keep only the low 16 bits, so 70000 becomes 4464.
            GL20.glUniform3i(uniforms.ids, (short) entity, (short) blockEntity, (short) item);
            // The flag is 1 only during this draw, and the finally block sets it back to 0.
            GL20.glUniform1i(uniforms.enabled, 1);
            GL30.glBindVertexArray(mesh.irisVao);
            // query is -1 when timers is null or its ring is full, and end ignores -1.
            int query = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
            int pass = RenderPassProfiler.ENABLED ? RenderPassProfiler.begin(
                    "tacz/" + GpuGunRenderer.drawLabel() + "/direct/" + shader.m_173365_()) : -1;
            try {
                // Uses two triangles per quad, so 400 vertices give 600 indices, read from offset
                // 0 of the element buffer bound with the VAO.
                GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.data.vertexCount / 4 * 6, GL11.GL_UNSIGNED_INT, 0L);
            } finally {
                // The timer and profiler pass are closed in a finally, so a draw that throws still
                // ends them.
                if (timers != null)
                    timers.end(query);
                RenderPassProfiler.end(pass);
            }
            return true;
        } finally {
            if (applied) GL20.glUniform1i(uniforms.enabled, 0);
            if (bound) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.source());
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldSource);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.palette());
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldPalette);
            }
            // The active unit is restored after both texture units, because restoring them changes
            // which unit is active.
            GL13.glActiveTexture(active);
            GL30.glBindVertexArray(vao);
            // Runs on every exit from the try block, including the early return when no texture
            // units were found.
            if (applied) shader.m_173362_();
            BufferUploader.m_231208_();
        }
    }

    /**
     * Holds one program's taczt_ uniform locations, -1 where absent, and its texture units, which
     * are filled lazily.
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

    private boolean fallback(String reason) {
        // Logs only when the system property taczt.iris.diagnostics is true, and only for up to 12
        // distinct reasons; false is returned either way.
        if (Boolean.getBoolean("taczt.iris.diagnostics") && reportedFallbacks.size() < 12
                && reportedFallbacks.add(reason))
            TacztForge.logBenchmark("IRIS_DIRECT_FALLBACK " + reason);
        return false;
    }
}
