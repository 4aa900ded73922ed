/*
 * Decides, for each mixin in the config, whether it is applied. shouldApplyMixin first requires
 * the NeoForge loader class, then inspects TACZ's class files with ASM to choose between legacy
 * and modern rendering mixins and to skip block pass-through mixins TACZ already covers. It then
 * gates the remaining mixins on system properties and on whether other mods' classes or mod ids
 * are present. Every other plugin hook is empty or returns null.
 */
package org.galderen.taczt.platform.v21.mixin;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.galderen.taczt.platform.v21.PlatformMods;
import org.galderen.taczt.platform.v21.core.PoseStackCompatibility;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class TacztMixinPlugin implements IMixinConfigPlugin {
    /**
     * On unless the property is set to something other than true; read once when the class
     * initializes.
     */
    private static final boolean OPTIMIZATIONS_ENABLED =
        Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"));
    /**
     * Off unless the property is set to true.
     */
    private static final boolean FRAME_ONLY_BENCHMARK = Boolean.getBoolean("taczt.benchmark.frameOnly");
    /**
     * Either render or bullet profiling turns on the PROFILING_MIXINS.
     */
    private static final boolean DETAILED_PROFILING =
        Boolean.getBoolean("taczt.profile.render") || Boolean.getBoolean("taczt.profile.bullets");
    /**
     * Applied only with detailed profiling, and dropped in a frame-only benchmark.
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
     * Skipped whenever arcanaLoaded reports the other mod present.
     */
    private static final Set<String> ARCANA_RENDER_MIXINS = Set.of(
        "AttachmentRenderMixin",
        "BedrockModelMixin",
        "BedrockGunModelMixin",
        "EntityBulletRenderProfileMixin"
    );
    /**
     * Applied only when the acceleratedrendering mod id is loaded.
     */
    private static final Set<String> ACCELERATED_RENDERING_MIXINS = Set.of(
        "AcceleratedBedrockPartCacheMixin",
        "AcceleratedRenderStateMixin"
    );

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        try {
            // Looks the class up without initializing it; if this plugin's loader cannot see it,
            // no mixin from this config applies.
            Class.forName("net.neoforged.fml.loading.FMLLoader", false, TacztMixinPlugin.class.getClassLoader());
        } catch (ClassNotFoundException wrongLoader) {
            return false;
        }
        String simpleName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // Recomputed on each call by reading the class file again.
        boolean modernAttachmentApi = hasModernAttachmentRenderApi();
        // Checked before the optimization switch, so when TACZ has its own canPassThrough these
        // two mixins stay off even with optimizations disabled.
        if (hasNativePassThroughBlockCache() && (
            simpleName.equals("BlockRayTraceMixin")
                || simpleName.equals("TaczConfigLifecycleMixin")
        )) {
            return false;
        }
        // The two sets pair up by name; at most one member of each pair passes this step, chosen
        // by the attachment API check.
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
        if (legacyRenderMixins.contains(simpleName) && modernAttachmentApi) {
            return false;
        }
        if (modernRenderMixins.contains(simpleName) && !modernAttachmentApi) {
            return false;
        }
        // Pass-profiling mixins need both the property and the named class, regardless of the
        // optimization switch.
        if (mixinClassName.endsWith(".IrisCompositeProfileMixin")
            || mixinClassName.endsWith(".IrisFinalProfileMixin")
            || mixinClassName.endsWith(".IrisShadowProfileMixin")) {
            return Boolean.getBoolean("taczt.profile.passes")
                && TacztMixinPlugin.class.getClassLoader()
                    .getResource("net/irisshaders/iris/pipeline/CompositeRenderer.class") != null;
        }
        // With optimizations off, only the first-person benchmark set runs, and only if that
        // property is on: the lifecycle mixin, the GPU model mixin matching the attachment API,
        // and, with pass profiling, the matching scope geometry mixin; every other name returns
        // false.
        if (!OPTIMIZATIONS_ENABLED) {
            return Boolean.getBoolean("taczt.benchmark.firstperson") && (
                simpleName.equals("GpuMinecraftLifecycleMixin")
                    || simpleName.equals(modernAttachmentApi ? "GpuBedrockModelModernMixin" : "GpuBedrockModelMixin")
                    || (Boolean.getBoolean("taczt.profile.passes") && simpleName.equals(
                        modernAttachmentApi ? "ScopeGeometryModernMixin" : "ScopeGeometryMixin"
                    ))
            );
        }
        if (simpleName.equals("BedrockGunModelMixin") && modernAttachmentApi) {
            return false;
        }
        // Applied only when the class named in PoseStackCompatibility is absent.
        if (simpleName.equals("PoseStackMixin")
            && !PoseStackCompatibility.useLocalPool(TacztMixinPlugin.class.getClassLoader())) {
            return false;
        }
        // On by default through the property, and needs the named mesh class.
        if (simpleName.equals("MeshLoaderConsumerMixin")) {
            return Boolean.parseBoolean(System.getProperty("taczt.render.meshLoader", "true"))
                && TacztMixinPlugin.class.getClassLoader()
                    .getResource("com/example/taczmeshloader/core/PolyMesh.class") != null;
        }
        // Each of these three needs its own named class present.
        if (simpleName.equals("IrisShaderSourceMixin")) {
            return TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/pipeline/programs/ShaderCreator.class") != null;
        }
        if (simpleName.equals("IrisDirectUniformMixin")) {
            return TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/pipeline/programs/ExtendedShader.class") != null;
        }
        if (simpleName.equals("IrisDepthTargetsMixin")) {
            return TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/targets/Blaze3dRenderTargetExt.class") != null;
        }
        // Opt-in: the property defaults to false.
        if (simpleName.equals("IrisScopeStencilMixin")) {
            return Boolean.getBoolean("taczt.render.scopeStencilEarly") && TacztMixinPlugin.class.getClassLoader()
                .getResource("net/irisshaders/iris/pipeline/IrisRenderingPipeline.class") != null;
        }
        // Opt-out: the cursor property defaults to true.
        if (simpleName.equals("AnimationChannelCursorMixin")
            && !Boolean.parseBoolean(System.getProperty("taczt.animation.cursor", "true"))) {
            return false;
        }
        if (ACCELERATED_RENDERING_MIXINS.contains(simpleName) && !acceleratedRenderingLoaded()) {
            return false;
        }
        // Example: BedrockModelMixin with the legacy API, optimizations on and no profiling
        // property passes every earlier check and is rejected here.
        if (PROFILING_MIXINS.contains(simpleName) && !DETAILED_PROFILING) {
            return false;
        }
        // Without the other mod, everything still left applies except profiling mixins in a
        // frame-only benchmark; with it, ARCANA_RENDER_MIXINS are dropped as well.
        if (!arcanaLoaded()) {
            return !FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(simpleName);
        }
        return !ARCANA_RENDER_MIXINS.contains(simpleName)
            && (!FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(simpleName));
    }

    /**
     * Reads the class bytes with ASM instead of loading the class, so TACZ's class is not loaded
     * before mixins transform it; only method names and descriptors are needed, hence the skip
     * flags. True only when renderAttachment has exactly this descriptor, and any read failure
     * counts as legacy.
     */
    private static boolean hasModernAttachmentRenderApi() {
        String classResource = "com/tacz/guns/client/model/functional/AttachmentRender.class";
        String methodDescriptor = "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;"
            + "Lcom/tacz/guns/api/item/attachment/AttachmentType;Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/world/item/ItemDisplayContext;IILnet/minecraft/client/renderer/MultiBufferSource;"
            + "Ljava/util/function/Consumer;)V";
        ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
        try (InputStream stream = loader == null ? null : loader.getResourceAsStream(classResource)) {
            if (stream == null) {
                return false;
            }
            ClassNode target = new ClassNode();
            new ClassReader(stream).accept(target, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return target.methods.stream()
                .anyMatch(method -> method.name.equals("renderAttachment") && method.desc.equals(methodDescriptor));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Same ASM probe: true only when AmmoBlockConfigRead declares canPassThrough taking a
     * BlockState and returning boolean.
     */
    static boolean hasNativePassThroughBlockCache() {
        String classResource = "com/tacz/guns/config/util/AmmoBlockConfigRead.class";
        String methodDescriptor = "(Lnet/minecraft/world/level/block/state/BlockState;)Z";
        ClassLoader loader = TacztMixinPlugin.class.getClassLoader();
        try (InputStream stream = loader == null ? null : loader.getResourceAsStream(classResource)) {
            if (stream == null) {
                return false;
            }
            ClassNode target = new ClassNode();
            new ClassReader(stream).accept(target, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return target.methods.stream()
                .anyMatch(method -> method.name.equals("canPassThrough") && method.desc.equals(methodDescriptor));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean acceleratedRenderingLoaded() {
        try {
            // Any Throwable from the lookup counts as not loaded.
            return PlatformMods.get().isLoaded("acceleratedrendering");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Detects TACZ Expands through the platform mod list, falling back to
     * looking up its marker classes on the plugin and context class loaders.
     */
    private static boolean arcanaLoaded() {
        try {
            if (PlatformMods.get().isLoaded("taczexpands")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // The plugin's loader is searched before the thread context loader, and errors from either
        // count as absent.
        String[] markers = {
            "group/taczexpands/client/mixin/MixinBedrockGunModel.class",
            "group/taczexpands/coremod/TACZExpandsPlugin.class",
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
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the config's default refmap.
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
