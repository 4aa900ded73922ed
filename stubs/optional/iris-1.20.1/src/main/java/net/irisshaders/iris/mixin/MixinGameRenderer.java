// Stand-in for Iris's own mixin into Minecraft's GameRenderer: while a shader pack's pipeline is up, the entity render
// types draw with the pack's programs instead of Minecraft's core shaders.
package net.irisshaders.iris.mixin;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameRenderer.class, remap = false)
public abstract class MixinGameRenderer {
    @Inject(method = "getShader", at = @At("HEAD"), cancellable = true)
    private static void iris$packProgram(String name, CallbackInfoReturnable<ShaderInstance> cir) {
        IrisRenderingPipeline pipeline = Iris.getPipeline();
        if (pipeline != null) {
            cir.setReturnValue(pipeline.getShader(name));
        }
    }
}
