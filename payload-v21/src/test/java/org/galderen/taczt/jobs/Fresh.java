package org.galderen.taczt.jobs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * A fresh copy of the gun mod, the payload and the tests' scenes in a class loader of their own, woven as the agent
 * weaves the game (or left unwoven: the gun mod as it is without the payload). Switches read at class init are read
 * anew, so a scene can run with a mixin's own switch turned off. Minecraft and the loaders stay shared.
 */
final class Fresh extends URLClassLoader {
    private static final List<String> OWN = List.of("com.tacz.", "com.example.taczmeshloader.", "org.galderen.taczt.platform.",
            Scenes.class.getName());
    private final boolean woven;

    private Fresh(boolean woven) throws IOException {
        super(classPath(), Fresh.class.getClassLoader());
        this.woven = woven;
    }

    /** Runs the static method Scenes.scene() in a fresh copy, the system properties ("key=value") set meanwhile. */
    @SuppressWarnings("unchecked")
    static <T> T run(boolean woven, String scene, String... properties) throws Exception {
        Map<String, String> saved = new HashMap<>();
        for (String property : properties) {
            String[] pair = property.split("=", 2);
            saved.put(pair[0], System.setProperty(pair[0], pair[1]));
        }
        try (Fresh loader = new Fresh(woven)) {
            return (T) loader.loadClass(Scenes.class.getName()).getDeclaredMethod(scene).invoke(null);
        } finally {
            saved.forEach((key, value) -> {
                if (value == null) {
                    System.clearProperty(key);
                } else {
                    System.setProperty(key, value);
                }
            });
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Mixin classes are never loaded as classes; the rest of the class path is shared.
        if (OWN.stream().noneMatch(name::startsWith) || name.startsWith("org.galderen.taczt.platform.v21.mixin.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            byte[] bytes;
            try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            if (woven) {
                MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
                bytes = ((IMixinTransformer) environment.getActiveTransformer()).transformClass(environment, name, bytes);
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static URL[] classPath() throws IOException {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        return urls.toArray(URL[]::new);
    }
}
