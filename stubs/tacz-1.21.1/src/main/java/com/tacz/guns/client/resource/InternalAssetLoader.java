// Stand-in for the gun mod's (1.21.1 build) InternalAssetLoader: the mod's built-in client assets (the default bullet model),
// rebuilt on each resource reload.
package com.tacz.guns.client.resource;

import com.tacz.guns.client.model.bedrock.BedrockCubeBox;
import com.tacz.guns.client.model.bedrock.BedrockModel;
import com.tacz.guns.client.model.bedrock.BedrockPart;

import java.util.List;
import java.util.Optional;

public final class InternalAssetLoader {
    private static volatile BedrockModel bulletModel;

    private InternalAssetLoader() {
    }

    public static void onResourceReload() {
        // A 1x1x4 slug along +z, mapped over a 16x16 texture.
        BedrockPart bullet = new BedrockPart("bullet");
        bullet.cubes.add(new BedrockCubeBox(0, 0, -0.5F, -0.5F, -2, 1, 1, 4, 0, 16, 16));
        bulletModel = new BedrockModel(List.of(bullet));
    }

    /** Empty until the first reload. */
    public static Optional<BedrockModel> getBulletModel() {
        return Optional.ofNullable(bulletModel);
    }
}
