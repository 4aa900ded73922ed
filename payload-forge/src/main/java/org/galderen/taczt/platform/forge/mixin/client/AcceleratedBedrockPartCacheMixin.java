/*
 * Reroutes the mesh map reads and writes in the accelerated rendering compat's renderPart. Each
 * call checks shouldAccelerate on its own. When it is true, both get and put go through
 * AcceleratedMeshLookupCache with the original map; otherwise the map is used directly, so
 * behaviour without acceleration is unchanged.
 */
package org.galderen.taczt.platform.forge.mixin.client;

import com.tacz.guns.compat.ar.ARCompatImpl;

import java.util.Map;

import org.galderen.taczt.platform.forge.client.AcceleratedMeshLookupCache;
import org.galderen.taczt.platform.forge.client.AcceleratedRenderDecision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While Accelerated Rendering draws, a bone's mesh is found through the per-thread lookup memo
 * instead of the gun mod's map.
 */
@Mixin(value = ARCompatImpl.class, remap = false)
public abstract class AcceleratedBedrockPartCacheMixin {
    @Redirect(method = "renderPart", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 1)
    private static Object taczt$getMesh(Map<?, ?> meshes, Object part) {
        return AcceleratedRenderDecision.shouldAccelerate() ? AcceleratedMeshLookupCache.get(meshes, part) : meshes.get(part);
    }

    @SuppressWarnings("unchecked")
    @Redirect(method = "renderPart", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), require = 1)
    private static Object taczt$putMesh(Map<Object, Object> meshes, Object part, Object mesh) {
        // The returned value stands in for Map.put's result, which the Map contract defines as the
        // previous value for that key.
        return AcceleratedRenderDecision.shouldAccelerate() ? AcceleratedMeshLookupCache.put(meshes, part, mesh) : meshes.put(part, mesh);
    }
}
