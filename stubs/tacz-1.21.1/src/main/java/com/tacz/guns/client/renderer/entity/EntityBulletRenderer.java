// Stand-in for the gun mod's (1.21.1 build) EntityBulletRenderer: draws bullets with their ammo model, and tracers as a glowing
// stretched bullet.
package com.tacz.guns.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public class EntityBulletRenderer extends EntityRenderer<EntityKineticBullet> {
    private static final ResourceLocation TRACER_TEXTURE = ResourceLocation.fromNamespaceAndPath("tacz", "textures/entity/tracer.png");

    public EntityBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** The built-in bullet model, which tracers are drawn with. */
    public static Optional<BedrockModel> getModel() {
        return InternalAssetLoader.getBulletModel();
    }

    public void render(EntityKineticBullet entity, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        Optional<GunDisplayInstance> display = TimelessAPI.getGunDisplay(entity.getGunDisplayId(), entity.getGunId());
        if (display.isEmpty()) {
            return;
        }
        float[] gunTracerColor = entity.getTracerColorOverride().orElse(display.get().getTracerColor());
        TimelessAPI.getClientAmmoIndex(entity.getAmmoId()).ifPresent(index -> {
            BedrockAmmoModel ammoModel = index.getAmmoEntityModel();
            ResourceLocation texture = index.getAmmoEntityTextureLocation();
            if (ammoModel != null && texture != null) {
                poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTicks, entity.yRotO, entity.getYRot()) - 180.0F));
                poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTicks, entity.xRotO, entity.getXRot())));
                poseStack.pushPose();
                poseStack.translate(0.0, 1.5, 0.0);
                poseStack.scale(-1.0F, -1.0F, 1.0F);
                ammoModel.render(poseStack, ItemDisplayContext.GROUND, RenderType.entityTranslucentCull(texture),
                        packedLight, OverlayTexture.NO_OVERLAY);
                poseStack.popPose();
            }
            if (entity.isTracerAmmo()) {
                float[] ammoTracerColor = index.getTracerColor();
                renderTracerAmmo(entity, ammoTracerColor != null ? ammoTracerColor : gunTracerColor, partialTicks,
                        poseStack, packedLight);
            }
        });
    }

    /** The bullet model stretched along the distance flown this tick, glowing in the tracer colour. */
    public void renderTracerAmmo(EntityKineticBullet entity, float[] tracerColor, float partialTicks,
                                 PoseStack poseStack, int packedLight) {
        getModel().ifPresent(model -> {
            poseStack.pushPose();
            poseStack.scale(0.1F, 0.1F, Math.max(0.1F, tracerLength(entity)));
            // The swirl scrolls with the bullet's age, a step per tick over a second: tracers of one age share a look.
            float offset = entity.tickCount % 20 / 20.0F;
            model.render(poseStack, ItemDisplayContext.GROUND,
                    Minecraft.getInstance().renderBuffers().bufferSource()
                            .getBuffer(RenderType.energySwirl(TRACER_TEXTURE, offset, offset)),
                    packedLight, OverlayTexture.NO_OVERLAY, tracerColor[0], tracerColor[1], tracerColor[2], 1.0F);
            poseStack.popPose();
        });
    }

    /** Blocks moved since the last tick. */
    private float tracerLength(EntityKineticBullet entity) {
        double dx = entity.getX() - entity.xOld;
        double dy = entity.getY() - entity.yOld;
        double dz = entity.getZ() - entity.zOld;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
