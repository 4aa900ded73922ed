// Stand-in for the gun mod's (Forge 1.20.1 build) entry: registers its items, common config (tacz-common.toml) and the
// reader of its gun packs' gun data on the level's data load, and on the client its item, first-person, bullet and HUD
// renderers, the resource reload of its built-in gun pack, the gun the player starts with, and a tracer in flight with
// the blocks and the armor stand on its way. LoadingConfigEvent subscribes itself on the mod bus.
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
import com.tacz.guns.resource.manager.LazyJsonDataManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.StandInClient;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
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
    /** The gun packs' gun data, data/<namespace>/guns/<gun>.json, read again each time a gun's data is looked up. */
    public static final LazyJsonDataManager GUN_DATA = new LazyJsonDataManager("guns");

    public GunMod() {
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(MOD_ID, "modern_kinetic_gun"), ModItems.MODERN_KINETIC_GUN);
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(MOD_ID, "attachment"), ModItems.ATTACHMENT);
        ForgeConfigSpec.Builder common = new ForgeConfigSpec.Builder();
        AmmoConfig.init(common);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, common.build(), "tacz-common.toml");
        StandInClient.DATA_LISTENERS.add(data -> GUN_DATA.prepare(data, null));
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
        // A tracer round of the rifle shot by the player, 8 blocks ahead and 2 blocks on from its last tick, flying on
        // mid-block at half a block a tick: through a glass pane (a pass-through block in the common config), past an armor
        // stand beside its path, into the face of a stone block, where it stops.
        StandInClient.STARTING_ENTITIES.add(player -> {
            Level level = player.m_9236_();
            BlockPos glass = new BlockPos((int) Math.floor(player.m_20185_()), (int) Math.floor(player.m_20186_() + 1.5),
                    (int) Math.floor(player.m_20189_()) - 10);
            level.m_7731_(glass, Blocks.f_50185_.m_49966_(), 3);
            level.m_7731_(glass.m_122012_().m_122012_(), Blocks.f_50069_.m_49966_(), 3);
            EntityKineticBullet bullet = new EntityKineticBullet(new EntityType<>(), level,
                    new ResourceLocation(MOD_ID, "556x45"), M4A1, ModernKineticGunItem.EMPTY_ID, true, null);
            bullet.m_5602_(player);
            bullet.m_6034_(Math.floor(player.m_20185_()) + 0.5, player.m_20186_() + 1.5, player.m_20189_() - 8.25);
            bullet.f_19790_ = bullet.m_20185_();
            bullet.f_19791_ = bullet.m_20186_();
            bullet.f_19792_ = bullet.m_20189_() + 2;
            bullet.m_20334_(0, 0, -0.5);
            return bullet;
        });
        StandInClient.STARTING_ENTITIES.add(player ->
                new ArmorStand(player.m_9236_(), player.m_20185_() + 1.5, player.m_20186_(), player.m_20189_() - 9));
    }
}
