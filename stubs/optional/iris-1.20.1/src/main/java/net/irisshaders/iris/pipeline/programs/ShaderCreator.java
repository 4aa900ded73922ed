// Stand-in for Oculus (Iris for Forge 1.20.1)'s ShaderCreator, written from the mod's shader-source mixin (IrisShaderSourceMixin patches
// the vertex source create is given) and its plugin's class-file check: makes a pack program in Minecraft's ShaderInstance
// shape from its vertex and fragment sources, served to ShaderInstance with a core-shader JSON naming the samplers and
// uniforms Minecraft sets.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class ShaderCreator {
    private static final String JSON = """
        {"vertex": "iris:%1$s", "fragment": "iris:%1$s",
         "samplers": [{"name": "Sampler0"}, {"name": "Sampler1"}, {"name": "Sampler2"}],
         "uniforms": [
          {"name": "ModelViewMat", "type": "matrix4x4", "count": 16, "values": [1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1]},
          {"name": "ProjMat", "type": "matrix4x4", "count": 16, "values": [1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1]},
          {"name": "IViewRotMat", "type": "matrix3x3", "count": 9, "values": [1, 0, 0, 0, 1, 0, 0, 0, 1]},
          {"name": "ColorModulator", "type": "float", "count": 4, "values": [1, 1, 1, 1]},
          {"name": "Light0_Direction", "type": "float", "count": 3, "values": [0, 0, 0]},
          {"name": "Light1_Direction", "type": "float", "count": 3, "values": [0, 0, 0]},
          {"name": "FogStart", "type": "float", "count": 1, "values": [0]},
          {"name": "FogEnd", "type": "float", "count": 1, "values": [1]},
          {"name": "FogColor", "type": "float", "count": 4, "values": [0, 0, 0, 0]},
          {"name": "FogShape", "type": "int", "count": 1, "values": [0]}]}
        """;

    private ShaderCreator() {
    }

    /** The pack program {@code name} for vertices of the format, from its two sources. */
    public static ExtendedShader create(String name, String vertex, String fragment, VertexFormat format) throws IOException {
        return new ExtendedShader(id -> {
            String path = id.m_135815_();
            String text = path.endsWith(".json") ? JSON.formatted(name) : path.endsWith(".vsh") ? vertex : path.endsWith(".fsh") ? fragment : null;
            return text == null ? Optional.empty()
                    : Optional.of(new Resource("iris", () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        }, new ResourceLocation("iris", name), format);
    }
}
