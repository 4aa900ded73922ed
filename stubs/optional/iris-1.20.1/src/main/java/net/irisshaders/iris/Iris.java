// Stand-in for Oculus (Iris for Forge 1.20.1)'s Iris class, written from the mod's callers: the current pack name (IrisGpuBridge),
// createPipeline (IrisScopeStencilMixin's target) and the pipeline the pack draws with.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.Minecraft;

/**
 * The shader pack in use. No pack is the default: the stand-in loads no pack files, but the system property
 * {@code iris.shaderPack} (a pack file name) stands in for the pack chosen in Iris's settings, and turns on the
 * stand-in's one built-in pack (see IrisRenderingPipeline).
 */
public final class Iris {
    private static final String CURRENT_PACK_NAME = System.getProperty("iris.shaderPack");
    private static IrisRenderingPipeline pipeline;

    private Iris() {
    }

    /** The file name of the pack in use, or null when no shader pack is in use. */
    public static String getCurrentPackName() {
        return CURRENT_PACK_NAME;
    }

    /** The rendering pipeline of the pack in use; without a pack, vanilla rendering needs none (null). */
    public static IrisRenderingPipeline createPipeline() {
        return CURRENT_PACK_NAME == null ? null : new IrisRenderingPipeline();
    }

    /** The pack's pipeline, made on first use once the game has a window (none without a pack or a window). */
    public static IrisRenderingPipeline getPipeline() {
        if (pipeline == null && CURRENT_PACK_NAME != null && Minecraft.m_91087_().m_91268_().handle != 0L) {
            pipeline = createPipeline();
        }
        return pipeline;
    }
}
