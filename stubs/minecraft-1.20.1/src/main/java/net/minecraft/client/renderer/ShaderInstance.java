// Stand-in for Minecraft 1.20.1's ShaderInstance (SRG member names; the constructor is Forge's), written from the
// mod's callers: reads the core shader's JSON (shaders/core/<name>.json in the location's namespace) through the
// resource provider, compiles and links the vertex and fragment programs it names (a name without a namespace is
// Minecraft's) with the format's attribute names bound to their element indices, and makes its samplers and uniforms.
// apply binds the program, the declared samplers on units 0.. in order, and uploads the uniforms.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Integer> samplers = new HashMap<>();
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
        JsonObject json;
        try (Reader reader = open(provider, new ResourceLocation(location.m_135827_(), "shaders/core/" + location.m_135815_() + ".json")).m_215508_()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        int vertex = compile(provider, GL20.GL_VERTEX_SHADER, json.get("vertex").getAsString(), ".vsh");
        int fragment = compile(provider, GL20.GL_FRAGMENT_SHADER, json.get("fragment").getAsString(), ".fsh");
        programId = GL20.glCreateProgram();
        GL20.glAttachShader(programId, vertex);
        GL20.glAttachShader(programId, fragment);
        List<String> attributes = format.m_166911_();
        for (int i = 0; i < attributes.size(); i++) GL20.glBindAttribLocation(programId, i, attributes.get(i));
        GL20.glLinkProgram(programId);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(programId);
            close();
            throw new IOException("Could not link shader " + name + ": " + log);
        }
        for (JsonElement sampler : json.getAsJsonArray("samplers")) samplerNames.add(sampler.getAsJsonObject().get("name").getAsString());
        for (JsonElement element : json.getAsJsonArray("uniforms")) {
            JsonObject uniform = element.getAsJsonObject();
            String uniformName = uniform.get("name").getAsString();
            float[] values = new float[uniform.get("count").getAsInt()];
            var given = uniform.getAsJsonArray("values");
            for (int i = 0; i < values.length; i++) values[i] = given.get(Math.min(i, given.size() - 1)).getAsFloat();
            uniforms.put(uniformName, new Uniform(uniform.get("type").getAsString(), values, GL20.glGetUniformLocation(programId, uniformName)));
        }
        f_173308_ = uniforms.get("ModelViewMat");
        f_173309_ = uniforms.get("ProjMat");
        f_200956_ = uniforms.get("IViewRotMat");
        f_173312_ = uniforms.get("ColorModulator");
        f_173315_ = uniforms.get("FogStart");
        f_173316_ = uniforms.get("FogEnd");
        f_173317_ = uniforms.get("FogColor");
        f_202432_ = uniforms.get("FogShape");
    }

    private static Resource open(ResourceProvider provider, ResourceLocation id) throws FileNotFoundException {
        return provider.m_213713_(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    private static int compile(ResourceProvider provider, int type, String program, String extension) throws IOException {
        ResourceLocation id = ResourceLocation.m_135820_(program);
        String source;
        try (BufferedReader reader = open(provider, new ResourceLocation(id.m_135827_(), "shaders/core/" + id.m_135815_() + extension)).m_215508_()) {
            source = reader.lines().collect(Collectors.joining("\n"));
        }
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IOException("Could not compile " + id + extension + ": " + log);
        }
        return shader;
    }

    /** getId */
    public int m_108943_() { return programId; }

    /** getName */
    public String m_173365_() { return name; }

    /** setSampler(name, texture id as Integer) */
    public void m_173350_(String sampler, Object texture) {
        // Only an Integer id is kept. Any other object gives texture 0 here, unlike the game's
        // ShaderInstance, which also takes a texture or render target and binds its id.
        samplers.put(sampler, texture instanceof Integer id ? id : 0);
    }

    /** getUniform (nullable) */
    public Uniform m_173356_(String uniform) { return uniforms.get(uniform); }

    /** apply: binds the program, its samplers (unit i = i-th declared sampler) and uploads the uniforms. */
    public void m_173363_() {
        // The JSON's blend settings are never read or applied in this stub, unlike the game's
        // ShaderInstance, which applies its blend mode each time the shader is applied.
        GL20.glUseProgram(programId);
        for (int unit = 0; unit < samplerNames.size(); unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, samplers.getOrDefault(samplerNames.get(unit), 0));
            GL20.glUniform1i(GL20.glGetUniformLocation(programId, samplerNames.get(unit)), unit);
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        for (Uniform uniform : uniforms.values()) uniform.upload();
    }

    /** clear */
    public void m_173362_() {
        GL20.glUseProgram(0);
    }

    @Override public void close() {
        if (programId > 0) GL20.glDeleteProgram(programId);
        programId = 0;
    }
}
