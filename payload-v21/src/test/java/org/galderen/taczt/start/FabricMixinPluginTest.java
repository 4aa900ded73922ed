package org.galderen.taczt.start;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Fabric plugin (platform/fabric/v21/mixin/TacztMixinPlugin) on a Fabric class path, with its own two rules. */
class FabricMixinPluginTest extends MixinPluginRules {
    @Override
    PluginCase plugin() {
        return PluginCase.fabric();
    }

    @Test
    void fabricOnlyMixins() {
        assertAll(
            () -> assertTrue(plugin().applies("client.GpuWindowContextMixin")),
            () -> assertFalse(plugin().mod("sodium").applies("client.GpuWindowContextMixin")),
            () -> assertFalse(plugin().applies("client.MeshLoaderEventsMixin")),
            () -> assertTrue(plugin().classFile("com/example/taczmeshloader/render/ShaderStateTracker.class")
                .applies("client.MeshLoaderEventsMixin")),
            () -> assertTrue(plugin().property("taczt.optimizations.enabled", "false").classFile(
                "com/example/taczmeshloader/render/ShaderStateTracker.class").applies("client.MeshLoaderEventsMixin")));
    }
}
