// Stand-in for Minecraft 1.20.1's Model (SRG member names), written from the mod's callers.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import java.util.function.Function;

public abstract class Model {
    protected final Function<ResourceLocation, RenderType> renderType;

    protected Model(Function<ResourceLocation, RenderType> renderType) { this.renderType = renderType; }

    /** renderType(texture) */
    public final RenderType m_103119_(ResourceLocation texture) { return renderType.apply(texture); }

    /** renderToBuffer(pose, consumer, light, overlay, red, green, blue, alpha) */
    public abstract void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                                 float red, float green, float blue, float alpha);
}
