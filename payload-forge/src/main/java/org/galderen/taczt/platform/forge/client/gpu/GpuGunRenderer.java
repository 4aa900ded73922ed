/*
 * Decides, for each gun model drawn, whether it goes through a cached GPU mesh posed by a per-draw
 * bone palette or stays on the CPU path, and counts why each fallback happened. frameBoundary and
 * beginFrame prepare every frame: they time AUTO calibration, check shader state, create or drop
 * the backend, build at most one queued mesh and open the palette. Each begin/beginScope pushes a
 * Session, runs the eligibility checks and reserves palette space. capture writes bone poses into
 * that space, finish issues a draw or extends the pending instanced Batch, end pops the session,
 * and endFrame flushes and closes the palette.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.oculus.OculusCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.fml.ModList;

import org.galderen.taczt.platform.forge.TacztForge;
import org.galderen.taczt.platform.forge.client.RenderReloadLifecycle;
import org.galderen.taczt.platform.forge.client.TacztClientBenchmark;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

/**
 * Retained GPU backend for static entity-cutout gun meshes; unsupported cases fall back to the CPU path.
 * {@code taczt.render.validateTopology=true} additionally validates the mesh topology on every draw.
 */
public final class GpuGunRenderer {
    /**
     * GPU draws each model alone through the plain draw, INSTANCED may merge item-frame draws into
     * one batch, DIRECT tries drawDirect first, AUTO allows both and measures frame time per
     * model, and OFF turns the path off.
     */
    public enum Mode { OFF, GPU, INSTANCED, DIRECT, AUTO }

    /**
     * Read once at class load; a value that matches no constant falls back to AUTO through
     * parseMode.
     */
    private static Mode mode = parseMode(System.getProperty("taczt.render.gpu", "AUTO"));
    private static boolean scopeGeometry = Boolean.parseBoolean(System.getProperty("taczt.render.scopeGpu", "true"));

    /**
     * In AUTO mode, scope geometry also requires the innermost session to hold a policy that has
     * chosen the GPU.
     */
    public static boolean scopeGeometryEnabled() {
        return scopeGeometry && mode != Mode.OFF && !nativeShaderFrame && !OculusCompat.isRenderShadow() && (mode != Mode.AUTO || (!SESSIONS.isEmpty() && SESSIONS.peek().policy != null && SESSIONS.peek().policy.gpu()));
    }
    /**
     * Render-thread only, like the rest of this static state, which has no locking.
     */
    public static void scopeGeometry(boolean enabled) {
        RenderSystem.assertOnRenderThread();
        scopeGeometry = enabled;
    }

    /**
     * The value is upper-cased with Locale.ROOT, so "gpu" and "Gpu" both select GPU; any unknown
     * name yields AUTO instead of an exception.
     */
    private static Mode parseMode(String value) {
        try {
            return Mode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Mode.AUTO;
        }
    }

    /**
     * Ordinals index REASONS, and diagnostics prints this order next to the counts, so adding or
     * reordering constants changes what each count means.
     */
    public enum Fallback {
        FRAME_UNAVAILABLE,
        RENDER_TYPE,
        REJECTED_MODEL,
        CACHE_MISS,
        TOPOLOGY_CHANGED,
        PALETTE_FULL,
        CAPTURE_UNSUPPORTED,
        SMALL_MESH,
        DIRECT_UNSUPPORTED,
        COMPATIBILITY_CONTEXT
    }

    /**
     * Per-reason counters; DIRECT_UNSUPPORTED is bumped in finish without adding to the fallbacks
     * total, so the entries need not sum to it.
     */
    private static final long[] REASONS = new long[Fallback.values().length];

    /**
     * Snapshot of the window size, the two option values stored as distance and fov, aiming past
     * half progress, the GUI-visible flag and whether a screen is open; any change clears every
     * AUTO policy so calibration starts over.
     */
    private record AutoScene(int width, int height, int distance, int fov, boolean aiming,
                             boolean gui, boolean screen) {}

    private static AutoScene autoScene;
    private static final boolean SHADER_GUI_GPU = Boolean.getBoolean("taczt.render.shaderGuiGpu");
    private static final boolean SHADER_SMALL_SCOPE_GPU = Boolean.parseBoolean(System.getProperty("taczt.render.shaderSmallScopeGpu", "true"));
    /**
     * Identity set of models kept on the CPU for good: a failed mesh build or a full cache; only
     * close empties it.
     */
    private static final Set<Object> REJECTED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<String> CAPTURE_DIAGNOSTICS = new HashSet<>();
    /**
     * Models waiting for a mesh upload, keyed by identity with a copy of their root parts; begin
     * stops adding at 128 entries.
     */
    private static final IdentityHashMap<Object, List<BedrockPart>> REQUESTS = new IdentityHashMap<>();
    /**
     * Stack of nested begin calls; the innermost session is the one capture and finish act on.
     */
    private static final ArrayDeque<Session> SESSIONS = new ArrayDeque<>();
    /**
     * Reusable sessions, capped at 32 in end so bursts of nesting don't keep allocations forever.
     */
    private static final ArrayDeque<Session> FREE_SESSIONS = new ArrayDeque<>();
    /**
     * Meshes dropped after a topology change; they are closed at the start of the next beginFrame
     * rather than while the frame is still drawing.
     */
    private static final ArrayDeque<GunGpuBackend.Mesh> RETIRED = new ArrayDeque<>();
    /**
     * Atomic so invalidate can be flagged without the render thread; beginFrame consumes it and
     * closes everything.
     */
    private static final AtomicBoolean INVALID = new AtomicBoolean();
    private static final IdentityHashMap<Object, GunGpuBackend.Mesh> MESHES = new IdentityHashMap<>();
    private static final IdentityHashMap<Object, EnumMap<ItemDisplayContext, AutoBackendPolicy>> AUTO_POLICIES = new IdentityHashMap<>();
    /**
     * The one top-level policy whose frame time is charged for the current frame; framePolicyGpu
     * remembers which backend it had chosen when it was picked.
     */
    private static AutoBackendPolicy framePolicy;
    private static boolean framePolicyGpu;
    private static boolean autoMeasuring;
    /**
     * frameClock holds the System.nanoTime of the last boundary, and zero means no baseline yet,
     * so the first timed frame records nothing.
     */
    private static long renderFrame;
    private static long frameClock;
    private static GunGpuBackend backend;
    private static Batch pending;
    /**
     * True only while the palette's begin succeeded for this frame; when false every begin falls
     * back with FRAME_UNAVAILABLE.
     */
    private static boolean frame;
    /**
     * Sticky for the process: close does not clear it, so once the environment check or backend
     * creation fails the GPU path is never retried.
     */
    private static boolean unavailable;

    private static boolean nativeShaderFrame;
    /**
     * Nesting depth of enterFrame/leaveFrame, clamped at zero and reset by endFrame even if calls
     * were unbalanced.
     */
    private static int itemFrames;
    /**
     * Estimated as five bytes per vertices entry and capped at 64 MiB in beginFrame.
     */
    private static long cachedBytes;
    private static boolean described;
    // Meshes below this vertex count stay on the CPU path in AUTO mode.
    private static final int MIN_GPU_VERTICES = Math.max(0, Integer.getInteger("taczt.render.minGpuVertices", 4096));
    /**
     * When set, begin checks the whole mesh topology and capture checks each part; normally only
     * the root list is compared.
     */
    private static final boolean VALIDATE_TOPOLOGY = Boolean.getBoolean("taczt.render.validateTopology");
    /**
     * Lifetime counters for stats; close leaves them untouched.
     */
    public static long captures;          public static long fallbacks;
    public static long staticUploads;     public static long paletteBytes;
    public static long modelCalls;

    public static long directDraws(){return backend == null ? 0 : backend.directDraws;}

    private GpuGunRenderer(){}

    /**
     * The pending batch is flushed under the old mode, and the frame policy and clock are cleared
     * so no timing sample spans the switch.
     */
    public static void use(Mode value) { flush(); mode = value; framePolicy = null; frameClock = 0L; }
    public static Mode mode() { return mode; }
    public static boolean nativeShaderRendering() { return nativeShaderFrame; }
    public static boolean isRenderingItemFrame() { return itemFrames > 0; }
    // True when the vanilla mesh path must be used: shader frames, the shadow pass or native display contexts.
    public static boolean useNativeMeshLoaderPath() {
        if (nativeShaderFrame || OculusCompat.isRenderShadow()) return true;
        if (SESSIONS.isEmpty()) return false;
        Session session = SESSIONS.peek();
        return GpuRenderPolicy.nativeDisplayContext(mode, session.context == ItemDisplayContext.GUI, itemFrames > 0);
    }
    public static void invalidate() { INVALID.set(true); }

    /**
     * Nesting counter for item-frame rendering; batching and the native display-context check both
     * read it.
     */
    public static void enterFrame() { itemFrames++; }
    public static void leaveFrame() { itemFrames = Math.max(0, itemFrames - 1); }

    /**
     * In AUTO mode the time since the previous boundary is charged to last frame's policy.
     * Example: boundaries at 100 ms and 116.7 ms record about 16.7 ms against that policy's GPU or
     * CPU choice. A completed policy keeps collecting samples unless a benchmark is running.
     */
    public static void frameBoundary() {
        renderFrame++;
        if (mode != Mode.AUTO || nativeShaderFrame) {
            autoMeasuring = false;
            framePolicy = null;
            frameClock = 0L;
            return;
        }
        long now = System.nanoTime();
        if (framePolicy != null && frameClock != 0L
                && (!framePolicy.complete() || !TacztClientBenchmark.isRunning())) {
            framePolicy.record(now - frameClock, framePolicyGpu);
        }
        framePolicy = null;
        autoMeasuring = autoCalibrationPending();
        frameClock = now;
    }

    /**
     * Only policies seen in the current renderFrame count, so models no longer drawn do not keep
     * calibration open.
     */
    public static boolean autoCalibrationPending() {
        for (EnumMap<ItemDisplayContext, AutoBackendPolicy> contexts : AUTO_POLICIES.values()) {
            for (AutoBackendPolicy policy : contexts.values()) {
                if (policy.activeIn(renderFrame) && !policy.complete()) return true;
            }
        }
        return false;
    }

    /**
     * Invalidation is handled first so a pending close also drops the retired meshes and caches
     * before anything new is built.
     */
    public static void beginFrame() {
        if (INVALID.getAndSet(false)) close();
        while (!RETIRED.isEmpty()) RETIRED.removeFirst().close();
        IrisGpuBridge activeIris = IrisGpuBridge.activeBridge();
        boolean shaderGpu = GpuRenderPolicy.shaderGpuEnabled(
                System.getProperty("taczt.render.irisDirect"),
                System.getProperty("taczt.render.shaderGpu"),
                Boolean.getBoolean("taczt.render.autoShaderGpu"),
                activeIris == null ? null : activeIris.packName());
        boolean shadersActive = OculusCompat.isUsingRenderPack();
        // A shader pack without an Iris bridge always forces the native path; with a bridge the
        // policy decides from the mode and the shader-GPU setting.
        nativeShaderFrame = shadersActive && (activeIris == null || GpuRenderPolicy.nativeShaderFrame(mode, true, shaderGpu));
        if (nativeShaderFrame) {
            // Closing here drops every cached mesh and policy, so leaving shader mode rebuilds
            // them from scratch.
            if (backend != null) close();
            autoMeasuring = false;
            framePolicy = null;
            frameClock = 0L;
            return;
        }
        // Returning leaves frame false, so every begin this frame falls back with
        // FRAME_UNAVAILABLE.
        if (mode == Mode.OFF || unavailable
                || !Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"))
                || RenderReloadLifecycle.isReloading()) {
            return;
        }
        if (mode == Mode.AUTO) {
            Minecraft mc = Minecraft.m_91087_();
            boolean aiming = mc.f_91074_ != null
                    && IClientPlayerGunOperator.fromLocalPlayer(mc.f_91074_).getClientAimingProgress(1.0F) > 0.5F;
            AutoScene scene = new AutoScene(mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_(),
                    mc.f_91066_.m_231984_().m_231551_(), mc.f_91066_.m_231837_().m_231551_(),
                    aiming, !mc.f_91066_.f_92062_, mc.f_91080_ != null);
            if (!scene.equals(autoScene)) {
                AUTO_POLICIES.clear();
                framePolicy = null;
                autoScene = scene;
            }
        }
        // A backend built for another Iris bridge or shader pack is discarded and recreated below.
        if (backend != null
                && (backend.iris != IrisGpuBridge.activeBridge()
                    || (backend.iris != null && !Objects.equals(backend.shaderPack, backend.iris.packName())))) {
            close();
        }
        if (backend == null) {
            ModList mods = ModList.get();
            ClassLoader loader = GpuGunRenderer.class.getClassLoader();
            // Environments ruled out for good: no OpenGL 4.0, Oculus or Iris loaded without a
            // usable bridge, the acceleratedrendering mod, or OptiFine's shader class on the
            // classpath.
            if (!GL.getCapabilities().OpenGL40
                    || ((mods.isLoaded("oculus") || mods.isLoaded("iris")) && !IrisGpuBridge.available())
                    || mods.isLoaded("acceleratedrendering")
                    || loader.getResource("net/optifine/shaders/Shaders.class") != null) {
                unavailable = true; return;
            }
            try {
                backend = new GunGpuBackend(Boolean.parseBoolean(
                        System.getProperty("taczt.render.persistent", "true")));
                TacztForge.logBenchmark("GPU_READY persistent=" + backend.palette.persistent
                        + " vendor=" + GL11.glGetString(GL11.GL_VENDOR));
            } catch (Exception failure) {
                unavailable = true; TacztForge.logBenchmark("GPU_UNAVAILABLE " + failure); return;
            }
        }
        // Only one queued model is built and uploaded per frame, taken in identity-map order
        // rather than request order; the rest wait for later frames.
        if (!REQUESTS.isEmpty()) {
            Iterator<Map.Entry<Object, List<BedrockPart>>> iterator = REQUESTS.entrySet().iterator();
            Map.Entry<Object, List<BedrockPart>> entry = iterator.next();
            Object key = entry.getKey(); List<BedrockPart> roots = entry.getValue(); iterator.remove();
            try {
                GunMesh data = new GunMesh(roots);
                // Example: a mesh with 1,000,000 vertices entries adds 5,000,000 bytes; it is
                // rejected if that pushes the total past 64 MiB or if 128 meshes are already
                // cached.
                if (cachedBytes + data.vertices.length * 5L > 64L * 1024 * 1024 || MESHES.size() >= 128)
                    REJECTED.add(key); // the mesh cache is capped; rejected models stay on the CPU path
                else {
                    MESHES.put(key, backend.upload(data));
                    cachedBytes += data.vertices.length * 5L;
                    staticUploads++;
                }
            } catch (IllegalArgumentException failure) { REJECTED.add(key); }
        }
        // The palette's begin decides whether GPU draws are possible at all this frame.
        frame = backend.palette.begin();
        if (backend.timers != null) backend.timers.poll();
    }

    private static void fallback(Fallback reason) {
        fallbacks++;
        REASONS[reason.ordinal()]++;
    }

    public static void begin(Object model, List<BedrockPart> roots, ItemDisplayContext context, RenderType type) { begin(model, roots, context, type, false); }
    public static void beginScope(Object model, List<BedrockPart> roots, ItemDisplayContext context, RenderType type) { begin(model, roots, context, type, true); }
    /**
     * Labels the innermost session as scope, gui, held or world; with no session open the label is
     * "other".
     */
    public static String drawLabel() { if (SESSIONS.isEmpty()) return "other"; Session session = SESSIONS.peek(); return session.scope ? "scope" : session.context == ItemDisplayContext.GUI ? "gui" : session.context.m_269069_() ? "held" : "world"; }
    /**
     * Except for the early return when the path is off with no open session, every call pushes a
     * session that end must pop, even when it falls back. A fallback leaves the session inactive,
     * so capture returns false and the CPU path draws the parts.
     */
    private static void begin(Object model, List<BedrockPart> roots, ItemDisplayContext context, RenderType type, boolean scope) {
        modelCalls++;
        if ((mode == Mode.OFF || nativeShaderFrame) && SESSIONS.isEmpty()) return;
        Session session = FREE_SESSIONS.pollFirst();
        if (session == null) session = new Session();
        session.reset(type, context);
        session.scope = scope;
        // A nested begin in the same display context reuses its parent's policy, so a nested draw
        // follows the parent's decision and never becomes the frame policy.
        AutoBackendPolicy inherited = !SESSIONS.isEmpty() && SESSIONS.peek().context == context
                ? SESSIONS.peek().policy : null;
        SESSIONS.push(session);
        // The first render type seen in a usable frame is logged once for diagnostics.
        if (frame && !described) {
            described = true;
            TacztForge.logBenchmark("GPU_TYPE name=" + type + " format=" + type.m_110508_()
                    + " mode=" + type.m_173186_());
        }
        // While the frame is unusable, an existing policy for a matching render type is still
        // marked with this frame, so autoCalibrationPending keeps counting it.
        if (mode == Mode.AUTO && !frame
                && type.m_110508_() == DefaultVertexFormat.f_85812_
                && type.m_173186_() == VertexFormat.Mode.QUADS
                && type.toString().startsWith("RenderType[entity_cutout:")) {
            EnumMap<ItemDisplayContext, AutoBackendPolicy> contexts = AUTO_POLICIES.get(model);
            AutoBackendPolicy policy = contexts == null ? null : contexts.get(context);
            if (policy != null) policy.observeFrame(renderFrame);
        }
        // Each fallback flushes the pending batch first, so batched GPU draws go out before the
        // CPU-path geometry that follows.
        if (!frame || mode == Mode.OFF || RenderReloadLifecycle.isReloading()) {
            flush(); fallback(Fallback.FRAME_UNAVAILABLE); return;
        }
        if (OculusCompat.isRenderShadow()) {
            flush(); fallback(Fallback.COMPATIBILITY_CONTEXT); return;
        }
        if (GpuRenderPolicy.nativeDisplayContext(mode, context == ItemDisplayContext.GUI, itemFrames > 0)) {
            flush(); fallback(Fallback.COMPATIBILITY_CONTEXT); return;
        }
        // GUI rendering under Iris stays on the CPU unless taczt.render.shaderGuiGpu is set.
        if (backend.iris != null && !SHADER_GUI_GPU && context == ItemDisplayContext.GUI) {
            // Returns without counting a fallback, like the small-scope and CPU-policy exits
            // below.
            flush(); return;
        }
        // Only entity_cutout quads in the expected vertex format match the cached mesh layout.
        if (type.m_110508_() != DefaultVertexFormat.f_85812_ || type.m_173186_() != VertexFormat.Mode.QUADS
                || !type.toString().startsWith("RenderType[entity_cutout:")) {
            flush(); fallback(Fallback.RENDER_TYPE); return;
        }
        if (REJECTED.contains(model)) { flush(); fallback(Fallback.REJECTED_MODEL); return; }
        GunGpuBackend.Mesh mesh = MESHES.get(model);
        if (mesh == null) {
            // The roots list is copied so the queued build doesn't depend on the caller's list; a
            // repeat miss for the same model replaces its entry.
            if (REQUESTS.size() < 128) REQUESTS.put(model, new ArrayList<>(roots));
            flush(); fallback(Fallback.CACHE_MISS); return;
        }
        if (backend.iris != null && !SHADER_SMALL_SCOPE_GPU && scope
                && mesh.data.vertexCount < MIN_GPU_VERTICES) { flush(); return; }
        // Example: with the default threshold of 4096, a 3000-vertex mesh in AUTO stays on the
        // CPU; other modes send small meshes to the GPU.
        if (mode == Mode.AUTO && mesh.data.vertexCount < MIN_GPU_VERTICES) {
            flush(); fallback(Fallback.SMALL_MESH); return;
        }
        if (mode == Mode.AUTO && mesh.data.vertexCount >= MIN_GPU_VERTICES) {
            session.policy = inherited;
            if (session.policy == null) {
                EnumMap<ItemDisplayContext, AutoBackendPolicy> contexts =
                        AUTO_POLICIES.computeIfAbsent(model, key -> new EnumMap<>(ItemDisplayContext.class));
                session.policy = contexts.get(context);
                if (session.policy == null) {
                    session.policy = new AutoBackendPolicy();
                    contexts.put(context, session.policy);
                    autoMeasuring = true;
                }
            }
            session.policy.observeFrame(renderFrame);
            // Only a top-level policy becomes the frame policy: it takes an empty slot, or
            // replaces a completed one when it is still calibrating or its context is one
            // drawLabel calls held.
            if (inherited == null && (framePolicy == null
                    || (framePolicy.complete()
                        && (!session.policy.complete() || context.m_269069_())))) {
                framePolicy = session.policy;
                framePolicyGpu = session.policy.gpu();
            }
            if (!session.policy.gpu()) { flush(); return; }
        }
        // On a mismatch the mesh is dropped from the cache and byte estimate, retired for a later
        // close, its AUTO policies reset, and the model queued for a rebuild.
        if (!mesh.data.matchesRoots(roots) || (VALIDATE_TOPOLOGY && !mesh.data.matches())) {
            flush(); MESHES.remove(model); cachedBytes -= mesh.data.vertices.length * 5L;
            RETIRED.add(mesh); AUTO_POLICIES.remove(model);
            if (REQUESTS.size() < 128) REQUESTS.put(model, new ArrayList<>(roots));
            fallback(Fallback.TOPOLOGY_CHANGED); return;
        }
        // Each draw needs its own block of paletteBones strides; a negative offset means the
        // palette has no room left this frame.
        int bytes = mesh.data.paletteBones * BonePalette.STRIDE;
        int offset = backend.palette.reserve(bytes);
        if (offset < 0) { flush(); fallback(Fallback.PALETTE_FULL); return; }

        session.mesh = mesh; session.offset = offset; session.active = true;
        // Flush pending vanilla geometry of this render type before palette capture starts.
        MultiBufferSource.BufferSource source = Minecraft.m_91087_().m_91269_().m_110104_();
        // With Iris active this flush is skipped.
        if (backend.iris == null) source.m_109912_(type);
        paletteBytes += bytes;
    }

    /**
     * Returns true when the part's pose went to the palette, false when the caller must draw the
     * part on the CPU. A rejected part ends the session's GPU attempt, so the remaining parts of
     * that model also return false.
     */
    public static boolean capture(BedrockPart part, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, float r, float g, float b, float a) {
        if (SESSIONS.isEmpty()) return false;
        Session session = SESSIONS.peek();
        if (!session.active) return false;
        Integer bone = session.mesh.data.bones.get(part);
        // Accepted consumers: exactly BufferBuilder, Sodium's builder class by name, or a
        // BufferBuilder subclass from Iris's batched entity rendering package.
        boolean supportedConsumer = consumer.getClass() == BufferBuilder.class
                || consumer.getClass().getName().equals(
                        "me.jellysquid.mods.sodium.client.render.vertex.buffer.SodiumBufferBuilder")
                || consumer instanceof BufferBuilder && consumer.getClass().getName()
                        .startsWith("net.irisshaders.batchedentityrendering.");
        // Rejects parts not in the mesh, a bone already captured in this session, a topology
        // mismatch, or a colour with any component outside 0 to 1; the sum test catches NaN or
        // infinity in any component.
        if (bone == null || !supportedConsumer || session.bones.get(bone)
                || (VALIDATE_TOPOLOGY && !session.mesh.data.matchesPart(bone))
                || !Float.isFinite(r + g + b + a) || r < 0 || g < 0 || b < 0 || a < 0
                || r > 1 || g > 1 || b > 1 || a > 1) {
            // Each distinct rejection detail is logged only once per run, through the
            // CAPTURE_DIAGNOSTICS set.
            if (Boolean.getBoolean("taczt.benchmark.captureDiagnostics")) {
                String detail = consumer.getClass().getName()
                        + " supported=" + supportedConsumer
                        + " bone=" + bone
                        + " duplicate=" + (bone != null && session.bones.get(bone))
                        + " topology=" + (bone != null && session.mesh.data.matchesPart(bone));
                if (CAPTURE_DIAGNOSTICS.add(detail)) TacztForge.logBenchmark("GPU_CAPTURE_REJECT " + detail);
            }
            finish(false, false); fallback(Fallback.CAPTURE_UNSUPPORTED); return false;
        }
        int slot = session.mesh.data.paletteSlots[bone];
        // Iris entity, block entity and item ids are read once, when the first palette-backed bone
        // is captured.
        if (!session.written && slot >= 0 && backend.iris != null) {
            session.entity = backend.iris.entity();
            session.blockEntity = backend.iris.blockEntity();
            session.item = backend.iris.item();
        }
        session.bones.set(bone);
        // Bones without a palette slot are only marked as seen.
        if (slot < 0) return true;
        // Example: a session offset of 4096 and slot 3 write at 4096 + 3 * STRIDE in the mapped
        // palette memory.
        BonePalette.write(backend.palette.memory(), session.offset + slot * BonePalette.STRIDE,
                pose, light, overlay, r, g, b, a);
        session.written = true; session.bones.set(bone); return true;
    }

    public static void finish(boolean noDelegates) { finish(noDelegates, true); }
    public static void finishAfterFlush(boolean noDelegates) { finish(noDelegates, false); }
    /**
     * A session that wrote no bones draws nothing and does not count as a capture. The view and
     * projection matrices are copied into the session's own matrices before use.
     */
    private static void finish(boolean noDelegates, boolean flushSource) {
        if (SESSIONS.isEmpty()) return; Session session = SESSIONS.peek();
        if (!session.active) return; session.active = false;
        if (!session.written) return;
        if (flushSource) Minecraft.m_91087_().m_91269_().m_110104_().m_109912_(session.type);
        Matrix4f view = session.view.set(RenderSystem.getModelViewMatrix());
        Matrix4f projection = session.projection.set(RenderSystem.getProjectionMatrix());
        // Batching needs no Iris, INSTANCED or AUTO mode, an item frame in FIXED context, no
        // delegates from the caller and stencil testing off.
        boolean batch = backend.iris == null
                && (mode == Mode.INSTANCED || mode == Mode.AUTO)
                && itemFrames > 0 && session.context == ItemDisplayContext.FIXED
                && noDelegates && !GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        int stride = session.mesh.data.paletteBones * BonePalette.STRIDE;
        // A draw joins the batch only with the same mesh, type and matrices and a palette block
        // right after the last instance. Example: offset 0, count 2 and a 256-byte stride need
        // offset 512. The 1<<20 vertex cap allows at most 209 instances of a 5000-vertex mesh.
        if (batch && pending != null && pending.mesh == session.mesh && pending.type == session.type
                && pending.view.equals(view) && pending.projection.equals(projection)
                && session.offset == pending.offset + pending.count * stride
                && (pending.count + 1L) * session.mesh.data.vertexCount <= 1 << 20) pending.count++;
        else { flush(); if (batch) pending = new Batch(session.mesh, session.offset, session.type,
                view, projection); else {
                // When drawDirect declines, the reason is counted and the single-instance draw is
                // used instead.
                boolean direct = mode == Mode.DIRECT || mode == Mode.AUTO;
                if (!direct
                        || !backend.drawDirect(session.mesh, session.offset, session.type, view, projection,
                        session.entity, session.blockEntity, session.item)) {
                    if (direct) REASONS[Fallback.DIRECT_UNSUPPORTED.ordinal()]++;
                    backend.draw(session.mesh, session.offset, 1,
                        session.type, view, projection,
                        session.entity, session.blockEntity, session.item);
                }
            } }
        captures++;
    }

    /**
     * An active session is finished with a source flush before it is popped; its references are
     * cleared so pooled sessions don't keep meshes or policies alive.
     */
    public static void end() { if (!SESSIONS.isEmpty()) { if (SESSIONS.peek().active) finish(false);
        Session session = SESSIONS.pop();
        session.mesh = null; session.type = null; session.context = null; session.policy = null;
        if (FREE_SESSIONS.size() < 32) FREE_SESSIONS.push(session);
    } }
    /**
     * pending is cleared before drawing, so the batch is issued once even if flush is called
     * again.
     */
    public static void flush() { Batch batch = pending; pending = null; if (batch != null) backend.draw(batch.mesh, batch.offset, batch.count, batch.type, batch.view, batch.projection); }

    /**
     * Sessions and item-frame depth are reset even if begin/end or enterFrame/leaveFrame calls
     * were left unbalanced.
     */
    public static void endFrame() { flush(); if (frame && backend != null) backend.palette.end(); frame = false; itemFrames = 0; SESSIONS.clear(); }

    public static String stats() { return "captures=" + captures + " fallbacks=" + fallbacks + " staticUploads=" + staticUploads + " paletteBytes=" + paletteBytes + " draws=" + (backend == null ? 0 : backend.draws) + " transforms=" + (backend == null ? 0 : backend.transforms) + " instances=" + (backend == null ? 0 : backend.instances) + " models=" + MESHES.size() + " rejected=" + REJECTED.size(); }
    /**
     * Each policy is counted once, in order: not seen this frame, still calibrating, then settled
     * on GPU or CPU.
     */
    public static String diagnostics() {
        int cpuModels = 0; int gpuModels = 0; int calibrating = 0; int inactive = 0;
        for (EnumMap<ItemDisplayContext, AutoBackendPolicy> contexts : AUTO_POLICIES.values())
            for (AutoBackendPolicy policy : contexts.values())
                if (!policy.activeIn(renderFrame)) inactive++;
                else if (!policy.complete()) calibrating++;
                else if (policy.gpu()) gpuModels++;
                else cpuModels++;
        return stats()
                + " fallbackReasons=" + Arrays.toString(REASONS)
                + " reasonOrder=" + Arrays.toString(Fallback.values())
                + " autoCpuModels=" + cpuModels + " autoGpuModels=" + gpuModels
                + " autoCalibrating=" + calibrating + " autoInactiveModels=" + inactive
                + " nativeShader=" + nativeShaderFrame
                + " directDraws=" + (backend == null ? 0 : backend.directDraws)
                + " irisGpu=" + (backend != null && backend.iris != null)
                + " vertices=" + (backend == null ? 0 : backend.verticesDrawn)
                + " triangles=" + (backend == null ? 0 : backend.trianglesDrawn)
                + (backend != null && backend.timers != null ? " " + backend.timers.stats() : "");
    }

    public record Resources(int meshes, int pendingMeshes, int retiredMeshes, int activeSessions,
                            long estimatedMeshBytes, long paletteBytes, long paletteBusyFrames) {}

    /**
     * The palette figure is three times the slot size rather than a count of bytes in use.
     */
    public static Resources resources() {
        return new Resources(MESHES.size(), REQUESTS.size(), RETIRED.size(), SESSIONS.size(),
                cachedBytes, backend == null ? 0L : backend.palette.slotBytes * 3L,
                backend == null ? 0L : backend.palette.busyFrames);
    }

    /**
     * Releases every mesh, session, request and policy and the backend itself; unavailable and the
     * public counters survive, and the next beginFrame builds a new backend.
     */
    public static void close() { if (backend != null && (Boolean.getBoolean("taczt.benchmark.auto") || Boolean.getBoolean("taczt.benchmark.gpu"))) TacztForge.logBenchmark("GPU_CLOSE " + stats());
        pending = null; SESSIONS.clear(); FREE_SESSIONS.clear(); REQUESTS.clear(); REJECTED.clear(); for (GunGpuBackend.Mesh mesh : MESHES.values()) mesh.close(); while (!RETIRED.isEmpty()) RETIRED.removeFirst().close(); MESHES.clear(); cachedBytes = 0L; AUTO_POLICIES.clear(); autoMeasuring = false; framePolicy = null; frameClock = 0L; if (backend != null) backend.close(); backend = null; frame = false; }
    /**
     * Copies both matrices because each session reuses its own matrix objects; count starts at one
     * instance.
     */
    private static final class Batch { final GunGpuBackend.Mesh mesh; final int offset; final RenderType type; final Matrix4f view; final Matrix4f projection; int count = 1; Batch(GunGpuBackend.Mesh mesh, int offset, RenderType type, Matrix4f view, Matrix4f projection) { this.mesh=mesh; this.offset=offset; this.type=type; this.view=new Matrix4f(view); this.projection=new Matrix4f(projection); } }
    /**
     * Pooled per-begin state; bones records which bones were captured so a second capture of the
     * same bone is rejected.
     */
    private static final class Session {
        RenderType type; ItemDisplayContext context; GunGpuBackend.Mesh mesh;
        int offset; int entity; int blockEntity; int item; boolean active; boolean written; boolean scope; AutoBackendPolicy policy;
        final BitSet bones = new BitSet(); final Matrix4f view = new Matrix4f(); final Matrix4f projection = new Matrix4f();
        void reset(RenderType type, ItemDisplayContext context) {
            this.type = type; this.context = context; mesh = null; policy = null; active = false; written = false; bones.clear(); item = entity = blockEntity = 0;
        }
    }
}
