/*
 * Speeds up bullet rendering in three ways. getModel is short-circuited with a model remembered in
 * BulletModelCache. render is fully replaced by a version that resolves the gun display and ammo
 * index through BulletRenderLookupCache. The tracer lambda's energySwirl render-type call is
 * routed through BulletRenderTypeCache. render draws the ammo model, if any, and then the tracer,
 * and it draws nothing when either lookup comes back empty.
 */
package org.galderen.taczt.platform.fabric.v21.mixin.client;

import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.entity.EntityKineticBullet;

import java.util.Optional;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.galderen.taczt.platform.fabric.v21.client.BulletModelCache;
import org.galderen.taczt.platform.fabric.v21.client.BulletRenderLookupCache;
import org.galderen.taczt.platform.fabric.v21.client.BulletRenderTypeCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = EntityBulletRenderer.class, remap = false)
public abstract class EntityBulletRendererMixin {
    @Shadow
    public abstract void renderTracerAmmo(EntityKineticBullet bullet, float[] tracerCol, float partialTicks, class_4587 matrixStack, int packedLight);

    /**
     * If the cache holds a model, setting the return value cancels the call, so the original
     * lookup is skipped.
     */
    @Inject(method = "getModel", at = @At("HEAD"), cancellable = true, require = 1)
    private static void taczt$reuseDefaultBulletModel(CallbackInfoReturnable<Optional<BedrockModel>> callback) {
        BedrockModel cached = BulletModelCache.get();
        if (cached != null) {
            callback.setReturnValue(Optional.of(cached));
        }
    }

    /**
     * Reached only when the original body ran, which means the cache was empty. An empty Optional
     * leaves the cache unchanged.
     */
    @Inject(method = "getModel", at = @At("RETURN"), require = 1)
    private static void taczt$cacheDefaultBulletModel(CallbackInfoReturnable<Optional<BedrockModel>> callback) {
        callback.getReturnValue().ifPresent(BulletModelCache::set);
    }

    /**
     * Unlike the original, this version takes its display and ammo data from
     * BulletRenderLookupCache.
     */
    @Overwrite(remap = false)
    public void render(EntityKineticBullet bullet, float entityYaw, float partialTicks, class_4587 poseStack, class_4597 buffer, int packedLight) {
        class_2960 gunDisplay = bullet.getGunDisplayId();
        class_2960 gunId = bullet.getGunId();
        Optional<GunDisplayInstance> gunDisplayInstance = BulletRenderLookupCache.getGunDisplay(gunDisplay, gunId);
        GunDisplayInstance display;
        float[] tracerCol;
        if (gunDisplayInstance.isPresent()) {
            display = gunDisplayInstance.get();
            // The bullet's own tracer colour override wins over the display's colour. The ammo
            // index colour below can still replace both.
            tracerCol = bullet.getTracerColorOverride().orElse(display.getTracerColor());
        } else {
            // Without a gun display, neither the model nor the tracer is drawn.
            return;
        }

        class_2960 ammoId = bullet.getAmmoId();
        Optional<ClientAmmoIndex> ammoIndex = BulletRenderLookupCache.getAmmoIndex(ammoId);
        ClientAmmoIndex ammoIndexGet;
        if (ammoIndex.isPresent()) {
            ammoIndexGet = ammoIndex.get();
            BedrockAmmoModel ammoModel = ammoIndexGet.getAmmoEntityModel();
            class_2960 ammoTexture = ammoIndexGet.getAmmoEntityTextureLocation();
            // A missing model or texture skips only the model; a tracer bullet still gets its
            // tracer below.
            if (ammoModel != null && ammoTexture != null) {
                // These two rotations are applied before the push, so they stay on the pose stack
                // for the renderTracerAmmo call below.
                poseStack.method_22907(class_7833.field_40716.rotationDegrees(class_3532.method_16439(partialTicks, bullet.field_5982, bullet.method_36454()) - 180.0F));
                poseStack.method_22907(class_7833.field_40714.rotationDegrees(class_3532.method_16439(partialTicks, bullet.field_6004, bullet.method_36455())));
                // The offset and the scale of -1, -1, 1 (flipping X and Y) apply only to the ammo
                // model and are popped before the tracer is drawn.
                poseStack.method_22903();
                poseStack.method_22904(0.0, 1.5, 0.0);
                poseStack.method_22905(-1.0F, -1.0F, 1.0F);
                ammoModel.render(poseStack, class_811.field_4318, class_1921.method_23689(ammoTexture), packedLight, class_4608.field_21444);
                poseStack.method_22909();
            }
        } else {
            // An unknown ammo id also suppresses the tracer, because the tracer colour needs
            // ammoIndexGet.
            return;
        }

        if (bullet.isTracerAmmo()) {
            // Colour precedence: the ammo index colour when it is non-null, otherwise tracerCol.
            // For example, with a null index colour and a bullet override present, the override
            // colour is used.
            float[] indexTracerColor = ammoIndexGet.getTracerColor();
            this.renderTracerAmmo(bullet, indexTracerColor != null ? indexTracerColor : tracerCol, partialTicks, poseStack, packedLight);
        }
    }

    /**
     * Targets the synthetic lambda inside renderTracerAmmo; require = 1 makes mixin application
     * fail if that lambda's energySwirl call cannot be found.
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
    private class_1921 taczt$reuseTracerRenderType(class_2960 texture, float u, float v) {
        // Passes the same texture and offsets on, so the cached render type replaces the one
        // energySwirl would have built.
        return BulletRenderTypeCache.tracerEnergySwirl(texture, u, v);
    }
}
