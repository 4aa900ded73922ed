/*
 * Answers whether a mod id is loaded on either NeoForge or Fabric without linking against either
 * loader at compile time. The singleton constructor finds whichever loader class is present by
 * reflection and keeps its instance and query method. isLoaded() then invokes that method on that
 * instance.
 */
package org.galderen.taczt.platform.v21;

import java.lang.reflect.Method;

public final class PlatformMods {
    private static final PlatformMods INSTANCE = new PlatformMods();

    private final Object loader;
    private final Method loaded;

    private PlatformMods() {
        try {
            ClassLoader classes = PlatformMods.class.getClassLoader();
            Class<?> api;
            boolean neoForge;
            // Prefer NeoForge's mod list, fall back to the Fabric loader.
            try {
                // Passing false loads the class without running its static initialisers, so
                // probing has no side effects.
                api = Class.forName("net.neoforged.fml.ModList", false, classes);
                neoForge = true;
            } catch (ClassNotFoundException ignored) {
                api = Class.forName("net.fabricmc.loader.api.FabricLoader", false, classes);
                neoForge = false;
            }

            // NeoForge exposes its list through get() and Fabric through getInstance(); both are
            // static, so the receiver is null.
            loader = api.getMethod(neoForge ? "get" : "getInstance").invoke(null);
            loaded = api.getMethod(neoForge ? "isLoaded" : "isModLoaded", String.class);
        } catch (ReflectiveOperationException exception) {
            // This runs while INSTANCE is being initialised, so a failure here leaves the whole
            // class unusable.
            throw new ExceptionInInitializerError(exception);
        }
    }

    public static PlatformMods get() {
        return INSTANCE;
    }

    public String version() {
        return "1.3.3";
    }

    public boolean isLoaded(String id) {
        try {
            return loader != null && (Boolean) loaded.invoke(loader, id);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot query mod " + id, exception);
        }
    }
}
