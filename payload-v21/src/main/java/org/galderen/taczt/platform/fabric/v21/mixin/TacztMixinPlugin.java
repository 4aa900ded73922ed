/*
 * Mixin config plugin that decides whether each mixin applies, based on system properties,
 * installed mods, classes present on the classpath and the shape of the TACZ API. shouldApplyMixin
 * works through its checks in a fixed order and returns at the first rule that matches, so a mixin
 * decided early never reaches later rules. Class presence is probed through resource lookups and
 * ASM reads of class bytes rather than by loading classes. preApply also rewrites the target of
 * MeshLoaderEventsMixin to use a renamed event class before that mixin is merged.
 */
package org.galderen.taczt.platform.fabric.v21.mixin;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.galderen.taczt.platform.v21.PlatformMods;
import org.galderen.taczt.platform.v21.core.PoseStackCompatibility;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class TacztMixinPlugin implements IMixinConfigPlugin
{
    /**
     * Defaults to true; any property value other than "true" (case-insensitive) turns
     * optimizations off.
     */
    private static final boolean OPTIMIZATIONS_ENABLED = Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"));

    // When set, every profiling mixin is left out so only frame timing remains.
    private static final boolean FRAME_ONLY_BENCHMARK = Boolean.getBoolean("taczt.benchmark.frameOnly");

    /**
     * Boolean.getBoolean is true only when the system property is set to "true"; requesting either
     * render or bullet profiling enables every profiling mixin.
     */
    private static final boolean DETAILED_PROFILING =
        Boolean.getBoolean("taczt.profile.render") || Boolean.getBoolean("taczt.profile.bullets");

    /**
     * These mixins apply only with DETAILED_PROFILING, and they are removed again under
     * FRAME_ONLY_BENCHMARK.
     */
    private static final Set<String> PROFILING_MIXINS = Set.of(
        "LuaAnimationProfileMixin",
        "AnimationChannelProfileMixin",
        "ScopeRenderProfileMixin",
        "AttachmentLookupProfileMixin",
        "BedrockModelMixin",
        "BedrockGunModelProfileMixin",
        "EntityBulletRenderProfileMixin",
        "GunItemRenderProfileMixin"
    );

    // Render mixins skipped when TACZ-Expands is present.
    private static final Set<String> ARCANA_RENDER_MIXINS = Set.of(
        "AttachmentRenderMixin",
        "BedrockModelMixin",
        "BedrockGunModelMixin",
        "EntityBulletRenderProfileMixin"
    );

    /**
     * These mixins apply only when the acceleratedrendering mod is loaded.
     */
    private static final Set<String> ACCELERATED_RENDERING_MIXINS = Set.of(
        "AcceleratedBedrockPartCacheMixin",
        "AcceleratedRenderStateMixin"
    );

    @Override
    public void onLoad(String mixinPackage)
    {
    }

    @Override
    public String getRefMapperConfig()
    {
        // Returning null adds no refmap override from the plugin.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName)
    {
        try
        {
            // The probe with initialize=false checks whether the plugin's class loader can see the
            // Fabric loader API; if it cannot, every mixin is refused.
            Class.forName("net.fabricmc.loader.api.FabricLoader", false, TacztMixinPlugin.class.getClassLoader());
        }
        catch (ClassNotFoundException wrongLoader)
        {
            return false;
        }

        // GpuWindowContextMixin is skipped whenever sodium is loaded.
        if (mixinClassName.endsWith(".GpuWindowContextMixin")
            && FabricLoader.getInstance().isModLoaded("sodium")) {
            return false;
        }

        // MeshLoaderEventsMixin applies only when the mesh loader's ShaderStateTracker class is on
        // the classpath, and this decision comes before every other rule.
        if (mixinClassName.endsWith(".MeshLoaderEventsMixin")) {
            return TacztMixinPlugin.class.getClassLoader()
                .getResource("com/example/taczmeshloader/render/ShaderStateTracker.class") != null;
        }
        // The simple name is everything after the last dot; with no dot, lastIndexOf gives -1 and
        // the whole name is kept.
        String simpleName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);

        // Recomputed on every call by reading the AttachmentRender class bytes; the result decides
        // which of the legacy and modern render sets below may apply.
        boolean modernAttachmentApi = hasModernAttachmentRenderApi();
        // When TACZ itself declares canPassThrough(BlockState), the block ray-trace and config
        // lifecycle mixins are not applied.
        if (hasNativePassThroughBlockCache()
            && (simpleName.equals("BlockRayTraceMixin") || simpleName.equals("TaczConfigLifecycleMixin"))) {
            return false;
        }

        Set<String> legacyRenderMixins = Set.of(
            "AttachmentRenderMixin",
            "BedrockModelMixin",
            "GpuBedrockModelMixin",
            "BedrockModelDelegateListMixin",
            "BedrockPartMixin",
            "FunctionalBedrockPartMixin",
            "ScopeGeometryMixin",
            "HandRenderMixin"
        );

        // Only one of the legacy or modern render sets applies, chosen by the
        // attachment render API found in the TACZ jar.
        Set<String> modernRenderMixins = Set.of(
            "AttachmentRenderModernMixin",
            "BedrockModelModernMixin",
            "GpuBedrockModelModernMixin",
            "BedrockModelDelegateListModernMixin",
            "BedrockPartModernMixin",
            "FunctionalBedrockPartModernMixin",
            "ScopeGeometryModernMixin",
            "HandRenderModernMixin"
        );
        if (legacyRenderMixins.contains(simpleName) && modernAttachmentApi) {
            return false;
        }
        if (modernRenderMixins.contains(simpleName) && !modernAttachmentApi) {
            return false;
        }

        // The Iris pass profilers need both taczt.profile.passes and Iris's CompositeRenderer;
        // this check comes before the optimization switch, so they can apply even with
        // optimizations disabled.
        if (mixinClassName.endsWith(".IrisCompositeProfileMixin")
            || mixinClassName.endsWith(".IrisFinalProfileMixin")
            || mixinClassName.endsWith(".IrisShadowProfileMixin"))
        {
            return Boolean.getBoolean("taczt.profile.passes")
                && TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/pipeline/CompositeRenderer.class") != null;
        }

        // With optimizations off, a mixin reaching this point applies only in the first-person
        // benchmark: the GPU lifecycle mixin, the GPU model mixin that matches the API shape, and,
        // with pass profiling, the matching scope geometry mixin.
        if (!OPTIMIZATIONS_ENABLED)
        {
            return Boolean.getBoolean("taczt.benchmark.firstperson")
                && (simpleName.equals("GpuMinecraftLifecycleMixin")
                || simpleName.equals(
                    modernAttachmentApi
                        ? "GpuBedrockModelModernMixin"
                        : "GpuBedrockModelMixin"
                )
                || (Boolean.getBoolean("taczt.profile.passes")
                    && simpleName.equals(
                        modernAttachmentApi
                            ? "ScopeGeometryModernMixin"
                            : "ScopeGeometryMixin"
                    )));
        }

        // The gun model draw hook applies only to the legacy layout, so the
        // legacy and modern paths cannot both render.
        if (simpleName.equals("BedrockGunModelMixin") && modernAttachmentApi) {
            return false;
        }

        // PoseStackMixin applies only when PoseStackCompatibility chooses the local pool for this
        // class loader.
        if (simpleName.equals("PoseStackMixin")
            && !PoseStackCompatibility.useLocalPool(TacztMixinPlugin.class.getClassLoader())) {
            return false;
        }

        // The mesh loader consumer hook is on by default through taczt.render.meshLoader and also
        // needs the mesh loader's PolyMesh class.
        if (simpleName.equals("MeshLoaderConsumerMixin")) {
            return Boolean.parseBoolean(System.getProperty("taczt.render.meshLoader", "true"))
                && TacztMixinPlugin.class.getClassLoader()
                    .getResource("com/example/taczmeshloader/core/PolyMesh.class") != null;
        }

        // Applies only when Iris's ShaderCreator class is present.
        if (simpleName.equals("IrisShaderSourceMixin")) {
            return TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/pipeline/programs/ShaderCreator.class") != null;
        }

        // Applies only when Iris's ExtendedShader class is present.
        if (simpleName.equals("IrisDirectUniformMixin")) {
            return TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/pipeline/programs/ExtendedShader.class") != null;
        }

        // Applies only when Iris's Blaze3dRenderTargetExt class is present.
        if (simpleName.equals("IrisDepthTargetsMixin")) {
            return TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/targets/Blaze3dRenderTargetExt.class") != null;
        }

        // The early scope stencil is opt-in through taczt.render.scopeStencilEarly and needs the
        // Iris rendering pipeline class.
        if (simpleName.equals("IrisScopeStencilMixin")) {
            return Boolean.getBoolean("taczt.render.scopeStencilEarly")
                && TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/pipeline/IrisRenderingPipeline.class") != null;
        }

        // The keyframe cursor is on by default; setting taczt.animation.cursor to anything but
        // "true" removes it.
        if (simpleName.equals("AnimationChannelCursorMixin")
            && !Boolean.parseBoolean(System.getProperty("taczt.animation.cursor", "true")))
        {
            return false;
        }

        if (ACCELERATED_RENDERING_MIXINS.contains(simpleName) && !acceleratedRenderingLoaded())
        {
            return false;
        }

        // Profiling mixins are dropped unless render or bullet profiling was requested.
        if (PROFILING_MIXINS.contains(simpleName) && !DETAILED_PROFILING)
        {
            return false;
        }

        // Without TACZ-Expands, every remaining mixin applies, except profiling mixins under
        // FRAME_ONLY_BENCHMARK.
        if (!arcanaLoaded())
        {
            return !FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(simpleName);
        }

        // With TACZ-Expands, its overlapping render mixins are also left out;
        // EntityBulletRenderProfileMixin is in both sets, so with TACZ-Expands present it never
        // applies.
        return !ARCANA_RENDER_MIXINS.contains(simpleName)
            && (!FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(simpleName));
    }

    /**
     * The ClassReader flags skip method bodies, debug data and frames, which is enough to compare
     * method names and descriptors; a missing resource or any read error counts as the legacy API.
     */
    private static boolean hasModernAttachmentRenderApi() {
        // Detect the modern API by the renderAttachment overload that takes an
        // ItemDisplayContext, read from the class bytes without loading it.
        String classResource = "com/tacz/guns/client/model/functional/AttachmentRender.class";
        String methodDescriptor =
            "(Lnet/minecraft/world/item/ItemStack;"
                + "Lnet/minecraft/world/item/ItemStack;"
                + "Lcom/tacz/guns/api/item/attachment/AttachmentType;"
                + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                + "Lnet/minecraft/world/item/ItemDisplayContext;"
                + "II"
                + "Lnet/minecraft/client/renderer/MultiBufferSource;"
                + "Ljava/util/function/Consumer;)V";

        // A null class loader leads to a null stream, and so to false.
        ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
        try (InputStream stream = loader == null
            ? null
            : loader.getResourceAsStream(classResource)) {
            if (stream == null) {
                return false;
            }
            ClassNode target = new ClassNode();
            new ClassReader(stream).accept(target, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            // Only an overload with exactly this descriptor counts; other renderAttachment
            // overloads are ignored.
            return target.methods.stream().anyMatch(method ->
                method.name.equals("renderAttachment")
                    && method.desc.equals(methodDescriptor));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Checks whether TACZ's AmmoBlockConfigRead has a canPassThrough(BlockState)
     * method with exactly this name and descriptor.
     */
    static boolean hasNativePassThroughBlockCache()
    {
        // Uses the same declaration-only ASM scan as hasModernAttachmentRenderApi; an absent class
        // or a read failure counts as having no native cache.
        String classResource = "com/tacz/guns/config/util/AmmoBlockConfigRead.class";
        String methodDescriptor = "(Lnet/minecraft/world/level/block/state/BlockState;)Z";
        ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
        try (InputStream stream = loader == null
            ? null
            : loader.getResourceAsStream(classResource))
        {
            if (stream == null) {
                return false;
            }
            ClassNode target = new ClassNode();
            new ClassReader(stream).accept(target, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return target.methods.stream().anyMatch(method ->
                method.name.equals("canPassThrough")
                    && method.desc.equals(methodDescriptor));
        }
        catch (Exception ignored)
        {
            return false;
        }
    }

    /**
     * Any Throwable from the PlatformMods lookup, errors included, counts as not loaded.
     */
    private static boolean acceleratedRenderingLoaded()
    {
        try
        {
            return PlatformMods.get().isLoaded("acceleratedrendering");
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    private static boolean arcanaLoaded()
    {
        try
        {
            // The mod ID check comes first; if it fails or answers no, the method falls back to
            // looking for known TACZ-Expands class files.
            if (PlatformMods.get().isLoaded("taczexpands")) {
                return true;
            }
        }
        catch (Throwable ignored)
        {
        }

        String[] markers = {
            "group/taczexpands/client/mixin/MixinBedrockGunModel.class",
            "group/taczexpands/coremod/TACZExpandsPlugin.class"
        };
        try
        {
            ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
            if (loader != null)
            {
                for (String marker : markers)
                {
                    if (loader.getResource(marker) != null)
                    {
                        return true;
                    }
                }
            }
            // The thread context loader is checked too, because it can see jars that the plugin's
            // own loader does not.
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (contextLoader != null)
            {
                for (String marker : markers)
                {
                    if (contextLoader.getResource(marker) != null)
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets)
    {
    }

    @Override
    public List<String> getMixins()
    {
        // Returning null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo)
    {
        // Rewrites references in the target class from cn/sh1rocu/tacz/api/event/RenderTickEvent
        // to the simplebedrockmodel RenderTickEvent, and its CALLBACK field to EVENT, before the
        // mixin is merged.
        if (mixinClassName.endsWith(".MeshLoaderEventsMixin")) {
            ClassNode remapped = new ClassNode();
            targetClass.accept(
                new ClassRemapper(
                    remapped,
                    new Remapper() {
                        @Override
                        public String map(String name) {
                            String old = "cn/sh1rocu/tacz/api/event/RenderTickEvent";
                            // Nested classes match by the $ suffix, for example
                            // RenderTickEvent$Inner maps to the new package with $Inner kept,
                            // while unrelated names pass through unchanged.
                            return name.equals(old) || name.startsWith(old + '$')
                                ? "cn/sh1rocu/simplebedrockmodel/api/event/RenderTickEvent" + name.substring(old.length())
                                : name;
                        }

                        @Override
                        public String mapFieldName(String owner, String name, String descriptor) {
                            return owner.equals("cn/sh1rocu/tacz/api/event/RenderTickEvent")
                                && name.equals("CALLBACK")
                                    ? "EVENT"
                                    : name;
                        }
                    }
                )
            );
            // Only fields and methods are copied back from the remapped node; class-level data
            // such as the superclass and interfaces stays as it was.
            targetClass.fields = remapped.fields;
            targetClass.methods = remapped.methods;
        }
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo)
    {
    }
}
