/*
 * Routes LazyJsonDataManager's resource loading through CompressedResourceCache. Each prepare pass
 * starts a new cache generation for this manager instance. Each readResourceElement call is
 * bracketed by beginRead with its path and endRead, so any reader opened by openReader during that
 * call falls between the two. openReader gets its BufferedReader from the cache instead of from
 * the Resource itself.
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

/**
 * remap is off for the class because the target is a mod class; only the vanilla Resource call in
 * the redirect turns remapping back on.
 */
@Mixin(value = LazyJsonDataManager.class, remap = false)
public abstract class LazyJsonDataManagerMixin {
    @Inject(method = "prepare", at = @At("HEAD"), require = 1)
    private void taczt$beginResourceGeneration(
        ResourceManager manager,
        ProfilerFiller profiler,
        CallbackInfoReturnable<?> callback
    ) {
        CompressedResourceCache.beginGeneration(this);
    }

    @Inject(method = "readResourceElement", at = @At("HEAD"), require = 1)
    private void taczt$beginResourceRead(
        ResourceManager manager,
        ResourceLocation resourcePath,
        CallbackInfoReturnable<?> callback
    ) {
        CompressedResourceCache.beginRead(this, resourcePath);
    }

    /**
     * A RETURN injection runs only on normal returns, so endRead is not reached when
     * readResourceElement throws.
     */
    @Inject(method = "readResourceElement", at = @At("RETURN"), require = 1)
    private void taczt$endResourceRead(
        ResourceManager manager,
        ResourceLocation resourcePath,
        CallbackInfoReturnable<?> callback
    ) {
        CompressedResourceCache.endRead();
    }

    @Redirect(
        method = "openReader",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/packs/resources/Resource;openAsReader()Ljava/io/BufferedReader;", remap = true),
        require = 1,
        remap = true
    )
    private BufferedReader taczt$openCachedReader(Resource resource) throws IOException {
        // Stands in for resource.openAsReader(); any IOException from the cache reaches
        // openReader's caller as the original call's would.
        return CompressedResourceCache.openReader(resource);
    }
}
