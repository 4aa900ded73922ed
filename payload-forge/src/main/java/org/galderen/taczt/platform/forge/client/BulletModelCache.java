/*
 * Holds a single bullet BedrockModel in a volatile field so writes show across threads; get
 * returns null before set or after clear.
 */
package org.galderen.taczt.platform.forge.client;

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
