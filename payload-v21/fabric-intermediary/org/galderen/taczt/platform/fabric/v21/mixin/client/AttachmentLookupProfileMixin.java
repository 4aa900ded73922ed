/*
 * Wraps TimelessAPI.getClientAttachmentIndex in ClientWorkProfiler enter and leave calls for the
 * ATTACHMENT_RESOLUTION stage, timing each client attachment index lookup.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.api.TimelessAPI;

import org.galderen.taczt.platform.fabric.v21.client.ClientWorkProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Times the client attachment-index accessor. */
@Mixin(value = TimelessAPI.class, remap = false)
public abstract class AttachmentLookupProfileMixin
{
    /**
     * The handlers are static because the target method is static, and CallbackInfoReturnable<?>
     * accepts its return type without naming it.
     */
    @Inject(method = "getClientAttachmentIndex", at = @At("HEAD"))
    private static void taczt$begin(CallbackInfoReturnable<?> ci)
    {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.ATTACHMENT_RESOLUTION);
    }

    @Inject(method = "getClientAttachmentIndex", at = @At("RETURN"))
    private static void taczt$end(CallbackInfoReturnable<?> ci)
    {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.ATTACHMENT_RESOLUTION);
    }
}
