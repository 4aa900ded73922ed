package org.galderen.taczt.start;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules both 1.21.1 mixin plugins share; each loader's test runs them with its own plugin and loader. */
abstract class MixinPluginRules {
    static final String MODERN_ATTACHMENT_RENDER = "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;"
        + "Lcom/tacz/guns/api/item/attachment/AttachmentType;Lcom/mojang/blaze3d/vertex/PoseStack;"
        + "Lnet/minecraft/world/item/ItemDisplayContext;IILnet/minecraft/client/renderer/MultiBufferSource;"
        + "Ljava/util/function/Consumer;)V";

    abstract PluginCase plugin();

    @Test
    void systemProperties() {
        assertAll(
            () -> assertTrue(plugin().applies("client.GpuMinecraftLifecycleMixin")),
            () -> assertTrue(plugin().applies("client.PoseStackMixin")),
            () -> assertFalse(plugin().property("taczt.optimizations.enabled", "false").applies("client.GpuMinecraftLifecycleMixin")),
            () -> assertTrue(plugin().property("taczt.optimizations.enabled", "false").property("taczt.benchmark.firstperson", "true")
                .applies("client.GpuMinecraftLifecycleMixin")),
            () -> assertFalse(plugin().property("taczt.optimizations.enabled", "false").property("taczt.benchmark.firstperson", "true")
                .applies("client.PoseStackMixin")),
            () -> assertFalse(plugin().applies("client.GunItemRenderProfileMixin")),
            () -> assertTrue(plugin().property("taczt.profile.render", "true").applies("client.GunItemRenderProfileMixin")),
            () -> assertFalse(plugin().property("taczt.profile.render", "true").property("taczt.benchmark.frameOnly", "true")
                .applies("client.GunItemRenderProfileMixin")),
            () -> assertTrue(plugin().applies("client.AnimationChannelCursorMixin")),
            () -> assertFalse(plugin().property("taczt.animation.cursor", "false").applies("client.AnimationChannelCursorMixin")));
    }

    @Test
    void optionalMods() {
        String polyMesh = "com/example/taczmeshloader/core/PolyMesh.class";
        String composite = "net/irisshaders/iris/pipeline/CompositeRenderer.class";
        assertAll(
            () -> assertFalse(plugin().applies("client.MeshLoaderConsumerMixin")),
            () -> assertTrue(plugin().classFile(polyMesh).applies("client.MeshLoaderConsumerMixin")),
            () -> assertFalse(plugin().classFile(polyMesh).property("taczt.render.meshLoader", "false").applies("client.MeshLoaderConsumerMixin")),
            () -> assertFalse(plugin().classFile("net/caffeinemc/mods/sodium/mixin/features/render/immediate/matrix_stack/PoseStackMixin.class")
                .applies("client.PoseStackMixin")),
            () -> assertFalse(plugin().applies("client.IrisDirectUniformMixin")),
            () -> assertTrue(plugin().classFile("net/irisshaders/iris/pipeline/programs/ExtendedShader.class").applies("client.IrisDirectUniformMixin")),
            () -> assertFalse(plugin().classFile(composite).applies("client.IrisCompositeProfileMixin")),
            () -> assertTrue(plugin().classFile(composite).property("taczt.profile.passes", "true").applies("client.IrisCompositeProfileMixin")),
            () -> assertFalse(plugin().applies("client.AcceleratedRenderStateMixin")),
            () -> assertTrue(plugin().mod("acceleratedrendering").applies("client.AcceleratedRenderStateMixin")),
            () -> assertFalse(plugin().applies("client.AcceleratedBedrockPartCacheMixin")),
            () -> assertTrue(plugin().applies("client.BedrockGunModelMixin")),
            () -> assertFalse(plugin().mod("taczexpands").applies("client.BedrockGunModelMixin")),
            () -> assertTrue(plugin().mod("taczexpands").applies("client.BedrockPartMixin")),
            () -> assertTrue(plugin().applies("client.AttachmentRenderMixin")),
            () -> assertFalse(plugin().mod("taczexpands").applies("client.AttachmentRenderMixin")),
            () -> assertFalse(plugin().classFile("group/taczexpands/coremod/TACZExpandsPlugin.class").applies("client.AttachmentRenderMixin")));
    }

    @Test
    void gunModApi() {
        String attachmentRender = "com/tacz/guns/client/model/functional/AttachmentRender.class";
        String blockConfig = "com/tacz/guns/config/util/AmmoBlockConfigRead.class";
        assertAll(
            () -> assertTrue(plugin().applies("client.HandRenderMixin")),
            () -> assertTrue(plugin().applies("client.ScopeGeometryMixin")),
            () -> assertFalse(plugin().classFile(attachmentRender, "renderAttachment", MODERN_ATTACHMENT_RENDER).applies("client.HandRenderMixin")),
            () -> assertFalse(plugin().classFile(attachmentRender, "renderAttachment", MODERN_ATTACHMENT_RENDER).applies("client.ScopeGeometryMixin")),
            () -> assertTrue(plugin().classFile(attachmentRender, "renderAttachment", "()V").applies("client.HandRenderMixin")),
            () -> assertFalse(plugin().classFile(attachmentRender, "renderAttachment", MODERN_ATTACHMENT_RENDER).applies("client.BedrockGunModelMixin")),
            () -> assertFalse(plugin().classFile(attachmentRender, "renderAttachment", MODERN_ATTACHMENT_RENDER).applies("client.BedrockPartMixin")),
            () -> assertFalse(plugin().classFile(blockConfig, "canPassThrough", "(Lnet/minecraft/world/level/block/state/BlockState;)Z")
                .applies("BlockRayTraceMixin")),
            () -> assertTrue(plugin().applies("TaczConfigLifecycleMixin")),
            () -> assertFalse(plugin().classFile(blockConfig, "canPassThrough", "(Lnet/minecraft/world/level/block/state/BlockState;)Z")
                .applies("TaczConfigLifecycleMixin")),
            () -> assertTrue(plugin().classFile(blockConfig, "canPassThrough", "(Ljava/lang/Object;)Z").applies("TaczConfigLifecycleMixin")));
    }
}
