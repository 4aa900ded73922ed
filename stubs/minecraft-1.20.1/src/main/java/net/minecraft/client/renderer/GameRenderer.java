// Stand-in for Minecraft 1.20.1's GameRenderer (SRG member names), written from the mod's callers: the core
// rendertype shaders by name, loaded from the resource manager on first use once the window has a GL context (none
// without a window).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class GameRenderer {
    private static final Map<String, ShaderInstance> SHADERS = new ConcurrentHashMap<>();

    /** The shader named e.g. "rendertype_entity_cutout" (null without a window). */
    public static ShaderInstance getShader(String name) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91268_().handle == 0L) return null;
        return SHADERS.computeIfAbsent(name, key -> {
            try {
                return new ShaderInstance(mc.m_91098_(), new ResourceLocation("minecraft", key), DefaultVertexFormat.f_85812_);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** getRendertypeEntityCutoutShader */
    public static ShaderInstance m_172664_() { return getShader("rendertype_entity_cutout"); }
}
