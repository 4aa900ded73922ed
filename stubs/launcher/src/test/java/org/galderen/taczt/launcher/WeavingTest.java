package org.galderen.taczt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.galderen.taczt.weavetest.Greeter;
import org.junit.jupiter.api.Test;

// Runs under -javaagent:<this module's jar>=fabric (see pom.xml), so test resources' fabric.mod.json picks the config.
class WeavingTest {
    @Test
    void clientMixinFromFabricMetadataIsWoven() {
        assertEquals("woven", new Greeter().greet());
    }

    @Test
    void readsEachLoadersMetadata() {
        ClassLoader loader = getClass().getClassLoader();
        assertEquals(List.of("weavetest.mixins.json"), PayloadMetadata.mixinConfigs("fabric", loader));
        assertEquals(List.of("forge.mixins.json", "forge2.mixins.json"), PayloadMetadata.mixinConfigs("forge", loader));
        assertEquals(List.of("neo.mixins.json"), PayloadMetadata.mixinConfigs("neoforge", loader));
    }
}
