/*
 * Decides for each mixin whether it is applied, using flags read once from system properties at
 * class load and checks for whether certain mods are present. A mixin's simple class name is
 * matched against three fixed sets: profiling mixins, mixins rejected when arcanaLoaded() is true,
 * and mixins that need the "acceleratedrendering" mod. shouldApplyMixin runs its checks in order
 * and the first rejection wins. The remaining callbacks are empty or return null.
 */
package org.galderen.taczt.platform.forge.mixin;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.ModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class TacztMixinPlugin implements IMixinConfigPlugin {
    /**
     * Defaults to true when the property is unset. An explicit value other than "true" (ignoring
     * case), such as "yes", disables every mixin.
     */
    private static final boolean OPTIMIZATIONS_ENABLED =
            Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"));
    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
     */
    private static final boolean FRAME_ONLY_BENCHMARK = Boolean.getBoolean("taczt.benchmark.frameOnly");
    /**
     * Either property being true turns the profiling mixins on.
     */
    private static final boolean DETAILED_PROFILING = Boolean.getBoolean("taczt.profile.render")
            || Boolean.getBoolean("taczt.profile.bullets");
    private static final Set<String> PROFILING_MIXINS = Set.of(
            "BedrockModelMixin",
            "BedrockGunModelProfileMixin",
            "EntityBulletRenderProfileMixin",
            "GunItemRenderProfileMixin"
    );
    /**
     * BedrockModelMixin and EntityBulletRenderProfileMixin appear both here and in
     * PROFILING_MIXINS, so either set can reject them.
     */
    private static final Set<String> ARCANA_RENDER_MIXINS = Set.of(
            "AttachmentRenderMixin",
            "BedrockModelMixin",
            "BedrockGunModelMixin",
            "EntityBulletRenderProfileMixin"
    );
    private static final Set<String> ACCELERATED_RENDERING_MIXINS = Set.of(
            "AcceleratedBedrockPartCacheMixin",
            "AcceleratedRenderStateMixin"
    );

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves the refmap to the one named in the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!OPTIMIZATIONS_ENABLED) {
            return false;
        }
        // Keeps the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
        // is kept.
        String shortName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        if (ACCELERATED_RENDERING_MIXINS.contains(shortName) && !acceleratedRenderingLoaded()) {
            return false;
        }
        // With DETAILED_PROFILING false, every profiling mixin is rejected here.
        // FRAME_ONLY_BENCHMARK can therefore only change the outcome when profiling is on.
        if (PROFILING_MIXINS.contains(shortName) && !DETAILED_PROFILING) {
            return false;
        }
        // Example: with profiling on, frameOnly on and no arcana, BedrockGunModelProfileMixin gets
        // false and AttachmentRenderMixin gets true.
        if (!arcanaLoaded()) {
            return !FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(shortName);
        }
        // Example: with arcana present, AttachmentRenderMixin gets false, while
        // BedrockGunModelProfileMixin still applies when profiling is on and frameOnly is off.
        return !ARCANA_RENDER_MIXINS.contains(shortName)
                && (!FRAME_ONLY_BENCHMARK || !PROFILING_MIXINS.contains(shortName));
    }

    /**
     * Any Throwable from the mod list lookup is treated as the mod being absent.
     */
    private static boolean acceleratedRenderingLoaded() {
        try {
            return ModList.get().isLoaded("acceleratedrendering");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Asks the loaded-mod list first; a Throwable or a false answer falls through to the resource
     * checks. It then looks for either of two class files on this class's loader and then on the
     * thread context loader, returning true on the first hit.
     */
    private static boolean arcanaLoaded() {
        try {
            if (ModList.get().isLoaded("taczexpands")) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        String[] markers = new String[] {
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
        // Reached when both loaders are null, neither finds a marker, or a lookup throws.
        return false;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // null means the plugin adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
