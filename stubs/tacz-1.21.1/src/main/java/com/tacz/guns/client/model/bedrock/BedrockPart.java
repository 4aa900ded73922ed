// Stand-in for the gun mod's (1.21.1 build) BedrockPart: a bone with its own transform, cubes and child bones.
package com.tacz.guns.client.model.bedrock;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.tacz.guns.compat.ar.ARCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;

public class BedrockPart {
    public final String name;
    /** Pivot in model units (1/16 block). */
    public float x;
    public float y;
    public float z;
    /** Rotation in radians, applied Z, then Y, then X. */
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    /** Extra translation in blocks, applied before the pivot (animations move bones with it). */
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    /** Extra rotation applied after the Euler angles (animations rotate bones with it). */
    public Quaternionf additionalQuaternion = new Quaternionf();
    public boolean visible = true;
    public List<BedrockCube> cubes = new ArrayList<>();
    public List<BedrockPart> children = new ArrayList<>();

    public BedrockPart(String name) {
        this.name = name;
    }

    public void render(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, context, consumer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void render(PoseStack poseStack, ItemDisplayContext context, VertexConsumer consumer, int light, int overlay,
                       float red, float green, float blue, float alpha) {
        if (!visible) {
            return;
        }
        poseStack.pushPose();
        translateAndRotateAndScale(poseStack);
        compile(poseStack.last(), consumer, light, overlay, red, green, blue, alpha);
        for (BedrockPart child : children) {
            child.render(poseStack, context, consumer, light, overlay, red, green, blue, alpha);
        }
        poseStack.popPose();
    }

    /** Offset, pivot, Z/Y/X rotations, the extra rotation, scale; steps that change nothing are skipped. */
    public void translateAndRotateAndScale(PoseStack poseStack) {
        if (offsetX != 0.0F || offsetY != 0.0F || offsetZ != 0.0F) {
            poseStack.translate(offsetX, offsetY, offsetZ);
        }
        if (x != 0.0F || y != 0.0F || z != 0.0F) {
            poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        }
        if (zRot != 0.0F) {
            poseStack.mulPose(Axis.ZP.rotation(zRot));
        }
        if (yRot != 0.0F) {
            poseStack.mulPose(Axis.YP.rotation(yRot));
        }
        if (xRot != 0.0F) {
            poseStack.mulPose(Axis.XP.rotation(xRot));
        }
        Quaternionf q = additionalQuaternion;
        if (q.x != 0.0F || q.y != 0.0F || q.z != 0.0F || q.w != 1.0F) {
            poseStack.mulPose(q);
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    /** Writes this bone's own cubes (not its children) at the given pose; while Accelerated Rendering draws, those of its mesh. */
    public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        for (BedrockCube cube : ARCompat.shouldAccelerate() ? ARCompat.partMesh(this) : cubes) {
            cube.compile(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }
}
