// Stand-in for Iris (1.21.1)'s ShaderCreator, written from the mod's plugin (its class-file check) and
// IrisShaderSourceMixin: builds a pack program as an ExtendedShader from its vertex and fragment sources, through a
// resource provider that serves the program's core-shader JSON (the game's entity uniforms and samplers) and sources.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public final class ShaderCreator {
    private static final String JSON = """
            {"vertex": "iris:%s", "fragment": "iris:%s",
             "samplers": [{"name": "Sampler0"}, {"name": "Sampler1"}, {"name": "Sampler2"}],
             "uniforms": [{"name": "ModelViewMat"}, {"name": "ProjMat"}, {"name": "ColorModulator"},
                          {"name": "Light0_Direction"}, {"name": "Light1_Direction"}]}""";

    private ShaderCreator() {
    }

    /** The pack program `name`; the vertex source is the pack's, as Iris hands it to the program. */
    public static ExtendedShader create(String name, String vertex, String fragment, VertexFormat format) throws IOException {
        Map<String, String> files = Map.of("shaders/core/" + name + ".json", JSON.formatted(name, name),
                "shaders/core/" + name + ".vsh", vertex, "shaders/core/" + name + ".fsh", fragment);
        return new ExtendedShader(location -> Optional.ofNullable(files.get(location.getPath())).map(text -> new Resource("iris",
                () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))),
                ResourceLocation.fromNamespaceAndPath("iris", name), format);
    }
}
