// Stand-in for Oculus (Iris for Forge 1.20.1)'s ExtendedShader (a pack's program in Minecraft's ShaderInstance shape), written from the mod's
// IrisDirectUniformMixin (<init>), IrisDirectDraw (exact class name) and its plugin's class-file check.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ExtendedShader extends ShaderInstance {
    public ExtendedShader(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        super(provider, location, format);
    }
}
