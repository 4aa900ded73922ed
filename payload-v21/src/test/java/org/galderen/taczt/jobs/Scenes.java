package org.galderen.taczt.jobs;

import com.example.taczmeshloader.core.PolyMesh;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.tacz.guns.GunMod;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.GunItemBuilder;
import com.tacz.guns.client.model.bedrock.BedrockCube;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockCubePerFace;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.client.renderer.entity.EntityBulletRenderer;
import com.tacz.guns.client.renderer.item.GunItemRendererWrapper;
import com.tacz.guns.client.resource.ClientIndexManager;
import com.tacz.guns.client.resource.InternalAssetLoader;
import com.tacz.guns.compat.ar.ARCompatImpl;
import com.tacz.guns.entity.EntityKineticBullet;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.galderen.taczt.platform.v21.client.gpu.GunMesh;

/**
 * What the gun mod does, as plain code returning plain data, so that a scene runs woven in the game's class loader
 * and, through {@link Fresh}, with a mixin's switch off or unwoven. Scenes run on the render thread unless said.
 */
public final class Scenes {
    private static final int LIGHT = 0xF000F0;

    private Scenes() {
    }

    /** The player holding the built-in rifle with its scope, as a start hands it out (the pack loaded first). */
    public static ItemStack holdRifle() throws ReflectiveOperationException {
        Minecraft mc = Game.join();
        if (ClientIndexManager.gunDisplay(GunMod.RIFLE) == null) {
            // The gun mod's resource reload: its built-in pack staged, its assets and indexes reloaded.
            Method pack = GunMod.class.getDeclaredMethod("loadBuiltInPack");
            pack.setAccessible(true);
            pack.invoke(null);
            InternalAssetLoader.onResourceReload();
            ClientIndexManager.reload();
        }
        ItemStack rifle = rifle(GunMod.SCOPE);
        mc.player.getInventory().setItem(0, rifle);
        return rifle;
    }

    private static ItemStack rifle(ResourceLocation scope) {
        return GunItemBuilder.create().setId(GunMod.RIFLE).setAmmoCount(30).putAttachment(AttachmentType.SCOPE, scope)
                .build(Minecraft.getInstance().getSingleplayerServer().registryAccess());
    }

    /** Two frames of the held rifle (gun, hands, scope) as the frame loop draws it in first person. */
    public static List<Map<String, byte[]>> heldRifle() throws ReflectiveOperationException {
        ItemStack rifle = holdRifle();
        GunItemRendererWrapper renderer = new GunItemRendererWrapper();
        Map<String, byte[]> first = frame(renderer, rifle);
        return List.of(first, frame(renderer, rifle));
    }

    /** A frame of the rifle with an attachment the client has no index for in its scope slot. */
    public static Map<String, byte[]> unknownAttachment() throws ReflectiveOperationException {
        holdRifle();
        return frame(new GunItemRendererWrapper(), rifle(ResourceLocation.fromNamespaceAndPath("tacz", "unknown_scope")));
    }

    private static Map<String, byte[]> frame(GunItemRendererWrapper renderer, ItemStack stack) throws ReflectiveOperationException {
        renderer.renderByItem(stack, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, new PoseStack(),
                Minecraft.getInstance().renderBuffers().bufferSource(), LIGHT, OverlayTexture.NO_OVERLAY);
        return Game.drain();
    }

    /** Two tracer bullets of the rifle's ammo, one tick old, drawn by the gun mod's bullet renderer. */
    public static Map<String, byte[]> bullets() throws ReflectiveOperationException {
        holdRifle();
        Minecraft mc = Minecraft.getInstance();
        EntityBulletRenderer renderer = new EntityBulletRenderer(new EntityRendererProvider.Context());
        for (int i = 0; i < 2; i++) {
            EntityKineticBullet bullet = new EntityKineticBullet(mc.level, GunMod.AMMO, GunMod.RIFLE, GunMod.RIFLE, true, null);
            bullet.setYRot(30 * i);
            bullet.setXRot(-10);
            bullet.tick();
            bullet.setPos(0.5 * i, 0, 3);
            renderer.render(bullet, 0, 0.5F, new PoseStack(), mc.renderBuffers().bufferSource(), LIGHT);
        }
        return Game.drain();
    }

    /** A bone's pose (matrix, then normal matrix) after four transforms: first, unchanged, new yaw, no rotation or scale. */
    public static float[] bonePoses() {
        BedrockPart bone = new BedrockPart("bolt");
        bone.x = 2;
        bone.y = -3;
        bone.z = 8;
        bone.offsetY = 0.25F;
        bone.xRot = 0.3F;
        bone.yRot = -0.7F;
        bone.zRot = 1.1F;
        bone.additionalQuaternion.rotateX(0.2F);
        bone.xScale = 1.5F;
        float[] poses = new float[4 * 25];
        for (int step = 0; step < 4; step++) {
            if (step == 2) {
                bone.yRot = 0.4F;
            } else if (step == 3) {
                bone.xRot = bone.yRot = bone.zRot = 0;
                bone.additionalQuaternion.identity();
                bone.xScale = 1;
            }
            PoseStack stack = new PoseStack();
            stack.mulPose(Axis.YP.rotationDegrees(20));
            bone.translateAndRotateAndScale(stack);
            stack.last().pose().get(poses, step * 25);
            stack.last().normal().get(poses, step * 25 + 16);
        }
        return poses;
    }

    /**
     * Cubes compiled into a plain NEW_ENTITY quads buffer: a box cube and a per-face cube without a north texture at
     * a turned pose, that per-face cube at the identity pose and moved only, a per-face cube with every face textured
     * at the turned pose; last, the vertex count of the GPU renderer's mesh (its GunMesh.Collector) of the first one.
     */
    public static List<Object> cubes() {
        float[][] faces = {{0, 0, 2, 2}, {2, 0, 2, 2}, null, {4, 0, 2, 2}, {6, 0, 2, 2}, {8, 0, 2, 2}};
        BedrockCubeBox box = new BedrockCubeBox(0, 0, -1, -2, -3, 2, 4, 6, 0.1F, 64, 64);
        BedrockCubePerFace perFace = new BedrockCubePerFace(-1, -1, -1, 2, 2, 2, 0, 16, 16, faces);
        faces[2] = new float[] {10, 0, 2, 2};
        BedrockCubePerFace full = new BedrockCubePerFace(-1, -1, -1, 2, 2, 2, 0, 16, 16, faces);
        PoseStack turned = new PoseStack();
        turned.translate(0.5, 1, -2);
        turned.mulPose(Axis.YP.rotationDegrees(30));
        turned.scale(1, 2, 1);
        PoseStack moved = new PoseStack();
        moved.translate(-0.75, 0.5, 3);
        BedrockPart part = new BedrockPart("part");
        part.cubes.add(perFace);
        return List.of(compile(box, turned), compile(perFace, turned), compile(perFace, new PoseStack()),
                compile(perFace, moved), compile(full, turned), new GunMesh(List.of(part)).vertexCount);
    }

    private static byte[] compile(BedrockCube cube, PoseStack stack) {
        BufferBuilder buffer = newEntityBuffer();
        cube.compile(stack.last(), buffer, LIGHT, OverlayTexture.NO_OVERLAY, 1, 0.5F, 0.25F, 1);
        return Game.bytes(buffer);
    }

    private static BufferBuilder newEntityBuffer() {
        return new BufferBuilder(new ByteBufferBuilder(256), VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
    }

    /** Laser beams drawn by the gun mod's Accelerated Rendering compat: ten shapes, then the same ten again. */
    public static byte[] lasers() {
        BufferBuilder buffer = newEntityBuffer();
        PoseStack stack = new PoseStack();
        stack.mulPose(Axis.XP.rotationDegrees(15));
        for (int i = 0; i < 20; i++) {
            ARCompatImpl.renderLaser(stack, buffer, 8 + i % 10, 0.02F * (1 + i % 3), i % 2 == 0, 0xC0FF2020, LIGHT, OverlayTexture.NO_OVERLAY);
        }
        return Game.bytes(buffer);
    }

    /**
     * The mesh loader's mesh (a quad and a triangle) compiled at a turned, unevenly scaled pose: each vertex as
     * {x, y, z, color, u, v, overlay, light, nx, ny, nz}, the ints as float bits.
     */
    public static List<float[]> mesh() {
        PolyMesh mesh = new PolyMesh(JsonParser.parseString("{\"positions\":[[0,0,0],[16,0,0],[16,16,0],[0,16,0],[8,8,12]],"
                + "\"normals\":[[0,0,-1],[0.6,0,0.8]],\"uvs\":[[0,0],[16,0],[16,16],[0,16]],"
                + "\"polys\":[[[0,0,0],[1,0,1],[2,0,2],[3,0,3]],[[1,1,1],[2,1,2],[4,1,0]]]}").getAsJsonObject(),
                32, 32, new float[] {8, 8, 0});
        PoseStack stack = new PoseStack();
        stack.translate(0.25, -0.7, 0.3);
        stack.mulPose(Axis.YP.rotation(0.9F));
        stack.scale(1.2F, 0.7F, 1.4F);
        List<float[]> vertices = new ArrayList<>();
        // Records the whole-vertex calls (the only ones the mesh makes).
        VertexConsumer recorder = (VertexConsumer) Proxy.newProxyInstance(Scenes.class.getClassLoader(),
                new Class<?>[] {VertexConsumer.class}, (proxy, method, args) -> {
                    float[] vertex = new float[11];
                    for (int i = 0; i < 11; i++) {
                        vertex[i] = args[i] instanceof Integer bits ? Float.intBitsToFloat(bits) : (Float) args[i];
                    }
                    vertices.add(vertex);
                    return null;
                });
        mesh.compileConsumer(stack.last(), recorder, LIGHT, 0x000A0000, 0.2F, 0.5F, 0.7F, 1);
        return vertices;
    }
}
