/*
 * Times the client attachment index lookup by wrapping the static getClientAttachmentIndex with
 * enter and leave on the client work profiler, under ATTACHMENT_RESOLUTION.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.api.TimelessAPI;

import org.galderen.taczt.platform.forge.client.ClientWorkProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TimelessAPI.class, remap = false)
public abstract class AttachmentLookupProfileMixin {
    /**
     * The handlers are static because the target method is static. The wildcard return type lets
     * them match whatever getClientAttachmentIndex returns.
     */
    @Inject(method = "getClientAttachmentIndex", at = @At("HEAD"))
    private static void taczt$begin(final CallbackInfoReturnable<?> ci) {
        ClientWorkProfiler.enter(ClientWorkProfiler.Stage.ATTACHMENT_RESOLUTION);
    }

    @Inject(method = "getClientAttachmentIndex", at = @At("RETURN"))
    private static void taczt$end(final CallbackInfoReturnable<?> ci) {
        ClientWorkProfiler.leave(ClientWorkProfiler.Stage.ATTACHMENT_RESOLUTION);
    }
}
