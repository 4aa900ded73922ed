/*
 * Holds one shared BedrockModel, which is null until set and again after clear; the volatile field
 * makes a value set on one thread visible to readers on other threads.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.tacz.guns.client.model.bedrock.BedrockModel;

public final class BulletModelCache {
    private static volatile BedrockModel defaultBulletModel;

    private BulletModelCache() {
    }

    public static BedrockModel get() {
        return defaultBulletModel;
    }

    public static void set(BedrockModel model) {
        defaultBulletModel = model;
    }

    public static void clear() {
        defaultBulletModel = null;
    }
}
