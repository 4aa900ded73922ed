// Stand-in for the gun mod's EntityBulletRenderer (draws a bullet's model and its tracer), written from the mod's callers.
// The entity render entry point is named render here, as the mod's bullet-renderer mixin writes it.
package com.tacz.guns.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public class EntityBulletRenderer {
    /** Tracer width in blocks. */
    public static final float TRACER_WIDTH = 0.02F;
    private final ResourceLocation tracerTexture = new ResourceLocation("tacz", "textures/entity/tracer.png");

    /** The built-in bullet model the tracer is drawn with. */
    public static Optional<BedrockModel> getModel() {
        return InternalAssetLoader.getBedrockModel(InternalAssetLoader.DEFAULT_BULLET_MODEL);
    }

    /** Draws the ammo's model turned along the bullet's flight, then the tracer (lambda$render$0 is the colour fallback). */
    public void render(EntityKineticBullet entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Optional<GunDisplayInstance> display = TimelessAPI.getGunDisplay(entity.getGunDisplayId(), entity.getGunId());
        if (display.isEmpty()) {
            return;
        }
        float[] tracerColor = entity.getTracerColorOverride().orElseGet(() -> display.get().getTracerColor());
        Optional<ClientAmmoIndex> ammoIndex = TimelessAPI.getClientAmmoIndex(entity.getAmmoId());
        if (ammoIndex.isEmpty()) {
            return;
        }
        ClientAmmoIndex ammo = ammoIndex.get();
        BedrockAmmoModel ammoModel = ammo.getAmmoEntityModel();
        ResourceLocation texture = ammo.getAmmoEntityTextureLocation();
        if (ammoModel != null && texture != null) {
            float yaw = Mth.m_14179_(partialTicks, entity.f_19859_, entity.m_146908_());
            float pitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw - 180));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            poseStack.m_85836_();
            poseStack.m_85837_(0, 1.5, 0);
            poseStack.m_85841_(-1, -1, 1);
            ammoModel.render(poseStack, ItemDisplayContext.GROUND, RenderType.m_110470_(texture), packedLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
        if (entity.isTracerAmmo()) {
            float[] ammoColor = ammo.getTracerColor();
            renderTracerAmmo(entity, ammoColor == null ? tracerColor : ammoColor, partialTicks, poseStack, packedLight);
        }
    }

    /** Stretches the bullet model over the distance flown in the last tick, tinted with the tracer colour. */
    public void renderTracerAmmo(EntityKineticBullet bullet, float[] color, float partialTick, PoseStack poseStack, int light) {
        double dx = bullet.m_20185_() - bullet.f_19790_, dy = bullet.m_20186_() - bullet.f_19791_, dz = bullet.m_20189_() - bullet.f_19792_;
        float length = (float) Math.max(1.0, Math.sqrt(dx * dx + dy * dy + dz * dz));
        getModel().ifPresent(model -> {
            poseStack.m_85836_();
            // The bullet model is 1 x 1 x 4 pixels.
            poseStack.m_85841_(TRACER_WIDTH * 16.0F, TRACER_WIDTH * 16.0F, length * 4.0F);
            RenderType type = RenderType.m_110436_(tracerTexture, 15.0F, 15.0F);
            model.render(poseStack, ItemDisplayContext.GROUND, type, light, OverlayTexture.f_118083_, color[0], color[1], color[2], 1.0F);
            poseStack.m_85849_();
        });
    }
}
