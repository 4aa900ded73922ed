/*
 * Holds one shared bullet model reference, volatile so a model set on one thread is seen by
 * readers on other threads; get returns null before set and after clear.
 */
package org.galderen.taczt.platform.v21.client;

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
