// Stand-in for the gun mod's InternalAssetLoader (models built into the mod, rebuilt on resource reload), written from the mod's callers.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.model.FunctionalBedrockPart;
import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class InternalAssetLoader {
    public static final ResourceLocation DEFAULT_BULLET_MODEL = new ResourceLocation("tacz", "bullet/default");
    private static final Map<ResourceLocation, BedrockModel> BEDROCK_MODELS = new ConcurrentHashMap<>();

    private InternalAssetLoader() {
    }

    /** Drops the built-in models and builds them again. */
    public static void onResourceReload() {
        BEDROCK_MODELS.clear();
        BEDROCK_MODELS.put(DEFAULT_BULLET_MODEL, new BedrockModel(List.of(
                part("bullet", false, 0, 0, -0.5F, -0.5F, -2.0F, 1, 1, 4))));
    }

    public static Optional<BedrockModel> getBedrockModel(ResourceLocation location) {
        return Optional.ofNullable(BEDROCK_MODELS.get(location));
    }

    /** A bone holding one box of size (w, h, d) at (x, y, z) pixels, textured from (u, v) of a 64 x 64 texture. */
    public static BedrockPart part(String name, boolean functional, float u, float v, float x, float y, float z, float w, float h, float d) {
        BedrockPart part = functional ? new FunctionalBedrockPart(name) : new BedrockPart(name);
        if (w > 0 || h > 0 || d > 0) {
            part.cubes.add(new BedrockCubeBox(u, v, x, y, z, w, h, d, 0.0F, false, 64.0F, 64.0F));
        }
        return part;
    }
}
