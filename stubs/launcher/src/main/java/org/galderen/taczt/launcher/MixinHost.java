// Stand-in for the mod loaders' Mixin host (the service a loader gives sponge-mixin), written from the public Mixin API.
package org.galderen.taczt.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** Mixin's view of the class path: classes and their bytes come from the system class loader. */
public final class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private final ClassLoader loader = ClassLoader.getSystemClassLoader();
    private IMixinTransformerFactory factory;
    private IConsumer<Phase> phases;

    @Override public String getName() { return "TacztLauncher"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    /**
     * These three give null, so Mixin gets no transformer provider, class tracker or audit trail
     * here, where ModLauncher's Mixin service, which Forge uses, supplies its own.
     */
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) {
            factory = f;
        }
        super.offer(internal);
    }

    @Override
    public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    /** Moves the environment to DEFAULT (the phase where the game's classes load) and makes the transformer. */
    IMixinTransformer startDefaultPhase() {
        phases.accept(Phase.DEFAULT);
        return factory.createTransformer();
    }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, false, loader); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader); }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, ClassReader.EXPAND_FRAMES);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }

    /**
     * runTransformers is ignored here: the node is always read from the plain class file that the
     * system class loader finds, whereas ModLauncher's service can return the bytes after its
     * other transformers have run when that flag is true.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    @Override
    protected ILogger createLogger(String name) {
        org.slf4j.Logger log = LoggerFactory.getLogger(name);
        return new LoggerAdapterAbstract(name) {
            @Override public String getType() { return "slf4j"; }
            @Override public void catching(org.spongepowered.asm.logging.Level level, Throwable t) { log(level, "Catching", t); }
            @Override public <T extends Throwable> T throwing(T t) { log(org.spongepowered.asm.logging.Level.WARN, "Throwing", t); return t; }
            @Override public void log(org.spongepowered.asm.logging.Level level, String message, Object... params) {
                log.atLevel(map(level)).log(message, params);
            }
            @Override public void log(org.spongepowered.asm.logging.Level level, String message, Throwable t) {
                log.atLevel(map(level)).setCause(t).log(message);
            }
        };
    }

    private static Level map(org.spongepowered.asm.logging.Level level) {
        return switch (level) {
            case FATAL, ERROR -> Level.ERROR;
            case WARN -> Level.WARN;
            case INFO -> Level.INFO;
            case DEBUG -> Level.DEBUG;
            case TRACE -> Level.TRACE;
        };
    }
}
