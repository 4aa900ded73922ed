/*
 * Redirects the map get and put inside ARCompat.partMesh. While
 * AcceleratedRenderDecision.shouldAccelerate() is true, both calls go through
 * AcceleratedMeshLookupCache with the mesh map passed in. Otherwise they reach the map directly.
 * The decision is asked again on every call.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.tacz.guns.compat.ar.ARCompat;

import java.util.Map;

import org.galderen.taczt.platform.v21.client.AcceleratedMeshLookupCache;
import org.galderen.taczt.platform.v21.client.AcceleratedRenderDecision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While Accelerated Rendering accelerates, the lookups of a bedrock part's mesh go through the
 * per-thread identity cache; otherwise straight to the mesh map.
 */
@Mixin(value = ARCompat.class, remap = false)
public abstract class AcceleratedBedrockPartCacheMixin {
    /**
     * Replaces the Map.get in partMesh; require = 1 makes applying the mixin fail if that call
     * cannot be found.
     */
    @Redirect(method = "partMesh", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"), require = 1)
    private static Object taczt$getMesh(Map<?, ?> meshes, Object part) {
        // When the decision is false, the original get runs unchanged, so partMesh sees the same
        // value it would without this mixin.
        return AcceleratedRenderDecision.shouldAccelerate() ? AcceleratedMeshLookupCache.get(meshes, part) : meshes.get(part);
    }

    @Redirect(method = "partMesh",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), require = 1)
    private static Object taczt$putMesh(Map<Object, Object> meshes, Object part, Object mesh) {
        // Returns what the chosen path returns, which stands in for the previous value Map.put
        // would have given partMesh.
        return AcceleratedRenderDecision.shouldAccelerate() ? AcceleratedMeshLookupCache.put(meshes, part, mesh) : meshes.put(part, mesh);
    }
}
