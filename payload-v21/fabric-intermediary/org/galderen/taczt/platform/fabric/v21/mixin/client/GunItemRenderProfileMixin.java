/*
 * Times TaCZ gun rendering by wrapping GunItemRendererWrapper entry points with GunRenderProfiler
 * calls. Head injections store the value returned by begin() in instance fields, and return
 * injections pass that value to the matching end method, so first-person and item renders are
 * reported separately. Inside the first-person lambda, the animation state machine update and the
 * first-person transform are redirected so each one is timed on its own while still performing the
 * original call.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.event.FirstPersonRenderGunEvent;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;

import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_811;

import org.galderen.taczt.platform.fabric.v21.client.GunRenderProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GunItemRendererWrapper.class, remap = false)
public abstract class GunItemRenderProfileMixin {
    /**
     * One start slot per method per wrapper instance: the value written at HEAD is read back by
     * the RETURN hook of the same call, which holds as long as calls on one instance do not nest.
     */
    @Unique private long taczt$firstPersonStart;
    @Unique private long taczt$itemStart;

    @Inject(method = "renderFirstPerson", at = @At("HEAD"), require = 1)
    private void taczt$beginFirstPerson(
            class_746 player,
            class_1799 stack,
            class_811 transform,
            class_4587 pose,
            class_4597 buffers,
            int light,
            float partialTick,
            CallbackInfo callback
    ) {
        taczt$firstPersonStart = GunRenderProfiler.begin();
    }

    /**
     * RETURN hooks fire at normal returns only; if renderFirstPerson throws, the stored start
     * value is simply left unused.
     */
    @Inject(method = "renderFirstPerson", at = @At("RETURN"), require = 1)
    private void taczt$endFirstPerson(
            class_746 player,
            class_1799 stack,
            class_811 transform,
            class_4587 pose,
            class_4597 buffers,
            int light,
            float partialTick,
            CallbackInfo callback
    ) {
        GunRenderProfiler.endFirstPerson(taczt$firstPersonStart);
    }

    /**
     * remap = true overrides the class-level remap = false so the renderByItem name is mapped
     * through the game mappings.
     */
    @Inject(method = "renderByItem", at = @At("HEAD"), require = 1, remap = true)
    private void taczt$beginItem(
            class_1799 stack,
            class_811 transform,
            class_4587 pose,
            class_4597 buffers,
            int light,
            int overlay,
            CallbackInfo callback
    ) {
        taczt$itemStart = GunRenderProfiler.begin();
    }

    @Inject(method = "renderByItem", at = @At("RETURN"), require = 1, remap = true)
    private void taczt$endItem(
            class_1799 stack,
            class_811 transform,
            class_4587 pose,
            class_4597 buffers,
            int light,
            int overlay,
            CallbackInfo callback
    ) {
        GunRenderProfiler.endItem(taczt$itemStart);
    }

    /**
     * require = 1 makes mixin loading fail if this lambda or its update call cannot be found.
     */
    @Redirect(
            method = "lambda$renderFirstPerson$5",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/api/client/animation/statemachine/LuaAnimationStateMachine;update()V"
            ),
            require = 1
    )
    private void taczt$profileAnimationUpdate(LuaAnimationStateMachine<?> machine) {
        // Timing wraps only machine.update(), so the animation figure excludes the rest of the
        // lambda body.
        long started = GunRenderProfiler.begin();
        machine.update();
        GunRenderProfiler.endAnimation(started);
    }

    /**
     * The redirect calls the same static method with the same arguments, so rendering is unchanged
     * apart from the timing around it.
     */
    @Redirect(
            method = "lambda$renderFirstPerson$5",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/tacz/guns/client/event/FirstPersonRenderGunEvent;applyFirstPersonGunTransform(Lnet/minecraft/class_746;Lnet/minecraft/class_1799;Lnet/minecraft/class_4587;Lcom/tacz/guns/client/model/BedrockGunModel;F)V"
            ),
            require = 1
    )
    private void taczt$profileFirstPersonTransform(
            class_746 player,
            class_1799 stack,
            class_4587 pose,
            BedrockGunModel model,
            float partialTick
    ) {
        long started = GunRenderProfiler.begin();
        FirstPersonRenderGunEvent.applyFirstPersonGunTransform(player, stack, pose, model, partialTick);
        GunRenderProfiler.endTransform(started);
    }
}
