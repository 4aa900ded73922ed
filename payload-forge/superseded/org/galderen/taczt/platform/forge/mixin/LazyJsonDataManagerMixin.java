/*
 * Routes LazyJsonDataManager resource loading through CompressedResourceCache. prepare begins a
 * new generation tagged with this manager, and each readResourceElement call is bracketed by
 * beginRead with its location and by endRead. The Resource.openAsReader call inside openReader is
 * replaced by CompressedResourceCache.openReader. Any openReader that runs during
 * readResourceElement thus falls between beginRead for that location and endRead.
 */
package org.galderen.taczt.platform.forge.mixin;

import com.tacz.guns.resource.manager.LazyJsonDataManager;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.galderen.taczt.core.cache.CompressedResourceCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LazyJsonDataManager.class, remap = false)
public abstract class LazyJsonDataManagerMixin {
    /**
     * Runs before prepare does any work, so the generation begins before any read in that pass.
     */
    @Inject(method = "prepare", at = @At("HEAD"), require = 1)
    private void taczt$beginResourceGeneration(ResourceManager resourceManager, ProfilerFiller profiler,
                                               CallbackInfoReturnable<?> cir) {
        CompressedResourceCache.beginGeneration(this);
    }

    @Inject(method = "readResourceElement", at = @At("HEAD"), require = 1)
    private void taczt$beginResourceRead(ResourceManager resourceManager, ResourceLocation location,
                                         CallbackInfoReturnable<?> cir) {
        CompressedResourceCache.beginRead(this, location);
    }

    /**
     * RETURN injection fires only on normal return, so a readResourceElement that throws leaves
     * endRead uncalled for that location.
     */
    @Inject(method = "readResourceElement", at = @At("RETURN"), require = 1)
    private void taczt$endResourceRead(ResourceManager resourceManager, ResourceLocation location,
                                       CallbackInfoReturnable<?> cir) {
        CompressedResourceCache.endRead();
    }

    @Redirect(
            method = "openReader",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/resources/Resource;openAsReader()Ljava/io/BufferedReader;",
                    remap = true
            ),
            require = 1,
            remap = true
    )
    private BufferedReader taczt$openCachedReader(Resource resource) throws IOException {
        // An IOException thrown by the cache propagates to openReader's caller, just as one from
        // openAsReader would.
        return CompressedResourceCache.openReader(resource);
    }
}
