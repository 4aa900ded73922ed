package org.galderen.taczt.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

class NeoForgeStartTest {
    /** Counts the reads of its stage: the payload's handler reads it once per event it receives. */
    static final class CountingEvent extends RenderLevelStageEvent {
        int reads;

        CountingEvent() {
            super(Stage.AFTER_ENTITIES);
        }

        @Override
        public Stage getStage() {
            reads++;
            return super.getStage();
        }
    }

    @Test
    void startLoadsThePayloadAndFlushesAfterEntities() throws Exception {
        List<RenderLevelStageEvent.Stage> posted = new ArrayList<>();
        Starts.Watch watch = new Starts.Watch();
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, event -> {
            RenderLevelStageEvent.Stage stage = event.getStage();
            posted.add(stage);
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                watch.frame();
            }
        });
        String log = Starts.run(StandInLauncher::launch, watch::ready, "/quit\n");
        assertTrue(log.contains("[TaCZ:Accel] NeoForge 1.21.1 payload loaded"), log);
        assertTrue(log.contains("Registering org.galderen.taczt.platform.neoforge.TacztNeoClient on the game bus"), log);
        assertTrue(posted.contains(RenderLevelStageEvent.Stage.AFTER_ENTITIES), posted::toString);

        CountingEvent event = new CountingEvent();
        NeoForge.EVENT_BUS.post(event);
        // One read by this test's listener, one by TacztNeoClient.flush.
        assertEquals(2, event.reads);

        // Every remaining mixin target loads woven (a mixin that fails to apply ends the JVM).
        MixinEnvironment.getCurrentEnvironment().audit();
        Starts.assertCpuJobs(watch);
    }

    @Test
    void startTakesTheOptionalModsNamedForItsMinecraftVersion() throws Exception {
        Path classes = Path.of("target/mesh-start-classes.txt").toAbsolutePath();
        Starts.Script start = Starts.script("neoforge", "meshloader", "-Dtaczt.launcher.headless=true", "-Dtaczt.launcher.frames=3",
            "-Dmixin.debug.verbose=true", "-Xlog:class+load:file=" + classes);
        assertEquals(0, start.exitCode(), start.output());
        assertTrue(start.output().contains("Found 3 mods: [tacz 1.1.6, taczaccelerated 1.3.3, taczmeshloader 1.0.0]"), start.output());
        assertTrue(start.output().contains("Mixing client.MeshLoaderConsumerMixin from taczaccelerated.mixins.json into "
            + "com.example.taczmeshloader.core.PolyMesh"), start.output());
        // The gun model's frames drew the mesh loader's mesh, which the mixin hands to the payload's emitter.
        assertTrue(Files.readString(classes).contains("org.galderen.taczt.platform.v21.client.MeshVertexEmitter source:"));

        Starts.Script refused = Starts.script("neoforge", "meshloader-1.20.1", "-Dtaczt.launcher.frames=3");
        assertEquals(2, refused.exitCode(), refused.output());
        assertEquals("No optional mod 'meshloader-1.20.1' for neoforge (Minecraft 1.21.1); the choices are: "
            + "acceleratedrendering iris meshloader sodium taczexpands\n", refused.output());
    }

    @Test
    void acceleratedRenderingStartsDrawLasersAndMarkWhatTheFrameDraws() throws Exception {
        for (String loader : new String[] {"neoforge", "fabric"}) {
            // At exit the JVM lists the methods that ran.
            Starts.Script start = Starts.script(loader, "acceleratedrendering", "-Dtaczt.launcher.headless=true", "-Dtaczt.launcher.frames=3",
                "-XX:+UnlockDiagnosticVMOptions", "-XX:+LogTouchedMethods", "-XX:+PrintTouchedMethodsAtExit");
            assertEquals(0, start.exitCode(), start.output());
            // The held gun's laser beam, drawn through Accelerated Rendering's compat, took its context from the cache.
            assertTrue(Pattern.compile("(?m)^com/tacz/guns/compat/ar/ARCompatImpl\\.redirect\\$\\w+\\$taczt\\$reuseBeamContext:")
                .matcher(start.output()).find(), loader + ": laser beam");
            // The frame's level, hand and GUI draws, marked by Accelerated Rendering, invalidated the render decision, so the
            // bones drawn meanwhile found their meshes through the payload's lookup cache.
            assertTrue(Pattern.compile("(?m)^com/github/argon4w/acceleratedrendering/core/CoreFeature\\.handler\\$\\w+\\$taczt\\$invalidateDecision:")
                .matcher(start.output()).find() && start.output().contains("\norg/galderen/taczt/platform/v21/client/AcceleratedMeshLookupCache.get:"),
                loader + ": render state");
        }
    }
}
