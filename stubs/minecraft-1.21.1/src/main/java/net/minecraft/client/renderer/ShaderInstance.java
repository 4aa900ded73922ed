// Stand-in for Minecraft 1.21.1's ShaderInstance (Mojang names) with NeoForge's (ResourceProvider, ResourceLocation,
// VertexFormat) constructor, written from the mod's callers. It reads a core shader's JSON definition
// (shaders/core/<path>.json: vertex and fragment program names, samplers, uniforms) and, with a GL context, compiles
// and links its programs (shaders/core/<name>.vsh/.fsh) with the vertex format's attribute names bound in order.
// apply() uses the program, binds each sampler's texture to its unit and uploads the uniforms. Without a window there
// is no GL: the shader keeps program id 0 and apply()/clear() do nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public class ShaderInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private int programId;
    /**
     * Unlike vanilla, where these fields are null when the shader's JSON declares no such uniform,
     * each is created here up front and is never null, so safeGetUniform never returns the dummy
     * for these seven names.
     */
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
        load(provider, location);
    }

    /** A built-in core shader (GameRenderer's): the game's plain entity program, compiled when there is a window. */
    ShaderInstance(String name, VertexFormat format) {
        this.name = name;
        this.vertexFormat = format;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getWindow() != null) {
            try {
                // The name passed in is not used for loading: every built-in shader gets the
                // minecraft:entity programs, where vanilla's GameRenderer loads each core shader
                // from its own JSON.
                load(mc.getResourceManager(), ResourceLocation.withDefaultNamespace("entity"));
            } catch (IOException e) {
                throw new IllegalStateException("Could not load the entity shader", e);
            }
        }
    }

    private void load(ResourceProvider provider, ResourceLocation location) throws IOException {
        JsonObject json;
        try (Reader reader = provider.getResourceOrThrow(path(location, ".json")).openAsReader()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement sampler : json.getAsJsonArray("samplers")) samplerNames.add(sampler.getAsJsonObject().get("name").getAsString());
        // Only each uniform's name is read; vanilla also reads its type, count and default values
        // from the JSON, which this stub ignores.
        for (JsonElement uniform : json.getAsJsonArray("uniforms")) uniforms.computeIfAbsent(uniform.getAsJsonObject().get("name").getAsString(), Uniform::new);
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return;
        int vertex = compile(provider, json.get("vertex").getAsString(), ".vsh", GL20.GL_VERTEX_SHADER);
        int fragment = compile(provider, json.get("fragment").getAsString(), ".fsh", GL20.GL_FRAGMENT_SHADER);
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        List<String> attributes = vertexFormat.getElementAttributeNames();
        for (int i = 0; i < attributes.size(); i++) GL20.glBindAttribLocation(program, i, attributes.get(i));
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IOException("Could not link " + location + ": " + log);
        }
        programId = program;
        uniforms.values().forEach(uniform -> uniform.setLocation(GL20.glGetUniformLocation(program, uniform.getName())));
    }

    private static int compile(ResourceProvider provider, String program, String extension, int type) throws IOException {
        ResourceLocation location = path(ResourceLocation.parse(program), extension);
        String source;
        try (InputStream in = provider.getResourceOrThrow(location).open()) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IOException("Could not compile " + location + ": " + log);
        }
        return shader;
    }

    private static ResourceLocation path(ResourceLocation location, String extension) {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + extension);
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

    /** Uses the program; sampler i's texture goes to unit i, and the uniforms set so far are uploaded. */
    public void apply() {
        if (programId == 0) return;
        GlStateManager._glUseProgram(programId);
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            String sampler = samplerNames.get(unit);
            int location = GL20.glGetUniformLocation(programId, sampler);
            if (location < 0) continue;
            GL20.glUniform1i(location, unit);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            // Only an Integer id is bound; vanilla also accepts a texture object or a render
            // target, which here bind texture 0.
            GlStateManager._bindTexture(samplers.get(sampler) instanceof Integer id ? id : 0);
        }
        GlStateManager._activeTexture(active);
        uniforms.values().forEach(Uniform::upload);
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
        if (programId != 0) GL20.glDeleteProgram(programId);
        programId = 0;
    }
}
