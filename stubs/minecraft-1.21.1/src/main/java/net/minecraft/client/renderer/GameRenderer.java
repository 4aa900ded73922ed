// Stand-in for Minecraft 1.21.1's GameRenderer (Mojang names), written from the mod's callers: owns the core
// entity shaders (stand-in ShaderInstances, no GL programs) and renders a frame. World rendering is not part of the
// stand-in: render() draws nothing; a launcher subclass overrides it to draw its scene.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.HashMap;
import java.util.Map;

public class GameRenderer implements AutoCloseable {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return shader("rendertype_entity_cutout");
    }

    static synchronized ShaderInstance shader(String name) {
        return SHADERS.computeIfAbsent(name, n -> new ShaderInstance(n, DefaultVertexFormat.NEW_ENTITY));
    }

    /** Renders one frame between Minecraft.runTick's queued work and the buffer swap. */
    public void render(boolean renderLevel) {
    }

    @Override
    public void close() {
        synchronized (GameRenderer.class) {
            SHADERS.values().forEach(ShaderInstance::close);
            SHADERS.clear();
        }
    }
}
