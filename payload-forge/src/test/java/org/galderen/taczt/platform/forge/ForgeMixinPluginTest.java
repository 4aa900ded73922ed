/*
 * Checks which mixins the Forge plugin lets apply under given system properties, present class
 * files and registered mod ids. A Case collects those inputs through chained setters. applies()
 * then installs the properties, builds a Fresh loader, registers the mods on that loader's
 * ModList, creates the plugin and asks shouldApplyMixin about one mixin name, and finally puts the
 * properties back. Fresh defines only the plugin and ModList itself and answers resource lookups
 * from the case's file map. classWith makes minimal class bytes, so the plugin's method-signature
 * probes of the gun mod can be steered.
 */
package org.galderen.taczt.platform.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * The Forge mixin plugin's rules. Each case loads a fresh copy of the plugin (its static fields read system properties)
 * and of ModList, in a loader that can add or hide class files of optional mods and of the gun mod.
 */
class ForgeMixinPluginTest {
    private static final String PLUGIN = "org.galderen.taczt.platform.forge.mixin.TacztMixinPlugin";
    private static final String PACKAGE = "org.galderen.taczt.platform.forge.mixin.";
    /**
     * Class files are keyed by resource path, with slashes and the .class suffix, as getResource
     * and getResourceAsStream receive them.
     */
    private static final String MESH_LOADER = "com/example/taczmeshloader/core/PolyMesh.class";
    private static final String IRIS_SHADER = "net/irisshaders/iris/pipeline/programs/ExtendedShader.class";
    private static final String IRIS_TARGETS = "net/irisshaders/iris/targets/Blaze3dRenderTargetExt.class";
    private static final String IRIS_PIPELINE = "net/irisshaders/iris/pipeline/IrisRenderingPipeline.class";
    private static final String IRIS_COMPOSITE = "net/irisshaders/iris/pipeline/CompositeRenderer.class";
    private static final String SODIUM_POSE_POOL = "net/caffeinemc/mods/sodium/mixin/features/render/immediate/matrix_stack/PoseStackMixin.class";
    private static final String ARCANA_MARKER = "group/taczexpands/coremod/TACZExpandsPlugin.class";
    /**
     * The gun mod class the pass-through probe reads; cases give it generated bytes from
     * classWith, or bytes that are not a class at all.
     */
    private static final String PASS_THROUGH = "com/tacz/guns/config/util/AmmoBlockConfigRead.class";
    private static final String ATTACHMENT_RENDER = "com/tacz/guns/client/model/functional/AttachmentRender.class";
    /**
     * Descriptor of the modern renderAttachment: two ItemStacks, an AttachmentType, a PoseStack,
     * an ItemDisplayContext, two ints, a MultiBufferSource and a Consumer, returning void.
     */
    private static final String MODERN_RENDER_ATTACHMENT = "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;"
        + "Lcom/tacz/guns/api/item/attachment/AttachmentType;Lcom/mojang/blaze3d/vertex/PoseStack;"
        + "Lnet/minecraft/world/item/ItemDisplayContext;IILnet/minecraft/client/renderer/MultiBufferSource;Ljava/util/function/Consumer;)V";
    /** Optional mods' class files: absent in every case unless the case adds them. */
    private static final List<String> OPTIONAL = List.of(MESH_LOADER, IRIS_SHADER, IRIS_TARGETS, IRIS_PIPELINE, IRIS_COMPOSITE,
        SODIUM_POSE_POOL, ARCANA_MARKER, "group/taczexpands/client/mixin/MixinBedrockGunModel.class", PASS_THROUGH);
    /**
     * Every property the plugin reads in these cases; applies clears them all first and restores
     * them afterwards.
     */
    private static final List<String> PROPERTIES = List.of("taczt.optimizations.enabled", "taczt.benchmark.frameOnly",
        "taczt.profile.render", "taczt.profile.bullets", "taczt.profile.passes", "taczt.benchmark.firstperson",
        "taczt.animation.cursor", "taczt.render.meshLoader", "taczt.render.scopeStencilEarly");

    /** One case: system properties, class files added to the class path, mod ids in the mod list, no Forge. */
    private static final class Case {
        /**
         * Properties to set for this case, applied over the cleared PROPERTIES.
         */
        private final Map<String, String> properties = new HashMap<>();
        /**
         * Resource path to bytes. An entry overrides the parent loader and also un-hides an
         * OPTIONAL file.
         */
        private final Map<String, byte[]> classFiles = new HashMap<>();
        /**
         * Mod ids registered on the fresh ModList in this order, each at version "1.0".
         */
        private final List<String> mods = new ArrayList<>();
        /**
         * When true, Fresh refuses every class in net.minecraftforge.fml.loading.
         */
        private boolean outsideForge;

        /**
         * The setters return this, so a case reads as one chain, e.g.
         * defaults().set(...).with(...).applies(...).
         */
        Case set(String property, String value) {
            properties.put(property, value);
            return this;
        }

        Case with(String classFile) {
            // An empty byte array means the file exists but holds no class.
            return with(classFile, new byte[0]);
        }

        Case with(String classFile, byte[] bytes) {
            classFiles.put(classFile, bytes);
            return this;
        }

        Case mod(String id) {
            mods.add(id);
            return this;
        }

        Case outsideForge() {
            outsideForge = true;
            return this;
        }

        /** Whether the plugin applies the mixin (a simple name under the config's package, e.g. "client.PoseStackMixin"). */
        boolean applies(String mixin) {
            Map<String, String> saved = new HashMap<>();
            // System.clearProperty returns the previous value, or null if unset, so this both
            // records and removes each listed property. A case therefore starts with none of them
            // set, whatever the JVM was launched with.
            PROPERTIES.forEach(name -> saved.put(name, System.clearProperty(name)));
            // Only the case's own pairs are then set; e.g. set("taczt.profile.render", "true")
            // leaves the other eight names cleared.
            properties.forEach(System::setProperty);
            try {
                // A new loader per call defines the plugin class and ModList again, so their
                // static initialisers read the properties just set.
                Fresh loader = new Fresh(this);
                for (String id : mods) {
                    // register is looked up on the ModList this loader defined, which is the same
                    // class the plugin resolves through this loader. Mods registered here are
                    // therefore visible to the plugin and go away with the loader.
                    loader.loadClass("net.minecraftforge.fml.ModList").getMethod("register", String.class, String.class).invoke(null, id, "1.0");
                }
                IMixinConfigPlugin plugin = (IMixinConfigPlugin) loader.loadClass(PLUGIN).getConstructor().newInstance();
                // The target name is the same in every case; only the mixin's full name, e.g.
                // PACKAGE + "client.PoseStackMixin", varies.
                return plugin.shouldApplyMixin("target.Class", PACKAGE + mixin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                PROPERTIES.forEach(name -> {
                    // A property that was unset before is cleared again, otherwise its old value
                    // is put back, so no case leaks into the next or into other tests.
                    if (saved.get(name) == null) {
                        System.clearProperty(name);
                    } else {
                        System.setProperty(name, saved.get(name));
                    }
                });
            }
        }
    }

    /** Child-first for the plugin and ModList; serves the case's class files and hides the other optional ones. */
    private static final class Fresh extends ClassLoader {
        /**
         * Only these two names are defined here; every other class comes from the test's loader.
         * So shared types such as IMixinConfigPlugin are the same Class objects, and the cast in
         * applies works.
         */
        private static final Set<String> CHILD_FIRST = Set.of(PLUGIN, "net.minecraftforge.fml.ModList");
        private final Case c;

        Fresh(Case c) {
            super(ForgeMixinPluginTest.class.getClassLoader());
            this.c = c;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Checked before any delegation, so not even the parent can supply a Forge loading
            // class in an outsideForge case.
            if (c.outsideForge && name.startsWith("net.minecraftforge.fml.loading.")) {
                throw new ClassNotFoundException(name);
            }
            if (!CHILD_FIRST.contains(name)) {
                return super.loadClass(name, resolve);
            }
            // The per-name lock and findLoadedClass make a second request return the class already
            // defined; defining the same name twice in one loader throws LinkageError.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    // The bytes come from the parent's resource, not from this loader's overridden
                    // lookups, so a case's file map cannot replace the plugin or ModList.
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        loaded = defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }
        }

        @Override
        public URL getResource(String name) {
            // A file the case added is served from memory under a case: URL whose connection gives
            // a new stream over its bytes on each open.
            byte[] bytes = c.classFiles.get(name);
            if (bytes != null) {
                try {
                    return new URL(null, "case:" + name, new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) {
                            return new URLConnection(url) {
                                @Override public void connect() { }
                                @Override public InputStream getInputStream() { return new ByteArrayInputStream(bytes); }
                            };
                        }
                    });
                } catch (MalformedURLException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // An optional file the case did not add reads as absent; any other name falls through
            // to the parent, so the remaining class files stay visible.
            return OPTIONAL.contains(name) ? null : super.getResource(name);
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Same rule for stream lookups. An empty array from with(classFile) yields an empty
            // stream, and the IRIS and MESH_LOADER cases show this is enough for the plugin to
            // count the mod present.
            byte[] bytes = c.classFiles.get(name);
            if (bytes != null) {
                return new ByteArrayInputStream(bytes);
            }
            return OPTIONAL.contains(name) ? null : super.getResourceAsStream(name);
        }
    }

    /**
     * A case with no properties, files or mods; each call returns a new one, so chains never share
     * state.
     */
    private static Case defaults() {
        return new Case();
    }

    /** An abstract class holding one abstract method, enough for the plugin's signature checks. */
    private static byte[] classWith(String classFile, String method, String descriptor, boolean isStatic) {
        // Flag 0 computes neither frames nor max sizes; none are needed because the only method
        // has no code.
        ClassWriter writer = new ClassWriter(0);
        // The internal name is the resource path without ".class", e.g.
        // com/tacz/guns/config/util/AmmoBlockConfigRead.
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, classFile.replace(".class", ""), null, "java/lang/Object", null);
        // A static method cannot be abstract, so a static one is declared native instead; either
        // way it carries no body.
        int access = Opcodes.ACC_PUBLIC | (isStatic ? Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE : Opcodes.ACC_ABSTRACT);
        writer.visitMethod(access, method, descriptor, null, null).visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    @Nested
    class SystemProperties {
        @Test
        void optimizationsSwitchKeepsOnlyTheFirstPersonBenchmarkMixins() {
            // With optimizations off, GpuBedrockModelMixin returns only with the first-person
            // benchmark. ScopeGeometryMixin also needs pass profiling on top of that.
            assertTrue(defaults().applies("client.BedrockCubeBoxMixin"));
            assertFalse(defaults().set("taczt.optimizations.enabled", "false").applies("client.BedrockCubeBoxMixin"));
            assertFalse(defaults().set("taczt.optimizations.enabled", "false").applies("GpuBedrockModelMixin"));
            assertTrue(defaults().set("taczt.optimizations.enabled", "false").set("taczt.benchmark.firstperson", "true")
                .applies("GpuBedrockModelMixin"));
            assertFalse(defaults().set("taczt.optimizations.enabled", "false").set("taczt.benchmark.firstperson", "true")
                .applies("client.ScopeGeometryMixin"));
            assertTrue(defaults().set("taczt.optimizations.enabled", "false").set("taczt.benchmark.firstperson", "true")
                .set("taczt.profile.passes", "true").applies("client.ScopeGeometryMixin"));
        }

        @Test
        void profilingMixinsNeedProfilingAndNoFrameOnlyBenchmark() {
            // frameOnly turns a profiling mixin off even when profiling is requested, yet leaves
            // an optimization mixin such as BedrockCubeBoxMixin on.
            assertFalse(defaults().applies("client.GunItemRenderProfileMixin"));
            assertTrue(defaults().set("taczt.profile.render", "true").applies("client.GunItemRenderProfileMixin"));
            assertTrue(defaults().set("taczt.profile.bullets", "true").applies("client.LuaAnimationProfileMixin"));
            assertFalse(defaults().set("taczt.profile.render", "true").set("taczt.benchmark.frameOnly", "true")
                .applies("client.GunItemRenderProfileMixin"));
            assertTrue(defaults().set("taczt.benchmark.frameOnly", "true").applies("client.BedrockCubeBoxMixin"));
            for (String lane : List.of("client.BedrockModelMixin", "client.EntityBulletRenderProfileMixin")) {
                // Each lane is off by default and on with render profiling, so the pair reads
                // [false, true].
                assertEquals(List.of(false, true), List.of(defaults().applies(lane), defaults().set("taczt.profile.render", "true").applies(lane)), lane);
            }
        }

        @Test
        void animationCursorAndMeshLoaderSwitches() {
            // The cursor mixin is on by default and off when its property is "false".
            assertTrue(defaults().applies("client.AnimationChannelCursorMixin"));
            assertFalse(defaults().set("taczt.animation.cursor", "false").applies("client.AnimationChannelCursorMixin"));
            // The mesh loader mixin needs both the loader's class file and its switch not set to
            // "false".
            assertTrue(defaults().with(MESH_LOADER).applies("client.MeshLoaderConsumerMixin"));
            assertFalse(defaults().with(MESH_LOADER).set("taczt.render.meshLoader", "false").applies("client.MeshLoaderConsumerMixin"));
        }
    }

    @Nested
    class OptionalMods {
        @Test
        void outsideForgeNothingApplies() {
            // Same mixin, same defaults; hiding Forge's loading package alone turns it off.
            assertTrue(defaults().applies("HitboxHelperMixin"));
            assertFalse(defaults().outsideForge().applies("HitboxHelperMixin"));
        }

        @Test
        void meshLoaderAndIrisMixinsNeedTheirClasses() {
            assertFalse(defaults().applies("client.MeshLoaderConsumerMixin"));
            assertFalse(defaults().applies("client.IrisDirectUniformMixin"));
            // Each Iris mixin keys on its own class file, and the stencil and composite ones also
            // need their property set.
            assertTrue(defaults().with(IRIS_SHADER).applies("client.IrisDirectUniformMixin"));
            assertFalse(defaults().applies("client.IrisDepthTargetsMixin"));
            assertTrue(defaults().with(IRIS_TARGETS).applies("client.IrisDepthTargetsMixin"));
            assertFalse(defaults().with(IRIS_PIPELINE).applies("client.IrisScopeStencilMixin"));
            assertTrue(defaults().with(IRIS_PIPELINE).set("taczt.render.scopeStencilEarly", "true").applies("client.IrisScopeStencilMixin"));
            assertFalse(defaults().with(IRIS_COMPOSITE).applies("client.IrisCompositeProfileMixin"));
            assertTrue(defaults().with(IRIS_COMPOSITE).set("taczt.profile.passes", "true").applies("client.IrisCompositeProfileMixin"));
            // Pass profiling applies even with the optimizations off.
            assertTrue(defaults().with(IRIS_COMPOSITE).set("taczt.profile.passes", "true").set("taczt.optimizations.enabled", "false")
                .applies("client.IrisShadowProfileMixin"));
        }

        @Test
        void sodiumKeepsThePoseStackPool() {
            // When Sodium's own PoseStackMixin class file is present, this plugin's PoseStackMixin
            // is refused.
            assertTrue(defaults().applies("client.PoseStackMixin"));
            assertFalse(defaults().with(SODIUM_POSE_POOL).applies("client.PoseStackMixin"));
        }

        @Test
        void acceleratedRenderingFromTheModList() {
            // Accelerated rendering is detected by mod id in ModList, not by a class file. The
            // part-cache mixin stays off even by default.
            assertFalse(defaults().applies("client.AcceleratedRenderStateMixin"));
            assertTrue(defaults().mod("acceleratedrendering").applies("client.AcceleratedRenderStateMixin"));
            assertFalse(defaults().applies("client.AcceleratedBedrockPartCacheMixin"));
        }

        @Test
        void taczExpandsLeavesItsRenderMixinsAlone() {
            // Either the taczexpands mod id or its coremod class file is enough to block
            // AttachmentRenderMixin, while BedrockCubeBoxMixin still applies.
            assertTrue(defaults().applies("client.AttachmentRenderMixin"));
            assertFalse(defaults().mod("taczexpands").applies("client.AttachmentRenderMixin"));
            assertFalse(defaults().with(ARCANA_MARKER).applies("client.AttachmentRenderMixin"));
            assertTrue(defaults().mod("taczexpands").applies("client.BedrockCubeBoxMixin"));
            for (String mixin : List.of("client.BedrockModelMixin", "client.BedrockGunModelMixin", "client.EntityBulletRenderProfileMixin")) {
                // With taczexpands loaded, these three stay off even with render profiling on.
                assertFalse(defaults().set("taczt.profile.render", "true").mod("taczexpands").applies(mixin), mixin);
            }
            // BedrockModelDelegateListMixin is still applied alongside taczexpands.
            assertTrue(defaults().mod("taczexpands").applies("client.BedrockModelDelegateListMixin"));
            assertFalse(defaults().mod("taczexpands").set("taczt.profile.render", "true").set("taczt.benchmark.frameOnly", "true")
                .applies("client.GunItemRenderProfileMixin"));
        }
    }

    @Nested
    class GunModApi {
        @Test
        void nativePassThroughCacheReplacesTheConfigLifecycleMixin() {
            // A static canPassThrough(BlockState) returning boolean removes
            // TaczConfigLifecycleMixin and BlockRayTraceMixin. An Object parameter, or unreadable
            // bytes {1, 2, 3}, leaves the lifecycle mixin in place.
            String descriptor = "(Lnet/minecraft/world/level/block/state/BlockState;)Z";
            assertTrue(defaults().applies("TaczConfigLifecycleMixin"));
            assertFalse(defaults().with(PASS_THROUGH, classWith(PASS_THROUGH, "canPassThrough", descriptor, true))
                .applies("TaczConfigLifecycleMixin"));
            assertTrue(defaults().with(PASS_THROUGH, classWith(PASS_THROUGH, "canPassThrough", "(Ljava/lang/Object;)Z", true))
                .applies("TaczConfigLifecycleMixin"));
            assertTrue(defaults().with(PASS_THROUGH, new byte[] {1, 2, 3}).applies("TaczConfigLifecycleMixin"));
            assertFalse(defaults().with(PASS_THROUGH, classWith(PASS_THROUGH, "canPassThrough", descriptor, true)).applies("BlockRayTraceMixin"));
        }

        @Test
        void renderAttachmentSignatureChoosesLegacyOrModernMixins() {
            // The stand-in gun mod has the legacy renderAttachment.
            assertTrue(defaults().applies("client.HandRenderMixin"));
            assertFalse(defaults().applies("client.HandRenderModernMixin"));
            // A static renderAttachment with the modern descriptor gives, in the listed order,
            // false, true, false, false. The hand mixin switches to its modern variant, and
            // BedrockGunModelMixin and ScopeGeometryMixin are refused.
            Case modern = defaults().with(ATTACHMENT_RENDER, classWith(ATTACHMENT_RENDER, "renderAttachment", MODERN_RENDER_ATTACHMENT, true));
            assertEquals(List.of(false, true, false, false),
                List.of(modern.applies("client.HandRenderMixin"), modern.applies("client.HandRenderModernMixin"),
                    modern.applies("BedrockGunModelMixin"), modern.applies("client.ScopeGeometryMixin")));
            // Without that class file BedrockGunModelMixin applies; with it, the three legacy part
            // and delegate mixins below are all refused.
            assertTrue(defaults().applies("BedrockGunModelMixin"));
            for (String legacy : List.of("client.BedrockModelDelegateListMixin", "client.BedrockPartMixin", "client.FunctionalBedrockPartMixin")) {
                assertFalse(modern.applies(legacy), legacy);
            }
        }
    }
}
