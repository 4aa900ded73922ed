// Stand-in for Minecraft 1.20.1's ShaderInstance (SRG member names; the constructor is Forge's), written
// from the mod's callers. Minimal: no shader source is read or compiled here, so no program is attached
// and apply/clear do nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final Map<String, Integer> samplers = new LinkedHashMap<>();
    private int programId;
    /** MODEL_VIEW_MATRIX */
    public Uniform f_173308_;
    /** PROJECTION_MATRIX */
    public Uniform f_173309_;
    /** INVERSE_VIEW_ROTATION_MATRIX */
    public Uniform f_200956_;
    /** COLOR_MODULATOR */
    public Uniform f_173312_;
    /** FOG_START */
    public Uniform f_173315_;
    /** FOG_END */
    public Uniform f_173316_;
    /** FOG_COLOR */
    public Uniform f_173317_;
    /** FOG_SHAPE */
    public Uniform f_202432_;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.m_135827_().equals("minecraft") ? location.m_135815_() : location.toString();
    }

    /** getId */
    public int m_108943_() { return programId; }

    /** getName */
    public String m_173365_() { return name; }

    /** setSampler(name, texture id as Integer) */
    public void m_173350_(String sampler, Object texture) {
        samplers.put(sampler, texture instanceof Integer id ? id : 0);
    }

    /** getUniform (nullable) */
    public Uniform m_173356_(String uniform) { return uniforms.get(uniform); }

    /** apply: binds the program, its samplers (unit i = i-th sampler) and uploads the uniforms. */
    public void m_173363_() {
        if (programId <= 0) return;
        GL20.glUseProgram(programId);
        int unit = 0;
        for (Map.Entry<String, Integer> sampler : samplers.entrySet()) {
            int location = GL20.glGetUniformLocation(programId, sampler.getKey());
            if (location < 0) continue;
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, sampler.getValue());
            GL20.glUniform1i(location, unit++);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        for (Uniform uniform : uniforms.values()) uniform.upload();
    }

    /** clear */
    public void m_173362_() {
        if (programId > 0) GL20.glUseProgram(0);
    }

    @Override public void close() {
        if (programId > 0) GL20.glDeleteProgram(programId);
        programId = 0;
    }
}
