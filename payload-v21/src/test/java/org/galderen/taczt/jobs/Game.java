package org.galderen.taczt.jobs;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/** The game as the tests join it: a headless client in a world, the test thread its render thread. */
public final class Game {
    static {
        // As a start without a display does: no GL context, so the GPU gun renderer stays off.
        if (System.getProperty("taczt.render.gpu") == null) {
            System.setProperty("taczt.render.gpu", "off");
        }
    }

    private Game() {
    }

    /** The client, joined to a world (a new one when none is, e.g. after a start left its own). Test thread only. */
    public static Minecraft join() {
        RenderSystem.initRenderThread();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) {
            mc = new Minecraft(new File("target/jobs"), null, new GameRenderer(), Packs.of(Map.of()));
            mc.doWorldLoad(new IntegratedServer("Jobs"));
        }
        return mc;
    }

    /**
     * The batches drawn since the last call, as the bytes of their vertices, by render type name ("name#2" for a
     * second type of the same name).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, byte[]> drain() throws ReflectiveOperationException {
        Field started = MultiBufferSource.BufferSource.class.getDeclaredField("startedBuilders");
        started.setAccessible(true);
        Map<RenderType, BufferBuilder> builders = (Map<RenderType, BufferBuilder>) started.get(join().renderBuffers().bufferSource());
        Map<String, byte[]> batches = new LinkedHashMap<>();
        for (Map.Entry<RenderType, BufferBuilder> batch : builders.entrySet()) {
            String name = batch.getKey().toString();
            for (int n = 2; batches.containsKey(name); n++) {
                name = batch.getKey() + "#" + n;
            }
            batches.put(name, bytes(batch.getValue()));
        }
        builders.clear();
        return batches;
    }

    /** The vertex bytes a buffer holds, once it is built. */
    public static byte[] bytes(BufferBuilder buffer) {
        try (MeshData mesh = buffer.build()) {
            if (mesh == null) {
                return new byte[0];
            }
            ByteBuffer bytes = mesh.vertexBuffer();
            byte[] copy = new byte[bytes.remaining()];
            bytes.get(bytes.position(), copy);
            return copy;
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /** The simple names of the mixins woven into a class. */
    static Set<String> merged(Class<?> target) {
        Set<String> mixins = new TreeSet<>();
        for (Method method : target.getDeclaredMethods()) {
            MixinMerged merged = method.getAnnotation(MixinMerged.class);
            if (merged != null) {
                mixins.add(merged.mixin().substring(merged.mixin().lastIndexOf('.') + 1));
            }
        }
        return mixins;
    }
}
