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

    /** Selects this type's shader. (Blending, depth and texture binding are not modelled by the stand-in.) */
    public void setupRenderState() {
        RenderSystem.setShader(() -> GameRenderer.shader(shaderName));
    }

    /** Nothing to undo: setupRenderState only chose the shader, which later types replace. */
    public void clearRenderState() {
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
