// Stand-in for Minecraft 1.20.1's GameRenderer (SRG member names), written from the mod's callers: the
// core rendertype shaders by name (none is loaded here).
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameRenderer {
    private static final Map<String, ShaderInstance> SHADERS = new ConcurrentHashMap<>();

    /** The shader named e.g. "rendertype_entity_cutout" (nullable). */
    public static ShaderInstance getShader(String name) { return SHADERS.get(name); }

    /** getRendertypeEntityCutoutShader */
    public static ShaderInstance m_172664_() { return SHADERS.get("rendertype_entity_cutout"); }
}
