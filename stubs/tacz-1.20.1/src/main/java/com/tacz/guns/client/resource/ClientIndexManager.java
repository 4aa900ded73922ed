// Stand-in for the gun mod's ClientIndexManager (client indexes of the loaded gun pack, rebuilt on reload), written from the mod's callers.
// The stand-in's pack is built in: guns tacz:m4a1 and tacz:ak47 (their data in data/tacz/guns, read through GunMod.GUN_DATA),
// ammo tacz:556x45 and tacz:762x39, scope tacz:scope_acog_ta31, laser tacz:laser_sight.
// Other gun packs on the class path (each a tacz/gunpack.json: a namespace and its guns, each with its display, magazine
// size and rounds per minute) are loaded the same way, their guns built like the built-in ak47.
package com.tacz.guns.client.resource;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.client.animation.ObjectAnimationChannel;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationState;
import com.tacz.guns.api.client.animation.statemachine.LuaAnimationStateMachine;
import com.tacz.guns.client.animation.statemachine.GunAnimationStateContext;
import com.tacz.guns.client.model.BedrockAmmoModel;
import com.tacz.guns.client.model.BedrockAttachmentModel;
import com.tacz.guns.client.model.BedrockGunModel;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.resource.index.ClientAmmoIndex;
import com.tacz.guns.client.resource.index.ClientAttachmentIndex;
import com.tacz.guns.client.resource.index.ClientGunIndex;
import com.tacz.guns.client.resource.pojo.model.FaceUVsItem;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import org.apache.commons.lang3.tuple.Pair;

import static com.tacz.guns.client.resource.InternalAssetLoader.part;

public final class ClientIndexManager {
    public static final Map<ResourceLocation, ClientGunIndex> GUN_INDEX = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, GunDisplayInstance> GUN_DISPLAY = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, ClientAmmoIndex> AMMO_INDEX = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, ClientAttachmentIndex> ATTACHMENT_INDEX = new ConcurrentHashMap<>();

    private ClientIndexManager() {
    }

    /** Clears every index and builds it again, so each reload hands out new models and displays. */
    public static void reload() {
        GUN_INDEX.clear();
        GUN_DISPLAY.clear();
        AMMO_INDEX.clear();
        ATTACHMENT_INDEX.clear();
        ResourceLocation ammo556 = new ResourceLocation("tacz", "556x45"), ammo762 = new ResourceLocation("tacz", "762x39");
        AMMO_INDEX.put(ammo556, new ClientAmmoIndex(ammoModel(), new ResourceLocation("tacz", "textures/entity/ammo_556x45.png"), null));
        AMMO_INDEX.put(ammo762, new ClientAmmoIndex(ammoModel(), new ResourceLocation("tacz", "textures/entity/ammo_762x39.png"),
                new float[]{1.0F, 0.4F, 0.2F}));
        for (String builtIn : List.of("m4a1", "ak47")) {
            ResourceLocation id = new ResourceLocation("tacz", builtIn);
            gun("tacz", builtIn, builtIn + "_display", builtIn.equals("m4a1"), () -> GunData.of(GunMod.GUN_DATA.get(id)));
        }
        try {
            for (URL pack : Collections.list(ClientIndexManager.class.getClassLoader().getResources("tacz/gunpack.json"))) {
                try (Reader reader = new InputStreamReader(pack.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String namespace = json.get("namespace").getAsString();
                    json.getAsJsonObject("guns").entrySet().forEach(entry -> {
                        JsonObject gun = entry.getValue().getAsJsonObject();
                        GunData data = new GunData(gun.get("ammo").getAsInt(), gun.get("rpm").getAsInt(), 0);
                        gun(namespace, entry.getKey(), gun.get("display").getAsString(), false, () -> data);
                    });
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BedrockPart scopeRoot = part("scope", false, 0, 0, -1.5F, 0, -4, 3, 1, 8);
        scopeRoot.children.add(part("scope_body", false, 0, 10, -1.5F, 1, -3, 3, 3, 6));
        scopeRoot.children.add(part("ocular", false, 0, 20, -1, 1.5F, 2.9F, 2, 2, 0.1F));
        BedrockAttachmentModel lod = new BedrockAttachmentModel(List.of(part("scope_lod", false, 0, 0, -1.5F, 0, -4, 3, 4, 8)));
        ATTACHMENT_INDEX.put(new ResourceLocation("tacz", "scope_acog_ta31"), new ClientAttachmentIndex(
                new BedrockAttachmentModel(List.of(scopeRoot)), new ResourceLocation("tacz", "textures/attachment/scope_acog_ta31.png"),
                Pair.of(lod, new ResourceLocation("tacz", "textures/attachment/lod/scope_acog_ta31.png"))));
        BedrockPart laser = part("laser", false, 0, 40, -1, 0, -2, 2, 2, 4);
        BedrockPart beam = part("laser_beam", false, 0, 0, 0, 0, 0, 0, 0, 0);
        beam.y = 1;
        beam.z = -2;
        laser.children.add(beam);
        ATTACHMENT_INDEX.put(new ResourceLocation("tacz", "laser_sight"), new ClientAttachmentIndex(new BedrockAttachmentModel(List.of(laser)),
                new ResourceLocation("tacz", "textures/attachment/laser_sight.png"), null));
    }

    /**
     * A gun "<namespace>:<name>" with its display "<namespace>:<display>"; a full model has scope and laser slots and hand
     * bones. Its rear sight is a cube with per-face texture rectangles, as exported models have: only its back face is textured.
     */
    private static void gun(String namespace, String name, String display, boolean full, Supplier<GunData> data) {
        BedrockPart root = part("gun", false, 0, 0, 0, 0, 0, 0, 0, 0);
        root.children.add(part("body", false, 0, 0, -1, -2, -10, 2, 4, 16));
        root.children.add(part("barrel", false, 0, 20, -0.5F, 0, -18, 1, 1, 8));
        root.children.add(part("mag", false, 0, 30, -1, -7, -4, 2, 5, 3));
        BedrockPart sight = part("sight", false, 0, 0, 0, 0, 0, 0, 0, 0);
        sight.cubes.add(new BedrockCubePerFace(-1, 2, 4, 2, 1, 0.5F, 0, 64, 64, FaceUVsItem.singleSouthFace()));
        root.children.add(sight);
        if (full) {
            BedrockPart scope = part("scope_pos", true, 0, 0, 0, 0, 0, 0, 0, 0);
            scope.y = 2;
            scope.z = -2;
            BedrockPart left = part("lefthand_pos", true, 0, 0, 0, 0, 0, 0, 0, 0);
            left.x = -3;
            left.y = -2;
            left.z = -12;
            BedrockPart right = part("righthand_pos", true, 0, 0, 0, 0, 0, 0, 0, 0);
            right.x = 3;
            right.y = -3;
            BedrockPart laser = part("laser_pos", true, 0, 0, 0, 0, 0, 0, 0, 0);
            laser.y = -3;
            laser.z = -12;
            root.children.addAll(List.of(scope, laser, left, right));
        }
        ResourceLocation displayId = new ResourceLocation(namespace, display);
        GUN_DISPLAY.put(displayId, new GunDisplayInstance(new BedrockGunModel(List.of(root)),
                new ResourceLocation(namespace, "textures/gun/" + name + ".png"), stateMachine(), new float[]{1.0F, 1.0F, 0.6F}));
        GUN_INDEX.put(new ResourceLocation(namespace, name), new ClientGunIndex(displayId, data));
    }

    private static BedrockAmmoModel ammoModel() {
        return new BedrockAmmoModel(List.of(part("ammo", false, 0, 0, -0.5F, -0.5F, -1.5F, 1, 1, 3)));
    }

    /**
     * Idle sway, shoot recoil, bolt and reload states; each returns to idle once played. The pack's script paces them by the
     * gun's state: they hold still while the slide stays back or the gun has overheated, play slower as it heats, and at
     * the gun's rate of fire (a rifle at 800 rounds a minute plays them at their own pace).
     */
    private static LuaAnimationStateMachine<GunAnimationStateContext> stateMachine() {
        Map<String, String> fromAny = Map.of("shoot", "shoot", "bolt", "bolt", "reload", "reload", "finished", "idle");
        BiFunction<GunAnimationStateContext, Float, Float> script = (context, time) -> context.shouldSlide() || context.isOverHeat() ? 0.0F
                : context.processGunData((gun, display) -> time * (1 - context.getHeatProgress()) * 75.0F / context.getShootInterval()).orElse(time);
        return new LuaAnimationStateMachine<>(new GunAnimationStateContext(), List.of(
                new LuaAnimationState<>("idle", channel(new float[]{0, 1, 2}, 0, 0.02F, 0), fromAny, script),
                new LuaAnimationState<>("shoot", channel(new float[]{0, 0.05F, 0.2F}, 0, 1, 0), fromAny, script),
                new LuaAnimationState<>("bolt", channel(new float[]{0, 0.3F, 0.6F}, 0, 1, 0), fromAny, script),
                new LuaAnimationState<>("reload", channel(new float[]{0, 1, 2}, 0, 1, 0), Map.of("finished", "idle"), script)));
    }

    private static ObjectAnimationChannel channel(float[] times, float... values) {
        float[][] frames = new float[values.length][];
        for (int i = 0; i < values.length; i++) {
            frames[i] = new float[]{values[i]};
        }
        return new ObjectAnimationChannel(times, frames);
    }
}
