package org.galderen.taczt.platform.v21.mixin.client;

import org.galderen.taczt.platform.v21.client.gpu.IrisDirectSource;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Pseudo target, applied only when Iris is present: each pack program's vertex source passes through
 * IrisDirectSource.patch before Iris builds the program, so IrisDirectDraw can feed the gun's inputs directly.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderCreator", remap = false)
public abstract class IrisShaderSourceMixin {
    /** The second String argument of create is the program's vertex source (after its name). */
    @ModifyVariable(method = "create(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/mojang/blaze3d/vertex/VertexFormat;)Lnet/irisshaders/iris/pipeline/programs/ExtendedShader;", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private static String taczt$patchVertexSource(String vertex) {
        return IrisDirectSource.patch(vertex);
    }
}
