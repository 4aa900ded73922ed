// Stand-in for Minecraft 1.21.1's RenderType (Mojang names), written from the mod's callers: a named draw state
// (vertex format, mode, texture, shader). The entity factories are memoised per texture like vanilla's (so types
// compare by identity); energySwirl makes a new type on every call. toString is "RenderType[<name>:<state>]".
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

public class RenderType {
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_CULL = new HashMap<>();
    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final String shaderName;
    private final String state;
    private static int placeholder;
    private static int overlay;
    private static int lightmap;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, String shaderName, String state) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.shaderName = shaderName;
        this.state = state;
    }

    private static RenderType entity(Map<ResourceLocation, RenderType> cache, String name, ResourceLocation texture) {
        synchronized (cache) {
            return cache.computeIfAbsent(texture, t -> new RenderType(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                    1536, "rendertype_" + name, "texture=" + t));
        }
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return entity(ENTITY_CUTOUT, "entity_cutout", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity(ENTITY_TRANSLUCENT, "entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return entity(ENTITY_TRANSLUCENT_CULL, "entity_translucent_cull", texture);
    }

    public static RenderType energySwirl(ResourceLocation texture, float uOffset, float vOffset) {
        return new RenderType("energy_swirl", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
                "rendertype_energy_swirl", "texture=" + texture + ", offset=" + uOffset + "," + vOffset);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    /** Selects this type's shader and, with GL, its textures (units 0 to 2) and depth testing. Blending is not modelled. */
    public void setupRenderState() {
        RenderSystem.setShader(() -> GameRenderer.shader(shaderName));
        if (RenderSystem.getShader().getId() == 0) return;
        if (placeholder == 0) {
            placeholder = texture((u, v) -> 0xFFFFFFFF);
            // Overlay: hurt red in rows 0-7, none (opaque white, which keeps the colour) below.
            overlay = texture((u, v) -> v < 8 ? 0xB20000FF : 0xFFFFFFFF);
            // Lightmap: brightness by the brighter of block (u) and sky (v) light, 0 to 15.
            lightmap = texture((u, v) -> 0xFF000000 | Math.max(u, v) * 17 * 0x010101);
        }
        RenderSystem.setShaderTexture(0, placeholder);
        RenderSystem.setShaderTexture(1, overlay);
        RenderSystem.setShaderTexture(2, lightmap);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
    }

    public void clearRenderState() {
        if (RenderSystem.getShader() != null && RenderSystem.getShader().getId() != 0) GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    /** A 16x16 texture, texel (u, v) in ABGR (bytes r, g, b, a in memory). */
    private static int texture(java.util.function.IntBinaryOperator texel) {
        int[] pixels = new int[256];
        for (int i = 0; i < 256; i++) pixels[i] = texel.applyAsInt(i % 16, i / 16);
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }

    public void draw(MeshData mesh) {
        setupRenderState();
        try {
            BufferUploader.drawWithShader(mesh);
        } finally {
            clearRenderState();
        }
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + state + "]";
    }
}
