/*
 * Connects TACZ's LazyJsonDataManager to CompressedResourceCache. Each prepare starts a new cache
 * generation owned by this manager instance, readResourceElement sets a per-thread read context on
 * entry and clears it on return, and the openAsReader call inside openReader is redirected through
 * the cache. Because the context is thread-local, the redirected call only finds it when it runs
 * on the same thread as the enclosing readResourceElement.
 */
package org.galderen.taczt.platform.v21.mixin;

import com.tacz.guns.resource.manager.LazyJsonDataManager;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.galderen.taczt.platform.v21.core.cache.CompressedResourceCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LazyJsonDataManager.class, remap = false)
public abstract class LazyJsonDataManagerMixin {
    @Inject(method = "prepare", at = @At("HEAD"), require = 1)
    private void taczt$beginResourceGeneration(
        ResourceManager manager,
        ProfilerFiller profiler,
        CallbackInfoReturnable<?> callback
    ) {
        // Drops this manager's cached entries, so a reload rereads every resource.
        CompressedResourceCache.beginGeneration(this);
    }

    @Inject(method = "readResourceElement", at = @At("HEAD"), require = 1)
    private void taczt$beginResourceRead(
        ResourceManager manager,
        ResourceLocation resourcePath,
        CallbackInfoReturnable<?> callback
    ) {
        // The manager itself is the owner, matching the generation begun in prepare.
        CompressedResourceCache.beginRead(this, resourcePath);
    }

    @Inject(method = "readResourceElement", at = @At("RETURN"), require = 1)
    private void taczt$endResourceRead(
        ResourceManager manager,
        ResourceLocation resourcePath,
        CallbackInfoReturnable<?> callback
    ) {
        // Clears the context so later reads on this thread bypass the cache.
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
        // Falls back to resource.openAsReader when no read context is set on this thread.
        return CompressedResourceCache.openReader(resource);
    }
}
