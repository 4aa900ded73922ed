// Stand-in for the mod loaders' class transformation: a java agent that weaves the payload's mixins with sponge-mixin.
package org.galderen.taczt.launcher;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * {@code -javaagent:stub-launcher.jar=<forge|neoforge|fabric>}: reads the payload's mixin configs from its
 * metadata, starts Mixin and passes every class that is not the JDK's or a library's through Mixin's transformer.
 */
public final class WeavingAgent implements ClassFileTransformer {
    /** Internal-name prefixes never woven: the JDK, Mixin, ASM, the libraries and this launcher. */
    private static final List<String> SKIPPED = List.of(
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
        "com/google/", "com/electronwill/", "org/slf4j/", "org/apache/", "org/junit/", "org/opentest4j/",
        "org/apiguardian/", "org/lwjgl/", "org/joml/", "it/unimi/", "net/neoforged/bus/", "net/jodah/",
        "org/galderen/taczt/launcher/");

    private final IMixinTransformer transformer;

    private WeavingAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String payload, Instrumentation instrumentation) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        List<String> configs = PayloadMetadata.mixinConfigs(payload == null ? "" : payload.trim(), loader);
        MixinBootstrap.init();
        // The payload is a client mod: its "client" mixin lists apply.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : configs) {
            if (loader.getResource(config) == null) {
                throw new IllegalStateException("Mixin config " + config + " named by the " + payload + " metadata is missing");
            }
            Mixins.addConfiguration(config);
        }
        for (String config : configs) {
            if (Mixins.getConfigs().stream().map(Config::getName).noneMatch(config::equals)) {
                throw new IllegalStateException("Mixin config " + config + " could not be read");
            }
        }
        instrumentation.addTransformer(new WeavingAgent(((MixinHost) MixinService.getService()).startDefaultPhase()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // The game's classes all come from the class path; classes other loaders define (such as the tests'
        // fresh copies of the mixin plugins) are not the game's and are left alone.
        if (loader != ClassLoader.getSystemClassLoader() || name == null || redefined != null) {
            return null;
        }
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return null;
            }
        }
        try {
            return transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name.replace('/', '.'), bytes);
        } catch (Throwable t) {
            // The JVM ignores a transformer's exceptions and loads the class unwoven, so a mixin that
            // fails to apply ends the start here, as a loader's crash would.
            System.err.println("Mixin weaving failed for " + name.replace('/', '.'));
            t.printStackTrace();
            System.err.flush();
            Runtime.getRuntime().halt(1);
            return null;
        }
    }
}
