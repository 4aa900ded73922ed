// Stand-in for the mesh loader's own mixin into the gun mod's model draw (1.20.1 build, SRG names): each gun model draws,
// after its bones, the mesh the loader reads from its assets (assets/taczmeshloader/meshes/muzzle_brake.json), through
// PolyMesh.compileConsumer, into the buffer of the gun's render type.
package com.example.taczmeshloader.mixin;

import com.example.taczmeshloader.core.PolyMesh;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.client.model.BedrockGunModel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BedrockGunModel.class, remap = false)
public abstract class GunModelMeshMixin {
    @Unique
    private PolyMesh taczmeshloader$mesh;

    @Inject(method = "render", at = @At("TAIL"))
    private void taczmeshloader$drawMesh(PoseStack poseStack, ItemStack gunItem, ItemDisplayContext transformType,
                                         RenderType renderType, int light, int overlay, CallbackInfo ci) {
        if (taczmeshloader$mesh == null) {
            try (Reader in = new InputStreamReader(PolyMesh.class.getResourceAsStream(
                    "/assets/taczmeshloader/meshes/muzzle_brake.json"), StandardCharsets.UTF_8)) {
                taczmeshloader$mesh = new PolyMesh(JsonParser.parseReader(in).getAsJsonObject(), 64, 64, new float[3]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        taczmeshloader$mesh.compileConsumer(poseStack.m_85850_(),
                Minecraft.m_91087_().m_91269_().m_110104_().m_6299_(renderType), light, overlay, 1, 1, 1, 1);
    }
}
