// Stand-in for the gun mod's (1.21.1 build) entry: what the mod sets up at start, kept free of any loader (the loader
// stand-ins construct it): its gun item with the item and first-person renderers, the HUD overlay, its common config's defaults, and a
// built-in gun pack (a rifle with a scope and its ammo, models built in code) loaded on each resource reload, the gun
// packs' gun data (data/<namespace>/guns/<gun>.json) loaded with the level's data, and a tracer round in flight in the
// world the player joins.
package com.tacz.guns;

import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationState;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.gui.overlay.GunHudOverlay;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.GunDisplayInstance;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.GunItem;
import com.tacz.guns.resource.manager.LazyJsonDataManager;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

import net.minecraft.client.main.StandInClient;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class GunMod {
    public static final String MOD_ID = "tacz";
    /** The common config's file and its pass-through block entry (AmmoConfig.PASS_THROUGH_BLOCKS_2), with its default. */
    public static final String COMMON_CONFIG = "tacz-common.toml";
    public static final String PASS_THROUGH_BLOCKS_KEY = "ammo.pass_through_blocks";
    public static final List<String> PASS_THROUGH_BLOCKS_DEFAULT = List.of("minecraft:glass_pane", "minecraft:short_grass");
    public static final ResourceLocation RIFLE = ResourceLocation.fromNamespaceAndPath(MOD_ID, "demo_rifle");
    public static final ResourceLocation SCOPE = ResourceLocation.fromNamespaceAndPath(MOD_ID, "demo_scope");
    public static final ResourceLocation LASER = ResourceLocation.fromNamespaceAndPath(MOD_ID, "demo_laser");
    public static final ResourceLocation AMMO = ResourceLocation.fromNamespaceAndPath(MOD_ID, "demo_ammo");
    /** The gun and scope the add-on's smoke runs ask for by id; the pack's rifle and scope stand for them. */
    private static final Block GLASS_PANE = new Block("minecraft:glass_pane");
    public static final ResourceLocation M4A1 = ResourceLocation.fromNamespaceAndPath(MOD_ID, "m4a1");
    public static final ResourceLocation ACOG = ResourceLocation.fromNamespaceAndPath(MOD_ID, "scope_acog_ta31");
    /** The gun packs' gun data, by gun id; the pack's rifle has its own, the id standing for it (M4A1) none. */
    public static final LazyJsonDataManager GUN_DATA = new LazyJsonDataManager("guns");
    private static final Gson GSON = new Gson();
    /** A mob of the level, half a block wide and under a block high. */
    private static final EntityType<Entity> MOB = new EntityType<>(0.5F, 0.9F);

    public GunMod() {
        GunItemRendererWrapper gunRenderer = new GunItemRendererWrapper();
        StandInClient.ITEM_RENDERERS.put(GunItem.INSTANCE, gunRenderer);
        StandInClient.HAND_RENDERERS.put(GunItem.INSTANCE, (player, stack, pose, buffers, light, partialTick) ->
                gunRenderer.renderFirstPerson(player, stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, pose, buffers, light, partialTick));
        StandInClient.ENTITY_RENDERERS.put(EntityKineticBullet.class, new EntityBulletRenderer(new EntityRendererProvider.Context()));
        GunHudOverlay hud = new GunHudOverlay();
        StandInClient.HUD_LAYERS.add(hud::render);
        StandInClient.RELOAD_LISTENERS.add(resources -> {
            loadBuiltInPack();
            InternalAssetLoader.onResourceReload();
            ClientIndexManager.reload();
        });
        StandInClient.DATA_RELOAD_LISTENERS.add(resources -> GUN_DATA.prepare(resources, ProfilerFiller.EMPTY));
        // The gun the player starts with (as a creative tab would hand it out): loaded, with the scope and the laser on.
        StandInClient.STARTING_ITEMS.add(registries -> GunItemBuilder.create().setId(RIFLE).setAmmoCount(30)
                .putAttachment(AttachmentType.SCOPE, SCOPE).putAttachment(AttachmentType.LASER, LASER).build(registries));
        // A tracer round of the rifle in flight ahead of the player, through a glass pane (a pass-through block by
        // default) towards a stone block, stopped by a mob standing in front of the stone.
        StandInClient.STARTING_ENTITIES.add(player -> {
            BlockPos ahead = ahead(player);
            player.level().setBlock(ahead, GLASS_PANE.defaultBlockState(), 3);
            player.level().setBlock(ahead.north().north(), Blocks.STONE.defaultBlockState(), 3);
            EntityKineticBullet bullet = new EntityKineticBullet(player.level(), AMMO, RIFLE, RIFLE, true, null);
            bullet.setPos(ahead.getX() + 0.5, player.getY() + 1.5, player.getZ() - 6.25);
            bullet.setDeltaMovement(0, 0, -1);
            return bullet;
        });
        StandInClient.STARTING_ENTITIES.add(player -> {
            Entity mob = new Entity(MOB, player.level()) {
            };
            BlockPos ahead = ahead(player);
            mob.setPos(ahead.getX() + 0.5, ahead.getY(), ahead.getZ() - 0.7);
            return mob;
        });
    }

    /** The block ten ahead of the player at the height of its gun, where the glass pane stands. */
    private static BlockPos ahead(Entity player) {
        return new BlockPos((int) Math.floor(player.getX()), (int) Math.floor(player.getY() + 1.5), (int) Math.floor(player.getZ()) - 10);
    }

    /** The gun's data from the gun packs, read again on each look-up; null when they hold none for it. */
    public static GunData gunData(ResourceLocation gunId) {
        JsonElement data = GUN_DATA.get(gunId);
        return data == null ? null : GSON.fromJson(data, GunData.class);
    }

    private static BedrockPart part(String name, float x, float y, float z, BedrockCubeBox... cubes) {
        BedrockPart part = new BedrockPart(name);
        part.x = x;
        part.y = y;
        part.z = z;
        part.cubes.addAll(List.of(cubes));
        return part;
    }

    private static BedrockCubeBox box(float u, float v, float x, float y, float z, float w, float h, float d) {
        return new BedrockCubeBox(u, v, x, y, z, w, h, d, 0, 64, 64);
    }

    /** Stages the built-in pack's gun display, scope and ammo. */
    private static void loadBuiltInPack() {
        BedrockPart body = part("body", 0, 0, 0, box(0, 0, -1, -2, -8, 2, 3, 12), box(0, 16, -0.5F, -1, -16, 1, 1, 8),
                box(32, 0, -0.75F, 1, -5, 1.5F, 5, 2.5F));
        // A rail along the receiver's top and sides, 56 slots each: a gun model of a real rifle's size (over 4000
        // vertices), as the default pack's rifles are.
        for (int slot = 0; slot < 56; slot++) {
            float z = -8 + slot * 12 / 56.0F;
            body.cubes.add(box(40, 16, -0.5F, 1, z, 1, 0.25F, 0.1F));
            body.cubes.add(box(40, 16, -1.25F, -1, z, 0.25F, 1, 0.1F));
            body.cubes.add(box(40, 16, 1, -1, z, 0.25F, 1, 0.1F));
        }
        // The slide over the receiver: cubes with per-face UVs, as exported models have, their hidden bottom faces left
        // without texture.
        BedrockPart slide = part("slide", 0, 0, 0);
        slide.cubes.add(new BedrockCubePerFace(-0.75F, -2.75F, -6, 1.5F, 0.75F, 8, 0, 64, 64, new float[][] {
                null, {0, 48, 1.5F, 8}, {2, 48, 1.5F, 0.75F}, {4, 48, 1.5F, 0.75F}, {6, 48, 8, 0.75F}, {6, 50, 8, 0.75F}}));
        slide.cubes.add(new BedrockCubePerFace(-0.25F, -3.25F, 1, 0.5F, 0.5F, 0.5F, 0, 64, 64, new float[][] {
                null, {16, 48, 0.5F, 0.5F}, {17, 48, 0.5F, 0.5F}, {18, 48, 0.5F, 0.5F}, {19, 48, 0.5F, 0.5F}, {20, 48, 0.5F, 0.5F}}));
        body.children.add(slide);
        BedrockPart root = part("root", 0, 0, 0);
        root.children.add(body);
        for (String functional : new String[] {"lefthand_pos", "righthand_pos", "scope_pos", "laser_pos"}) {
            FunctionalBedrockPart slot = new FunctionalBedrockPart(functional);
            slot.y = functional.equals("scope_pos") ? -2 : 2;
            slot.z = functional.equals("lefthand_pos") || functional.equals("laser_pos") ? -10 : 0;
            root.children.add(slot);
        }
        // Idle, as a pack's script plays it on each update of the held gun, reading the gun's state through the context:
        // the body breathes up and down over two seconds, shifted by the gun's heat; the slide stays back on an empty
        // slide-lock gun or an overheated one, by its travel in one shot interval (read with the gun's data: none without).
        ObjectAnimationChannel breathe = new ObjectAnimationChannel(new float[] {0, 1, 2}, new float[][] {{0}, {0.01F}, {0}});
        GunAnimationStateContext context = new GunAnimationStateContext();
        LuaAnimationState<GunAnimationStateContext> idle = new LuaAnimationState<>(c -> {
            body.offsetY = breathe.getResult(System.nanoTime() % 2_000_000_000L / 1.0E9F)[0] + 0.01F * c.getHeatProgress();
            float travel = c.processGunData((gun, display) -> c.getShootInterval() / 1000.0F).orElse(0.0F);
            boolean locked = c.shouldSlide();
            boolean overheated = c.isOverHeat();
            slide.offsetZ = locked || overheated ? travel : 0.0F;
        });
        GunDisplayInstance rifle = new GunDisplayInstance(new BedrockGunModel(List.of(root)),
                ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/gun/demo_rifle.png"), new float[] {1, 0.8F, 0.3F},
                new LuaAnimationStateMachine<>(context, idle));
        ClientIndexManager.stageGunDisplay(RIFLE, rifle);
        ClientIndexManager.stageGunDisplay(M4A1, rifle);

        BedrockPart tube = part("scope_body", 0, 0, 0, box(0, 32, -1, -1, -3, 2, 2, 6));
        BedrockPart lens = part("scope_view", 0, 0, -3, box(16, 32, -0.75F, -0.75F, 0, 1.5F, 1.5F, 0.1F));
        tube.children.add(lens);
        ClientAttachmentIndex scope = new ClientAttachmentIndex(new BedrockAttachmentModel(List.of(tube), List.of(tube, lens), null, null),
                ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/attachment/demo_scope.png"), null);
        ClientIndexManager.stageAttachment(SCOPE, scope);
        ClientIndexManager.stageAttachment(ACOG, scope);

        // A laser module whose beam leaves its front face, turned to run along the barrel (-z).
        BedrockPart laser = part("laser", 0, 0, 0, box(0, 40, -1, -1, -2, 2, 2, 4));
        BedrockPart beam = part("laser_beam", 0, 0, -2);
        beam.yRot = (float) Math.PI;
        laser.children.add(beam);
        ClientIndexManager.stageAttachment(LASER, new ClientAttachmentIndex(new BedrockAttachmentModel(List.of(laser), null, null,
                List.of(laser, beam)), ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/attachment/demo_laser.png"), null));

        BedrockPart bullet = part("bullet", 0, 0, 0, box(0, 0, -0.5F, -0.5F, -2, 1, 1, 4));
        ClientIndexManager.stageAmmo(AMMO, new ClientAmmoIndex(new BedrockAmmoModel(List.of(bullet)),
                ResourceLocation.fromNamespaceAndPath(MOD_ID, "textures/entity/demo_ammo.png"), new float[] {1, 1, 0.5F}));
    }
}
