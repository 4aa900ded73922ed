// Stand-in for the gun mod's (1.21.1 build) LoadingConfigEvent: reacts to the loader's config load / reload events for the mod's
// common config. The events are the loader's (NeoForge's ModConfigEvent and its Fabric port), so
// they are read reflectively (getConfig() if there is one, then getModId() and getType()) to keep this stand-in free
// of any loader.
package com.tacz.guns.event;

import com.tacz.guns.config.common.AmmoConfig;

public final class LoadingConfigEvent {
    private LoadingConfigEvent() {
    }

    public static void onLoadingConfig(Object event) {
        handle(event);
    }

    public static void onReloadingConfig(Object event) {
        handle(event);
    }

    private static void handle(Object event) {
        try {
            // NeoForge's events hold the config; the Fabric config port hands over the config itself.
            Object config;
            try {
                config = event.getClass().getMethod("getConfig").invoke(event);
            } catch (NoSuchMethodException itself) {
                config = event;
            }
            Object modId = config.getClass().getMethod("getModId").invoke(config);
            Object type = config.getClass().getMethod("getType").invoke(config);
            if ("tacz".equals(modId) && "COMMON".equals(String.valueOf(type))) {
                AmmoConfig.reloadPassThroughBlocks();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Not a config event: " + event, e);
        }
    }
}
