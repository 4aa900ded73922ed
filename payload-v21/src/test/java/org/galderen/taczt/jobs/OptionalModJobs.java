package org.galderen.taczt.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.taczmeshloader.core.PolyMesh;
import com.github.argon4w.acceleratedrendering.core.CoreFeature;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.ar.ARCompat;
import com.tacz.guns.compat.ar.ARCompatImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that run with optional mods present, in their own test runs (see pom.xml), once per loader. */
abstract class OptionalModJobs {
    @BeforeAll
    static void join() {
        Game.join();
    }

    @Test
    void acceleratedRendering() throws Exception {
        assertEquals(Set.of("AcceleratedBeamRendererMixin"), Game.merged(ARCompatImpl.class));
        assertEquals(Set.of("AcceleratedRenderStateMixin"), Game.merged(CoreFeature.class));
        // Beams drawn with reused contexts (more shapes than the cache holds, then again) as the gun mod draws them.
        assertArrayEquals(Fresh.<byte[]>run(false, "lasers"), Scenes.lasers());
        Field epoch = Class.forName("org.galderen.taczt.platform.v21.client.AcceleratedRenderDecision").getDeclaredField("epoch");
        epoch.setAccessible(true);
        long before = epoch.getLong(null);
        CoreFeature.setRenderingLevel();
        CoreFeature.setRenderingHand();
        CoreFeature.resetRenderingHand();
        CoreFeature.setRenderingGui();
        CoreFeature.resetRenderingGui();
        CoreFeature.resetRenderingLevel();
        // Each change of what the frame draws invalidates the render decision.
        assertEquals(before + 6, epoch.getLong(null));
        assertFalse(CoreFeature.isRenderingLevel() || CoreFeature.isRenderingHand() || CoreFeature.isRenderingGui());
    }

    @Test
    void acceleratedRenderingMeshLookups() throws Exception {
        assertEquals(Set.of("AcceleratedBedrockPartCacheMixin"), Game.merged(ARCompat.class));
        Field field = ARCompat.class.getDeclaredField("MESHES");
        field.setAccessible(true);
        Map<?, ?> meshes = (Map<?, ?>) field.get(null);
        BedrockPart part = new BedrockPart("ar");
        part.cubes.add(new BedrockCubeBox(0, 0, -1, -1, -1, 2, 2, 2, 0, 16, 16));
        CoreFeature.setRenderingLevel();
        try {
            List<BedrockCube> mesh = ARCompat.partMesh(part);
            meshes.clear();
            // While Accelerated Rendering accelerates, the part's mesh is found in the lookup cache, not the map.
            assertSame(mesh, ARCompat.partMesh(part));
            assertTrue(meshes.isEmpty());
        } finally {
            CoreFeature.resetRenderingLevel();
        }
        // Otherwise the map is asked: it has no mesh for the part now, so a new one is built and added.
        List<BedrockCube> rebuilt = ARCompat.partMesh(part);
        assertSame(rebuilt, meshes.get(part));
        assertSame(rebuilt, ARCompat.partMesh(part));
    }

    @Test
    void meshLoaderMesh() throws Exception {
        assertEquals(Set.of("MeshLoaderConsumerMixin"), Game.merged(PolyMesh.class));
        List<float[]> woven = Scenes.mesh();
        List<float[]> plain = Fresh.run(false, "mesh");
        assertEquals(8, woven.size());
        for (int vertex = 0; vertex < plain.size(); vertex++) {
            float[] expected = plain.get(vertex);
            float[] actual = woven.get(vertex);
            for (int i = 0; i < expected.length; i++) {
                // Colour, overlay and light exactly; position, uv and normal up to float rounding.
                boolean attribute = i == 3 || i == 6 || i == 7;
                assertTrue(attribute ? Float.floatToRawIntBits(expected[i]) == Float.floatToRawIntBits(actual[i])
                        : Math.abs(expected[i] - actual[i]) <= 1.0E-5F, "vertex " + vertex + " element " + i);
            }
        }
    }
}
