// Stand-in for Iris (1.21.1)'s own mixin into Minecraft's GameRenderer: while a pack is in use, the entity render types
// draw with the pack's entity program.
package net.irisshaders.iris.mixin;

import net.irisshaders.iris.Iris;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameRenderer.class, remap = false)
public abstract class MixinGameRenderer {
    @Inject(method = "shader", at = @At("HEAD"), cancellable = true)
    private static void iris$packShader(String name, CallbackInfoReturnable<ShaderInstance> cir) {
        if (name.startsWith("rendertype_entity") && Iris.getPipeline() != null) {
            cir.setReturnValue(Iris.getPipeline().getEntityShader());
        }
    }
}
