package org.galderen.taczt.start;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.entity.EntityKineticBullet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.galderen.taczt.platform.v21.client.BedrockCubeCompiler;
import org.galderen.taczt.platform.v21.core.cache.CompressedResourceCache;

/** Runs a loader stand-in's start (headless, see pom.xml) with typed lines, or ./start itself, returning what it logged. */
final class Starts {
    interface Start {
        void launch(BufferedReader commands) throws Exception;
    }

    private Starts() {
    }

    static String run(Start start, String typed) throws Exception {
        return run(start, () -> true, typed);
    }

    /** As run, the lines typed once ready holds (looked at every 10 ms, for at most a minute). */
    static String run(Start start, BooleanSupplier ready, String typed) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            start.launch(new BufferedReader(new StringReader(typed)) {
                @Override
                public String readLine() throws IOException {
                    for (long end = System.nanoTime() + 60_000_000_000L; !ready.getAsBoolean() && System.nanoTime() < end; ) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    return super.readLine();
                }
            });
        } finally {
            System.setErr(err);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        err.print(text);
        return text;
    }

    /**
     * Watches a start's frames from the loader's after-entities event, on the render thread. Once the level's round has
     * stopped, the player holds the rifle emptied, then its stand-in id tacz:m4a1 (no gun data of its own) emptied, five
     * frames each; the slide's offset is read at the end of each. Ready after that.
     */
    static final class Watch {
        EntityKineticBullet round;
        Entity mob;
        final List<Float> slide = new ArrayList<>();
        private int frames;
        private volatile boolean ready;

        void frame() {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null || mc.player == null || ready) {
                return;
            }
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity instanceof EntityKineticBullet bullet) {
                    round = bullet;
                } else if (!(entity instanceof Player || entity instanceof ItemFrame)) {
                    mob = entity;
                }
            }
            if (round == null || round.getDeltaMovement().z != 0 || frames++ % 5 != 0) {
                return;
            }
            if (frames > 1) {
                slide.add(ClientIndexManager.gunDisplay(GunMod.RIFLE).getGunModel().getPart("slide").offsetZ);
            }
            ResourceLocation[] guns = {GunMod.RIFLE, GunMod.M4A1};
            if (frames > 10) {
                ready = true;
            } else {
                mc.player.getInventory().setItem(0, GunItemBuilder.create().setId(guns[frames / 5]).setAmmoCount(0).build(null));
            }
        }

        boolean ready() {
            return ready;
        }
    }

    /** What a start's frames and ticks did for the CPU jobs that the Watch saw, one check each. */
    static void assertCpuJobs(Watch watch) throws ReflectiveOperationException {
        Field entries = CompressedResourceCache.class.getDeclaredField("ENTRIES");
        entries.setAccessible(true);
        List<String> cached = new ArrayList<>();
        synchronized (entries.get(null)) {
            for (Object key : ((Map<?, ?>) entries.get(null)).keySet()) {
                Method owner = key.getClass().getDeclaredMethod("ownerId");
                Method resource = key.getClass().getDeclaredMethod("resource");
                owner.setAccessible(true);
                resource.setAccessible(true);
                if ((int) owner.invoke(key) == System.identityHashCode(GunMod.GUN_DATA)) {
                    cached.add(resource.invoke(key).toString());
                }
            }
        }
        List<Integer> perFaceVertices = new ArrayList<>();
        for (Object cube : ClientIndexManager.gunDisplay(GunMod.RIFLE).getGunModel().getPart("slide").cubes) {
            Field geometry = cube.getClass().getDeclaredField("taczt$geometry");
            geometry.setAccessible(true);
            perFaceVertices.add(((BedrockCubeCompiler.CompiledGeometry) geometry.get(cube)).vertexCount());
        }
        AABB mob = watch.mob.getBoundingBox();
        assertAll("CPU jobs from the start",
                // 1. The gun data the start read is held compressed, for the gun mod's data manager.
                () -> assertEquals(List.of("tacz:guns/demo_rifle.json"), cached),
                // 2. The slide's per-face cubes were drawn through the cube compiler, their empty bottom faces left out.
                () -> assertEquals(List.of(20, 20), perFaceVertices),
                // 3. The round passed the glass pane and stopped in the mob's hit box, short of the stone.
                () -> assertArrayEquals(new double[] {(mob.minX + mob.maxX) / 2, 1.5, mob.maxZ},
                        new double[] {watch.round.getX(), watch.round.getY(), watch.round.getZ()}, 1.0E-9),
                // 5. Emptied, the rifle's slide stays back by its travel in one shot interval (600 rounds a minute); the
                // same model held as a gun without gun data reads the guards' neutral values and rests.
                () -> assertEquals(List.of(0.1F, 0.0F), watch.slide));
    }

    record Script(int exitCode, String output) {
    }

    /** Runs ./start with the arguments and no typed lines (the frame cap ends it), returning its exit code and output. */
    static Script script(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("../start"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Script(process.waitFor(), output);
    }
}
