/*
 * Draws a mesh with a single indexed call through an Iris ExtendedShader program, supplying vertex
 * source data and bone palette through buffer textures and taczt_ uniforms. draw returns false
 * when the shader is not that class, lacks any of the taczt_ uniforms, the mesh has no Iris VAO,
 * or no texture units are found for the program. Otherwise it sets the standard uniforms and
 * applies the shader. It then binds both buffer textures, uploads the palette range and draws
 * under optional timing and profiling. A finally block restores the texture units, VAO and shader
 * state.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_286;
import net.minecraft.class_5944;

import org.galderen.taczt.platform.fabric.v21.TacztForge;
import org.galderen.taczt.platform.fabric.v21.client.RenderPassProfiler;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

final class IrisDirectDraw {
    /**
     * Weak keys let entries vanish once a shader object is no longer referenced elsewhere.
     */
    private final Map<class_5944, Locations> locations = new WeakHashMap<>();
    /**
     * Holds at most 12 distinct reasons, so each fallback cause is logged once.
     */
    private final Set<String> reportedFallbacks = new HashSet<>();

    boolean draw(final GunGpuBackend.Mesh mesh, final PaletteRing palette, final int paletteOffset,
            final class_5944 shader, final Matrix4f view, final Matrix4f projection,
            final int entityId, final int blockEntityId, final int itemId, final GpuStageTimers timers) {
        // Matching on the class name keeps Iris types out of this class's compile-time
        // dependencies.
        if (shader == null || !shader.getClass().getName().equals("net.irisshaders.iris.pipeline.programs.ExtendedShader")) {
            return fallback("class=" + (shader == null ? "null" : shader.getClass().getName()));
        }
        final Locations uniforms = this.locations.computeIfAbsent(shader, value ->
                new Locations(value.method_1270()));
        // glGetUniformLocation yields -1 for a uniform the program does not have, so any negative
        // value means the direct path cannot be used.
        if (uniforms.enabled < 0 || uniforms.source < 0 || uniforms.palette < 0
                || uniforms.base < 0 || uniforms.ids < 0 || mesh.irisVao == 0) {
            return fallback("shader=" + shader.method_35787() + " enabled="
                    + uniforms.enabled + " source=" + uniforms.source + " palette="
                    + uniforms.palette + " base=" + uniforms.base + " ids="
                    + uniforms.ids + " vao=" + mesh.irisVao);
        }
        // Copies the twelve current shader textures, units 0 to 11, into the program's Sampler
        // uniforms.
        for (int unit = 0; unit < 12; ++unit) {
            shader.method_34583("Sampler" + unit, RenderSystem.getShaderTexture(unit));
        }
        // Each standard uniform is set only when the shader declares it, which is what a non-null
        // field means here.
        if (shader.field_29470 != null) shader.field_29470.method_1250(view);
        if (shader.field_29471 != null) shader.field_29471.method_1250(projection);
        if (shader.field_29474 != null) shader.field_29474.method_1253(RenderSystem.getShaderColor());
        if (shader.field_29477 != null) shader.field_29477.method_1251(RenderSystem.getShaderFogStart());
        if (shader.field_29478 != null) shader.field_29478.method_1251(RenderSystem.getShaderFogEnd());
        if (shader.field_29479 != null) shader.field_29479.method_1253(RenderSystem.getShaderFogColor());
        if (shader.field_36373 != null) shader.field_36373.method_35649(RenderSystem.getShaderFogShape().method_40036());
        RenderSystem.setupShaderLights(shader);
        // The active unit and VAO are captured so the finally block can restore them whichever way
        // the draw exits.
        final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int source_texture = 0;
        int palette_texture = 0;
        boolean applied = false;
        boolean bound = false;
        try {
            shader.method_34586();
            // applied marks that method_34586 returned, so the finally block only clears
            // taczt_DirectEnabled and calls method_34585 after it has run.
            applied = true;
            if (uniforms.units == null) uniforms.units = IrisTextureUnits.forProgram(shader.method_1270());
            // Returns false without logging a fallback; the finally block still undoes the shader
            // application.
            if (uniforms.units == null) return false;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.source());
            // Saves each unit's previous buffer texture before rebinding it, for restoration in
            // finally.
            source_texture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, mesh.irisTexture);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.palette());
            palette_texture = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette.texture);
            // Set only after both textures are bound, and it gates their restoration.
            bound = true;
            // 160 bytes per palette bone. For example, 3 bones upload 480 bytes starting at
            // paletteOffset.
            palette.upload(paletteOffset, mesh.data.paletteBones * 160);
            GL20.glUniform1i(uniforms.source, uniforms.units.source());
            GL20.glUniform1i(uniforms.palette, uniforms.units.palette());
            // The base is counted in 16-byte units. For example, a paletteOffset of 320 gives a
            // base of 20.
            GL20.glUniform1i(uniforms.base, paletteOffset / 16);
            // Each id is truncated to 16 bits before it is sent.
            GL20.glUniform3i(uniforms.ids, (short) entityId, (short) blockEntityId, (short) itemId);
            GL20.glUniform1i(uniforms.enabled, 1);
            GL30.glBindVertexArray(mesh.irisVao);
            final int query = timers == null ? -1 : timers.begin(GpuStageTimers.Stage.DRAW);
            final int zone = RenderPassProfiler.ENABLED
                    ? RenderPassProfiler.begin("tacz/" + GpuGunRenderer.drawLabel() + "/direct/"
                    + shader.method_35787()) : -1;
            try {
                // Six indices per four vertices, the layout IndexedGunGeometry produces. For
                // example, 8 vertices draw 12 indices, starting at offset 0 of the bound element
                // buffer.
                GL11.glDrawElements(GL11.GL_TRIANGLES, mesh.data.vertexCount / 4 * 6,
                        GL11.GL_UNSIGNED_INT, 0L);
            } finally {
                if (timers != null) timers.end(query);
                RenderPassProfiler.end(zone);
            }
            return true;
        } finally {
            // Leaves the program with the direct path switched off for any later draw that uses
            // it.
            if (applied) GL20.glUniform1i(uniforms.enabled, 0);
            if (bound) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.source());
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, source_texture);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + uniforms.units.palette());
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, palette_texture);
            }
            GL13.glActiveTexture(active);
            GL30.glBindVertexArray(vao);
            if (applied) shader.method_34585();
            class_286.method_43436();
        }
    }

    private static final class Locations {
        final int enabled;
        final int source;
        final int palette;
        final int base;
        final int ids;
        /**
         * Resolved lazily on the first successful apply and then reused. It stays null while
         * IrisTextureUnits returns null.
         */
        IrisTextureUnits.Pair units;

        Locations(final int program) {
            enabled = GL20.glGetUniformLocation(program, "taczt_DirectEnabled");
            source = GL20.glGetUniformLocation(program, "taczt_Source");
            palette = GL20.glGetUniformLocation(program, "taczt_Palette");
            base = GL20.glGetUniformLocation(program, "taczt_PaletteBase");
            ids = GL20.glGetUniformLocation(program, "taczt_Ids");
        }
    }

    /**
     * Always returns false. It logs only when the taczt.iris.diagnostics system property is true,
     * fewer than 12 reasons have been reported, and the reason is new.
     */
    private boolean fallback(final String reason) {
        if (Boolean.getBoolean("taczt.iris.diagnostics") && this.reportedFallbacks.size() < 12
                && this.reportedFallbacks.add(reason)) {
            TacztForge.logBenchmark("IRIS_DIRECT_FALLBACK " + reason);
        }
        return false;
    }
}
