// Stand-in for Minecraft 1.21.1's ShaderInstance (Mojang names) with NeoForge's (ResourceProvider, ResourceLocation,
// VertexFormat) constructor, written from the mod's callers. Minimal GL-facing stand-in: it reads the shader's JSON
// definition (shaders/core/<path>.json) to check it exists, and holds uniforms and samplers by name, but compiles
// no GL program (getId() stays 0), so apply()/clear() switch no program. There is no shader-program loader in this stand-in.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    private int programId;
    public final Uniform MODEL_VIEW_MATRIX = uniform("ModelViewMat");
    public final Uniform PROJECTION_MATRIX = uniform("ProjMat");
    public final Uniform COLOR_MODULATOR = uniform("ColorModulator");
    public final Uniform FOG_START = uniform("FogStart");
    public final Uniform FOG_END = uniform("FogEnd");
    public final Uniform FOG_COLOR = uniform("FogColor");
    public final Uniform FOG_SHAPE = uniform("FogShape");

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        ResourceLocation json = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json");
        provider.getResourceOrThrow(json).open().close();
    }

    /** A built-in core shader (GameRenderer's), with no resource behind it. */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
    }

    private Uniform uniform(String uniformName) {
        Uniform uniform = new Uniform(uniformName);
        uniforms.put(uniformName, uniform);
        return uniform;
    }

    public AbstractUniform safeGetUniform(String uniformName) {
        Uniform uniform = uniforms.get(uniformName);
        return uniform == null ? DUMMY_UNIFORM : uniform;
    }

    /** Binds a texture id (Integer) to the named sampler for the next apply(). */
    public void setSampler(String samplerName, Object texture) {
        samplers.put(samplerName, texture);
    }

    public void apply() {
        if (programId != 0) GlStateManager._glUseProgram(programId);
    }

    public void clear() {
        if (programId != 0) GlStateManager._glUseProgram(0);
    }

    public int getId() {
        return programId;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        uniforms.values().forEach(Uniform::close);
    }
}
