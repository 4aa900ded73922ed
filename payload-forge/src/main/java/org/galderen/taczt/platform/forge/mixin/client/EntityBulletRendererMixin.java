/*
 * Client mixin for the bullet entity renderer that sends its repeated lookups through shared
 * caches. The default bullet model produced by getModel is kept in BulletModelCache. render is
 * replaced so the gun display and ammo index come from BulletRenderLookupCache. The tracer's
 * energySwirl render type comes from BulletRenderTypeCache. render draws the ammo model first and
 * then, for tracer ammo, calls the shadowed renderTracerAmmo; the render type redirect acts inside
 * that method's lambda.
 */
package org.galderen.taczt.platform.forge.mixin.client;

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

import org.galderen.taczt.platform.forge.client.BulletModelCache;
import org.galderen.taczt.platform.forge.client.BulletRenderLookupCache;
import org.galderen.taczt.platform.forge.client.BulletRenderTypeCache;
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
     * Bound to the target's own tracer method so the replaced render can still draw tracers.
     */
    @Shadow
    public abstract void renderTracerAmmo(EntityKineticBullet bullet, float[] color, float partialTick, PoseStack poseStack, int light);

    /**
     * On a cache hit this HEAD callback sets the return value and returns at once, so neither the
     * body of getModel nor the RETURN hook below runs. A null from the cache falls through to the
     * normal body.
     */
    @Inject(method = "getModel", at = @At("HEAD"), cancellable = true, require = 1)
    private static void taczt$reuseDefaultBulletModel(CallbackInfoReturnable<Optional<BedrockModel>> cir) {
        BedrockModel cached = BulletModelCache.get();
        if (cached != null) {
            cir.setReturnValue(Optional.of(cached));
        }
    }

    /**
     * Stores whatever getModel produced. An empty Optional leaves the cache as it was, so a later
     * call tries again.
     */
    @Inject(method = "getModel", at = @At("RETURN"), require = 1)
    private static void taczt$cacheDefaultBulletModel(CallbackInfoReturnable<Optional<BedrockModel>> cir) {
        cir.getReturnValue().ifPresent(BulletModelCache::set);
    }

    // Replaces the renderer to resolve gun display and ammo index through cached lookups
    @Overwrite
    public void render(EntityKineticBullet entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        Optional<GunDisplayInstance> optional = BulletRenderLookupCache.getGunDisplay(entity.getGunDisplayId(), entity.getGunId());
        // A bullet whose gun display cannot be resolved draws nothing, not even its tracer.
        if (optional.isEmpty()) {
            return;
        }
        float[] tracerColor = entity.getTracerColorOverride().orElse(optional.get().getTracerColor());
        Optional<ClientAmmoIndex> ammoIndexOptional = BulletRenderLookupCache.getAmmoIndex(entity.getAmmoId());
        // A missing ammo index also skips both the model and the tracer.
        if (ammoIndexOptional.isEmpty()) {
            return;
        }
        ClientAmmoIndex ammo = ammoIndexOptional.get();
        BedrockAmmoModel ammoModel = ammo.getAmmoEntityModel();
        ResourceLocation texture = ammo.getAmmoEntityTextureLocation();
        // The model and the tracer are independent: a null model or texture skips only the model
        // draw.
        if (ammoModel != null && texture != null) {
            float yaw = Mth.m_14179_(partialTicks, entity.f_19859_, entity.m_146908_());
            float pitch = Mth.m_14179_(partialTicks, entity.f_19860_, entity.m_146909_());
            // Yaw minus 180, then pitch, are applied to the caller's poseStack outside the
            // m_85836_/m_85849_ pair, so they also carry into the tracer call below.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw - 180));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
            poseStack.m_85836_();
            poseStack.m_85837_(0, 1.5, 0);
            poseStack.m_85841_(-1, -1, 1);
            RenderType renderType = RenderType.m_110470_(texture);
            ammoModel.render(poseStack, ItemDisplayContext.GROUND, renderType, packedLight, OverlayTexture.f_118083_);
            poseStack.m_85849_();
        }
        if (entity.isTracerAmmo()) {
            float[] ammoTracerColor = ammo.getTracerColor();
            float[] color = ammoTracerColor == null ? tracerColor : ammoTracerColor;
            this.renderTracerAmmo(entity, color, partialTicks, poseStack, packedLight);
        }
    }

    /**
     * remap = true lets the energySwirl target be remapped even though the class sets remap =
     * false. Each matching call in the lambda goes to the cache with the same texture, u and v
     * arguments.
     */
    @Redirect(method = "lambda$renderTracerAmmo$1", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;energySwirl(Lnet/minecraft/resources/ResourceLocation;FF)Lnet/minecraft/client/renderer/RenderType;"), require = 1, remap = true)
    private RenderType taczt$reuseTracerRenderType(ResourceLocation texture, float u, float v) {
        return BulletRenderTypeCache.tracerEnergySwirl(texture, u, v);
    }
}
