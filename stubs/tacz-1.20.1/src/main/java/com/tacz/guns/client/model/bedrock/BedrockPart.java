// Stand-in for the gun mod's BedrockPart (a model bone: local transform, cubes, child bones), written from the mod's callers.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tacz.guns.compat.ar.ARCompat;
import com.tacz.guns.compat.ar.ARCompatImpl;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;

public class BedrockPart {
    public final String name;
    public final List<BedrockCube> cubes = new ArrayList<>();
    public final List<BedrockPart> children = new ArrayList<>();
    public final Quaternionf additionalQuaternion = new Quaternionf();
    /** Pivot position in pixels. */
    public float x, y, z;
    /** Rotation in radians, applied Z, then Y, then X. */
    public float xRot, yRot, zRot;
    public float xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
    /** Extra translation in blocks, applied before the pivot. */
    public float offsetX, offsetY, offsetZ;
    public boolean visible = true;

    public BedrockPart(String name) {
        this.name = name;
    }

    public void render(PoseStack poseStack, ItemDisplayContext transformType, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, transformType, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Draws this bone and its children under the bone's own transform. */
    public void render(PoseStack poseStack, ItemDisplayContext transformType, VertexConsumer consumer, int light, int overlay,
                       float red, float green, float blue, float alpha) {
        if (!visible) {
            return;
        }
        poseStack.m_85836_();
        translateAndRotateAndScale(poseStack);
        renderContent(poseStack, transformType, consumer, light, overlay, red, green, blue, alpha);
        for (BedrockPart child : children) {
            child.render(poseStack, transformType, consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    protected void renderContent(PoseStack poseStack, ItemDisplayContext transformType, VertexConsumer consumer, int light, int overlay,
                                 float red, float green, float blue, float alpha) {
        compile(poseStack.m_85850_(), consumer, light, overlay, red, green, blue, alpha);
    }

    /** Writes this bone's own cubes (not its children) under the given pose; the accelerated-rendering mod draws its mesh instead. */
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float red, float green, float blue, float alpha) {
        if (ARCompat.shouldAccelerate()) {
            ARCompatImpl.renderPart(this, pose, consumer, light, overlay, red, green, blue, alpha);
            return;
        }
        for (BedrockCube cube : cubes) {
            cube.compile(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    /** Offset, pivot (pixels / 16), Z/Y/X rotations, additional rotation, then scale. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        poseStack.m_252880_(offsetX, offsetY, offsetZ);
        poseStack.m_252880_(x / 16.0F, y / 16.0F, z / 16.0F);
        if (zRot != 0.0F) {
            poseStack.m_252781_(Axis.f_252403_.m_252961_(zRot));
        }
        if (yRot != 0.0F) {
            poseStack.m_252781_(Axis.f_252436_.m_252961_(yRot));
        }
        if (xRot != 0.0F) {
            poseStack.m_252781_(Axis.f_252529_.m_252961_(xRot));
        }
        poseStack.m_252781_(additionalQuaternion);
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.m_85841_(xScale, yScale, zScale);
        }
    }
}
