// Stand-in for the gun mod's (Forge 1.20.1 build) entry: registers its items and common config (tacz-common.toml),
// and on the client its item, first-person, bullet and HUD renderers, the resource reload of its built-in gun pack,
// the gun the player starts with and a tracer in flight. LoadingConfigEvent subscribes itself on the mod bus.
package com.tacz.guns;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.client.gui.overlay.GunHudOverlay;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.config.common.AmmoConfig;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.init.ModItems;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInClient;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLLoader;

@Mod(GunMod.MOD_ID)
public final class GunMod {
    public static final String MOD_ID = "tacz";
    public static final ResourceLocation M4A1 = new ResourceLocation(MOD_ID, "m4a1");
    public static final ResourceLocation SCOPE = new ResourceLocation(MOD_ID, "scope_acog_ta31");
    public static final ResourceLocation LASER = new ResourceLocation(MOD_ID, "laser_sight");

    public GunMod() {
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(MOD_ID, "modern_kinetic_gun"), ModItems.MODERN_KINETIC_GUN);
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(MOD_ID, "attachment"), ModItems.ATTACHMENT);
        ForgeConfigSpec.Builder common = new ForgeConfigSpec.Builder();
        AmmoConfig.init(common);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, common.build(), "tacz-common.toml");
        if (FMLLoader.getDist() == Dist.CLIENT) {
            clientSetup();
        }
    }

    private static void clientSetup() {
        GunItemRendererWrapper gunRenderer = new GunItemRendererWrapper();
        StandInClient.ITEM_RENDERERS.put(ModItems.MODERN_KINETIC_GUN, gunRenderer);
        StandInClient.HAND_RENDERERS.put(ModItems.MODERN_KINETIC_GUN, (player, stack, pose, buffers, light, partialTick) ->
                gunRenderer.renderFirstPerson(player, stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, pose, buffers, light, partialTick));
        EntityBulletRenderer bulletRenderer = new EntityBulletRenderer();
        StandInClient.ENTITY_RENDERERS.put(EntityKineticBullet.class, (entity, partialTick, pose, buffers, light) ->
                bulletRenderer.render((EntityKineticBullet) entity, entity.m_146908_(), partialTick, pose, buffers, light));
        StandInClient.HUD_LAYERS.add(new GunHudOverlay()::render);
        Minecraft.m_91087_().m_91098_().registerReloadListener(() -> {
            InternalAssetLoader.onResourceReload();
            ClientIndexManager.reload();
        });
        // The gun the player starts with (as a creative tab would hand it out): loaded, automatic, with the scope and the laser on.
        StandInClient.STARTING_ITEMS.add(() -> GunItemBuilder.create().setId(M4A1).setAmmoCount(30).setAmmoInBarrel(true)
                .setFireMode(FireMode.AUTO).putAttachment(AttachmentType.SCOPE, SCOPE).putAttachment(AttachmentType.LASER, LASER).build());
        // A tracer round of the rifle, 8 blocks ahead of the player and 2 blocks on from its last tick.
        StandInClient.STARTING_ENTITIES.add(player -> {
            EntityKineticBullet bullet = new EntityKineticBullet(new EntityType<>(), Minecraft.m_91087_().f_91073_,
                    new ResourceLocation(MOD_ID, "556x45"), M4A1, ModernKineticGunItem.EMPTY_ID, true, null);
            bullet.m_6034_(player.m_20185_(), player.m_20186_() + 1.5, player.m_20189_() - 8);
            bullet.f_19790_ = player.m_20185_();
            bullet.f_19791_ = player.m_20186_() + 1.5;
            bullet.f_19792_ = player.m_20189_() - 6;
            return bullet;
        });
    }
}
