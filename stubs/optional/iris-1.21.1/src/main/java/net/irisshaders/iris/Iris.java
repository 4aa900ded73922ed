// Stand-in for Iris (1.21.1)'s Iris class, written from the mod's callers: the current pack name (IrisGpuBridge) and
// createPipeline (IrisScopeStencilMixin's target), and the pipeline of the pack in use, which the frame runs.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.minecraft.client.Minecraft;

/**
 * The shader pack in use. No pack is the default: the stand-in reads no pack files, but the system property
 * {@code iris.shaderPack} (a pack file name) stands in for the pack chosen in Iris's settings; any name selects the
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

    /** The pipeline the frames use, created on first use (on the render thread, with GL), or null without a pack or GL. */
    public static IrisRenderingPipeline getPipeline() {
        if (pipeline == null && Minecraft.getInstance() != null && Minecraft.getInstance().getWindow() != null) {
            pipeline = createPipeline();
        }
        return pipeline;
    }
}
