package org.galderen.taczt.platform.forge.mixin.client;

import org.galderen.taczt.platform.forge.client.gpu.IrisDirectSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the vertex source of each shader-pack program Iris builds through IrisDirectSource, so the
 * gun can be drawn straight from its palette with the pack's own program.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator", remap = false)
public abstract class IrisShaderSourceMixin {
    /**
     * The second String argument is the vertex source (name, vertex, fragment).
     */
    @ModifyVariable(method = "create(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;)Lnet/irisshaders/iris/pipeline/programs/ExtendedShader;", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private static String taczt$patchVertexSource(final String vertex) {
        return IrisDirectSource.patch(vertex);
    }
}
