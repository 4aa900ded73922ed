/*
 * Decides, one mixin class at a time, whether it is applied; shouldApplyMixin is the only hook
 * with logic, and the other callbacks are empty or return null. Its checks combine system
 * properties, some read once into static flags and others on every call, with ModList queries,
 * class-file presence lookups and ASM scans of TACZ class files for specific method signatures.
 * The signature scans pick between the legacy and modern render mixin sets. Most mixins are
 * matched by simple class name; the three Iris profile mixins are matched by suffix.
 */
package org.galderen.taczt.platform.forge.mixin;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.ModList;

import org.galderen.taczt.core.PoseStackCompatibility;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class TacztMixinPlugin implements IMixinConfigPlugin {
    /**
     * parseBoolean is true only for "true" in any case, so the default keeps optimizations on, and
     * any other value, such as "yes", turns them off.
     */
    private static final boolean OPTIMIZATIONS_ENABLED = Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"));
    /**
     * getBoolean is true only when the property is set to "true"; an unset property gives false.
     */
    private static final boolean FRAME_ONLY_BENCHMARK = Boolean.getBoolean("taczt.benchmark.frameOnly");
    /**
     * Either property alone turns on the profiling mixins.
     */
    private static final boolean DETAILED_PROFILING = Boolean.getBoolean("taczt.profile.render") || Boolean.getBoolean("taczt.profile.bullets");
    /**
     * Applied only when DETAILED_PROFILING is set, and left out again when FRAME_ONLY_BENCHMARK is
     * set. BedrockModelMixin is also in the legacy and TACZ Expands sets, so it must pass all
     * three checks.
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
    /**
     * Rejected whenever TACZ Expands is detected, after every other check has passed.
     */
    private static final Set<String> ARCANA_RENDER_MIXINS = Set.of(
        "AttachmentRenderMixin",
        "BedrockModelMixin",
        "BedrockGunModelMixin",
        "EntityBulletRenderProfileMixin"
    );
    /**
     * Applied only when the acceleratedrendering mod is loaded.
     */
    private static final Set<String> ACCELERATED_RENDERING_MIXINS = Set.of(
        "AcceleratedBedrockPartCacheMixin",
        "AcceleratedRenderStateMixin"
    );

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        try {
            // With initialize set to false the class is only looked up, not initialized. Without
            // FML every mixin is rejected.
            Class.forName("net.minecraftforge.fml.loading.FMLLoader", false, TacztMixinPlugin.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            return false;
        }
        // lastIndexOf returns -1 when there is no dot, so a bare name is kept whole.
        String mixin = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // Reads and parses the TACZ class file again on each call.
        boolean modernAttachmentApi = hasModernAttachmentRenderApi();
        // When TACZ already declares canPassThrough(BlockState), these two mixins are skipped.
        if (hasNativePassThroughBlockCache() && (mixin.equals("BlockRayTraceMixin") || mixin.equals("TaczConfigLifecycleMixin"))) {
            return false;
        }
        // Each legacy name pairs with a modern one, and the API check below lets exactly one of
        // each pair through.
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
        if (legacyRenderMixins.contains(mixin) && modernAttachmentApi) {
            return false;
        }
        if (modernRenderMixins.contains(mixin) && !modernAttachmentApi) {
            return false;
        }
        // Checked before the optimizations switch, so these apply even when optimizations are off;
        // they need taczt.profile.passes and Iris's CompositeRenderer class.
        if (mixinClassName.endsWith(".IrisCompositeProfileMixin")
            || mixinClassName.endsWith(".IrisFinalProfileMixin")
            || mixinClassName.endsWith(".IrisShadowProfileMixin")) {
            return Boolean.getBoolean("taczt.profile.passes")
                && TacztMixinPlugin.class.getClassLoader().getResource("net/irisshaders/iris/pipeline/CompositeRenderer.class") != null;
        }

        // With optimizations off, only the first-person benchmark set can apply. For example, with
        // the modern API, firstperson=true and passes unset, only GpuMinecraftLifecycleMixin and
        // GpuBedrockModelModernMixin pass.
        if (!OPTIMIZATIONS_ENABLED) {
            return Boolean.getBoolean("taczt.benchmark.firstperson")
                && (mixin.equals("GpuMinecraftLifecycleMixin")
                || mixin.equals(modernAttachmentApi ? "GpuBedrockModelModernMixin" : "GpuBedrockModelMixin")
                || (Boolean.getBoolean("taczt.profile.passes")
                && mixin.equals(modernAttachmentApi ? "ScopeGeometryModernMixin" : "ScopeGeometryMixin")));
        }

        // This mixin has no modern variant, so it is dropped on the modern API.
        if (mixin.equals("BedrockGunModelMixin") && modernAttachmentApi) {
            return false;
        }
        // Applied only when PoseStackCompatibility.useLocalPool returns true for this loader.
        if (mixin.equals("PoseStackMixin") && !PoseStackCompatibility.useLocalPool(TacztMixinPlugin.class.getClassLoader())) {
            return false;
        }
        // On by default; the property can turn it off, and it also needs the PolyMesh class to be
        // present.
        if (mixin.equals("MeshLoaderConsumerMixin")) {
            return Boolean.parseBoolean(System.getProperty("taczt.render.meshLoader", "true"))
                && TacztMixinPlugin.class.getClassLoader().getResource("com/example/taczmeshloader/core/PolyMesh.class") != null;
        }
        // Checks for the resource file only, so the Iris class is not loaded here.
        if (mixin.equals("IrisShaderSourceMixin")) {
            return TacztMixinPlugin.class.getClassLoader().getResource("net/irisshaders/iris/pipeline/programs/ShaderCreator.class") != null;
        }
        if (mixin.equals("IrisDirectUniformMixin")) {
            return TacztMixinPlugin.class.getClassLoader().getResource("net/irisshaders/iris/pipeline/programs/ExtendedShader.class") != null;
        }
        if (mixin.equals("IrisDepthTargetsMixin")) {
            return TacztMixinPlugin.class.getClassLoader().getResource("net/irisshaders/iris/targets/Blaze3dRenderTargetExt.class") != null;
        }
        if (mixin.equals("IrisScopeStencilMixin")) {
            // Unlike the other Iris mixins, this one is opt-in through a property.
            return Boolean.getBoolean("taczt.render.scopeStencilEarly")
                && TacztMixinPlugin.class.getClassLoader().getResource("net/irisshaders/iris/pipeline/IrisRenderingPipeline.class") != null;
        }
        // Any value other than "true" disables the cursor mixin.
        if (mixin.equals("AnimationChannelCursorMixin")
            && !Boolean.parseBoolean(System.getProperty("taczt.animation.cursor", "true"))) {
            return false;
        }
        if (ACCELERATED_RENDERING_MIXINS.contains(mixin) && !acceleratedRenderingLoaded()) {
            return false;
        }
        if (PROFILING_MIXINS.contains(mixin) && !DETAILED_PROFILING) {
            return false;
        }

        // By this point, profiling mixins are left only if DETAILED_PROFILING is on, so the
        // frame-only test below drops them only when both flags are set.
        if (!arcanaLoaded()) {
            return !FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(mixin);
        }

        // For example, with profiling on and TACZ Expands present, EntityBulletRenderProfileMixin
        // is rejected here.
        return !ARCANA_RENDER_MIXINS.contains(mixin)
            && (!FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(mixin));
    }

    /**
     * Reads only member signatures by skipping code, debug info and frames. A missing class file
     * or any exception gives false.
     */
    static boolean hasNativePassThroughBlockCache() {
        String resource = "com/tacz/guns/config/util/AmmoBlockConfigRead.class";
        String descriptor = "(Lnet/minecraft/world/level/block/state/BlockState;)Z";
        ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
        // try-with-resources accepts a null resource, so a missing loader or class file reaches
        // the null check without failing.
        try (InputStream input = loader == null ? null : loader.getResourceAsStream(resource)) {
            if (input == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            new ClassReader(input).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node.methods.stream().anyMatch(method ->
                method.name.equals("canPassThrough") && method.desc.equals(descriptor));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Looks for renderAttachment with the nine-parameter descriptor, the last parameter being a
     * Consumer; a missing class file or any exception means the legacy API.
     */
    private static boolean hasModernAttachmentRenderApi() {
        String resource = "com/tacz/guns/client/model/functional/AttachmentRender.class";
        String renderDescriptor = "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lcom/tacz/guns/api/item/attachment/AttachmentType;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemDisplayContext;IILnet/minecraft/client/renderer/MultiBufferSource;Ljava/util/function/Consumer;)V";
        ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
        try (InputStream input = loader == null ? null : loader.getResourceAsStream(resource)) {
            if (input == null) {
                return false;
            }
            ClassNode node = new ClassNode();
            new ClassReader(input).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node.methods.stream()
                .anyMatch(method -> method.name.equals("renderAttachment") && method.desc.equals(renderDescriptor));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean acceleratedRenderingLoaded() {
        try {
            // Any Throwable from the lookup gives false.
            return ModList.get().isLoaded("acceleratedrendering");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries ModList first, then looks for marker class files through the plugin's loader and then
     * the thread context loader; any Throwable falls through to the next step or to false.
     */
    private static boolean arcanaLoaded() {
        try {
            if (ModList.get().isLoaded("taczexpands")) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        String[] markers = {
            "group/taczexpands/client/mixin/MixinBedrockGunModel.class",
            "group/taczexpands/coremod/TACZExpandsPlugin.class"
        };
        try {
            ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
            if (loader != null) {
                for (String marker : markers) {
                    if (loader.getResource(marker) != null) {
                        return true;
                    }
                }
            }
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (contextLoader != null) {
                for (String marker : markers) {
                    if (contextLoader.getResource(marker) != null) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
