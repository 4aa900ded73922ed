/*
 * Answers whether a mod is loaded, using reflection against whichever mod loader is present:
 * NeoForge's ModList when that class resolves, otherwise Fabric's FabricLoader. The loader
 * instance and its query method are looked up once, when the singleton is created.
 */
package org.galderen.taczt.platform.fabric.v21;

import java.lang.reflect.Method;

public final class PlatformMods {
    private static final PlatformMods INSTANCE = new PlatformMods();
    private final Object loader;
    private final Method loaded;

    private PlatformMods() {
        try {
            ClassLoader classes = PlatformMods.class.getClassLoader();
            boolean neo;
            Class<?> type;
            try {
                // NeoForge is tried first; Fabric is only looked up if ModList is absent.
                type = Class.forName("net.neoforged.fml.ModList", false, classes);
                neo = true;
            } catch (ClassNotFoundException ignored) {
                type = Class.forName("net.fabricmc.loader.api.FabricLoader", false, classes);
                neo = false;
            }
            // Both loaders expose their instance through a static no-argument method, so the
            // receiver passed to invoke is null.
            this.loader = type.getMethod(neo ? "get" : "getInstance").invoke(null);
            this.loaded = type.getMethod(neo ? "isLoaded" : "isModLoaded", String.class);
        } catch (ReflectiveOperationException failure) {
            // INSTANCE is created in static initialization, so a lookup failure makes this class
            // unusable.
            throw new ExceptionInInitializerError(failure);
        }
    }

    public static PlatformMods get() {
        return INSTANCE;
    }

    public String version() {
        return "1.3.3";
    }

    public boolean isLoaded(final String id) {
        try {
            // Reflection failures while invoking the check are rethrown unchecked, with the mod id
            // in the message.
            return loader != null && (Boolean) loaded.invoke(loader, id);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot query mod " + id, failure);
        }
    }
}
