package org.galderen.taczt.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.impl.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class FabricStartTest {
    @Test
    void startLoadsThePayloadAndFlushesAfterEntities() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        Starts.Watch watch = new Starts.Watch();
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            frames.incrementAndGet();
            watch.frame();
        });
        String log = Starts.run(StandInLauncher::launch, watch::ready, "/quit\n");
        assertTrue(log.contains("[TaCZ:Accel] Fabric 1.21.1 payload loaded"), log);
        assertTrue(frames.get() > 0, "AFTER_ENTITIES was not invoked");

        Field field = Event.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(WorldRenderEvents.AFTER_ENTITIES);
        assertTrue(listeners.stream().anyMatch(l -> l.getClass().getName().startsWith("org.galderen.taczt.platform.fabric.TacztFabricClient")),
            listeners::toString);

        // Every remaining mixin target loads woven (a mixin that fails to apply ends the JVM).
        MixinEnvironment.getCurrentEnvironment().audit();
        Starts.assertCpuJobs(watch);
    }
}
