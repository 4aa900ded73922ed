/*
 * On the client, registers a world-render callback that calls GpuGunRenderer.flush after entities
 * are rendered.
 */
package org.galderen.taczt.platform.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

import org.galderen.taczt.platform.v21.client.gpu.GpuGunRenderer;

public final class TacztFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        WorldRenderEvents.AFTER_ENTITIES.register((final WorldRenderContext context) -> {
            GpuGunRenderer.flush();
        });
    }
}
