/*
 * Changes bullet rendering in three places. getModel serves a model held by BulletModelCache;
 * render is replaced by a version that resolves the gun display and ammo index through
 * BulletRenderLookupCache; the tracer's energySwirl render type comes from BulletRenderTypeCache.
 * The getModel head hook answers with the cached model once one exists, and its return hook stores
 * any present result. render draws the ammo model rotated to the bullet's interpolated yaw and
 * pitch, then the tracer through the shadowed renderTracerAmmo.
 */
package org.galderen.taczt.platform.v21.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

import org.galderen.taczt.platform.v21.client.BulletModelCache;
import org.galderen.taczt.platform.v21.client.BulletRenderLookupCache;
import org.galderen.taczt.platform.v21.client.BulletRenderTypeCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityBulletRenderer.class, remap = false)
public abstract class EntityBulletRendererMixin {
    /**
     * While BulletModelCache holds no model the original getModel runs; once it holds one, that
     * model is returned and the original lookup is skipped.
     */
    @Inject(method = "getModel", at = @At("HEAD"), cancellable = true, require = 1)
    private static void taczt$reuseDefaultBulletModel(CallbackInfoReturnable<Optional<BedrockModel>> cir) {
        BedrockModel model = BulletModelCache.get();
        if (model != null) {
            cir.setReturnValue(Optional.of(model));
        }
    }

    /**
     * Stores any present result, so the first successful getModel fills the cache; an empty
     * Optional leaves it as it was.
     */
    @Inject(method = "getModel", at = @At("RETURN"), require = 1)
    private static void taczt$cacheDefaultBulletModel(CallbackInfoReturnable<Optional<BedrockModel>> cir) {
        cir.getReturnValue().ifPresent(BulletModelCache::set);
    }

    /**
     * A missing gun display or ammo index returns before anything is drawn, the tracer included.
     */
    @Overwrite
    public void render(
            EntityKineticBullet entity, float entityYaw, float partialTicks,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight
    ) {
        Optional<GunDisplayInstance> gunDisplayOptional = BulletRenderLookupCache.getGunDisplay(entity.getGunDisplayId(), entity.getGunId());
        if (gunDisplayOptional.isEmpty()){
            return;
        }
        // A tracer color override on the entity takes priority over the gun display's tracer
        // color.
        float[] tracerColor = entity.getTracerColorOverride().orElse(gunDisplayOptional.get().getTracerColor());

        ResourceLocation ammoId = entity.getAmmoId();
        Optional<ClientAmmoIndex> indexOptional = BulletRenderLookupCache.getAmmoIndex(ammoId);
        if (indexOptional.isEmpty()) {
            return;
        }
        ClientAmmoIndex index = indexOptional.get();
        BedrockAmmoModel ammoModel = index.getAmmoEntityModel();
        ResourceLocation texture = index.getAmmoEntityTextureLocation();
        if (ammoModel != null && texture != null) {
            // Yaw and pitch are interpolated by partialTicks. For example, yRotO 10, yRot 20 and
            // partialTicks 0.5 give 15, which is applied as a -165 degree rotation about Y.
            float yRot = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
            poseStack.mulPose(Axis.YP.rotationDegrees(yRot - 180));
            float xRot = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
            poseStack.mulPose(Axis.XP.rotationDegrees(xRot));
            // Both rotations above stay applied after popPose, so the tracer is drawn in the
            // bullet's rotated frame; only the translate and the axis flip below are undone.
            poseStack.pushPose();
            poseStack.translate(0.0, 1.5, 0.0);
            poseStack.scale(-1.0F, -1.0F, 1.0F);
            ammoModel.render(
                    poseStack,
                    ItemDisplayContext.GROUND,
                    RenderType.entityTranslucentCull(texture),
                    packedLight,
                    OverlayTexture.NO_OVERLAY
            );
            poseStack.popPose();
        }
        // A non-null tracer color on the ammo index takes priority over both the entity override
        // and the gun color chosen above.
        if (entity.isTracerAmmo()){
            float[] indexTracerColor = index.getTracerColor();
            renderTracerAmmo(entity, indexTracerColor != null ? indexTracerColor : tracerColor, partialTicks, poseStack, packedLight);
        }
    }

    /**
     * Each energySwirl call in the tracer lambda is answered by BulletRenderTypeCache with the
     * same texture and offsets. remap = true lets this Minecraft method reference be remapped even
     * though the class-level remap is false.
     */
    @Redirect(
            method = "lambda$renderTracerAmmo$1",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/RenderType;energySwirl(Lnet/minecraft/resources/ResourceLocation;FF)Lnet/minecraft/client/renderer/RenderType;"
            ),
            require = 1,
            remap = true
    )
    private RenderType taczt$reuseTracerRenderType(ResourceLocation texture, float uOffset, float vOffset) {
        return BulletRenderTypeCache.tracerEnergySwirl(texture, uOffset, vOffset);
    }

    /**
     * Shadows the target's own renderTracerAmmo so the replaced render can call it.
     */
    @Shadow
    public abstract void renderTracerAmmo(
            EntityKineticBullet entity, float[] tracerColor, float partialTicks,
            PoseStack poseStack, int packedLight
    );
}
