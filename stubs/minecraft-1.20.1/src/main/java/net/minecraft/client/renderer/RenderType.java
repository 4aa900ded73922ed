// Stand-in for Minecraft 1.20.1's RenderType (SRG member names), written from the mod's callers: the
// entity render types (one instance per texture and parameters; energy swirl a new one per call), each with its format, mode, core shader
// name and texture. Minimal render state: setup selects the shader, the texture (unit 0), the overlay (unit 1) and the
// lightmap (unit 2), each looked up in textureIds; no blend/depth/cull state is touched.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

public abstract class RenderType extends RenderStateShard {
    /** Texture location -> GL texture id (a launcher's texture manager); 0 when unknown. */
    public static volatile ToIntFunction<ResourceLocation> textureIds = id -> 0;
    private static final ResourceLocation OVERLAY = new ResourceLocation("minecraft", "dynamic/overlay");
    private static final ResourceLocation LIGHTMAP = new ResourceLocation("minecraft", "dynamic/light_map");
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    /** format */
    public VertexFormat m_110508_() { return format; }

    /** mode */
    public VertexFormat.Mode m_173186_() { return mode; }

    /** Whether the type is kept and handed out again (false: made anew on each call, its builder not kept). */
    boolean memoized() { return true; }

    private static String state(String shader, ResourceLocation texture, String extra) {
        return "CompositeState[texture=" + texture + ", shader=" + shader + extra + "]";
    }

    private static RenderType entity(String name, String shader, ResourceLocation texture, String extra) {
        String state = state(shader, texture, extra);
        return CACHE.computeIfAbsent(name + ":" + state, k -> new Composite(name, shader, texture, state, true));
    }

    /** energySwirl(texture, u offset, v offset): a new render type on every call, as the game makes it. */
    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        String shader = "rendertype_energy_swirl";
        return new Composite("energy_swirl", shader, texture, state(shader, texture, ", texturing=offset(" + u + "," + v + ")"), false);
    }

    /** entityCutout */
    public static RenderType m_110452_(ResourceLocation texture) {
        return entity("entity_cutout", "rendertype_entity_cutout", texture, "");
    }

    /** entityTranslucentCull */
    public static RenderType m_110470_(ResourceLocation texture) {
        return entity("entity_translucent_cull", "rendertype_entity_translucent_cull", texture, "");
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return entity("entity_translucent", "rendertype_entity_translucent", texture, "");
    }

    private static final class Composite extends RenderType {
        private final String shader;
        private final ResourceLocation texture;
        private final String state;
        private final boolean memoized;

        Composite(String name, String shader, ResourceLocation texture, String state, boolean memoized) {
            super(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS);
            this.shader = shader;
            this.texture = texture;
            this.state = state;
            this.memoized = memoized;
        }

        @Override boolean memoized() { return memoized; }

        @Override public void m_110185_() {
            RenderSystem.setShader(() -> GameRenderer.getShader(shader));
            RenderSystem.setShaderTexture(0, textureIds.applyAsInt(texture));
            RenderSystem.setShaderTexture(1, textureIds.applyAsInt(OVERLAY));
            RenderSystem.setShaderTexture(2, textureIds.applyAsInt(LIGHTMAP));
        }

        @Override public void m_110188_() { }

        @Override public String toString() { return "RenderType[" + name + ":" + state + "]"; }
    }
}
