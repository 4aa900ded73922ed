/*
 * Routes animated gun models to a GPU skinning backend, falling back to normal vertex-buffer
 * rendering whenever a frame, render type, mesh or capture can't be served. Each frame runs
 * beginFrame, then nested begin or beginScope, capture per part, finish and end for each model,
 * then endFrame. beginFrame uploads at most one queued mesh per frame. begin reserves a block in a
 * shared bone palette, capture writes one pose per bone into it, and finish draws from it
 * directly, instanced or as a merged batch. In AUTO mode, per-model, per-display-context policies
 * time frames and choose GPU or CPU.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.client.model.bedrock.BedrockPart;
import com.tacz.guns.compat.iris.IrisCompat;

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

import org.galderen.taczt.platform.v21.PlatformMods;
import org.galderen.taczt.platform.v21.TacztForge;
import org.galderen.taczt.platform.v21.client.RenderReloadLifecycle;
import org.galderen.taczt.platform.v21.client.TacztClientBenchmark;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public final class GpuGunRenderer {
    public enum Mode { OFF, GPU, INSTANCED, DIRECT, AUTO }

    /**
     * Read once at class load; an unknown or misspelled value becomes AUTO through parseMode.
     */
    private static Mode mode = parseMode(System.getProperty("taczt.render.gpu", "AUTO"));
    private static boolean scopeGeometry = Boolean
        .parseBoolean(System.getProperty("taczt.render.scopeGpu", "true"));

    /**
     * Scope geometry goes to the GPU only outside native-shader and shadow passes, and in AUTO
     * mode only when the innermost open session already has a policy that chose GPU.
     */
    public static boolean scopeGeometryEnabled() {
        return scopeGeometry
            && mode != Mode.OFF
            && !nativeShaderFrame
            && !IrisCompat.isRenderShadow()
            && (mode != Mode.AUTO
                || (!SESSIONS.isEmpty()
                    && SESSIONS.peek().policy != null
                    && SESSIONS.peek().policy.gpu()));
    }

    /**
     * Must be called on the render thread; the setting takes effect at the next
     * scopeGeometryEnabled check.
     */
    public static void scopeGeometry(boolean enabled) {
        RenderSystem.assertOnRenderThread();
        scopeGeometry = enabled;
    }

    private static Mode parseMode(String value) {
        try {
            // Locale.ROOT keeps upper-casing independent of the user's locale, so "auto" still
            // matches AUTO under locales with special casing rules.
            return Mode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Mode.AUTO;
        }
    }
    public enum Fallback {
        FRAME_UNAVAILABLE, RENDER_TYPE, REJECTED_MODEL, CACHE_MISS, TOPOLOGY_CHANGED,
        PALETTE_FULL, CAPTURE_UNSUPPORTED, SMALL_MESH, DIRECT_UNSUPPORTED,
        COMPATIBILITY_CONTEXT
    }
    /**
     * One counter per Fallback value, indexed by ordinal; diagnostics prints it alongside
     * Fallback.values() so each count can be matched to its reason.
     */
    private static final long[] REASONS = new long[Fallback.values().length];
    /**
     * Session objects reused by begin; end returns at most 32 of them here.
     */
    private static final ArrayDeque<Session> FREE_SESSIONS = new ArrayDeque<>();
    /**
     * Meshes dropped after a topology change; beginFrame closes them at the start of the next
     * frame instead of in the draw call that noticed the change.
     */
    private static final ArrayDeque<GunGpuBackend.Mesh> RETIRED = new ArrayDeque<>();
    /**
     * Atomic because invalidate may be called from any thread; beginFrame consumes the flag and
     * closes everything on the render thread.
     */
    private static final AtomicBoolean INVALID = new AtomicBoolean();
    private static final IdentityHashMap<Object, GunGpuBackend.Mesh> MESHES =
        new IdentityHashMap<>();
    /**
     * AUTO calibration state per model identity, with one policy for each display context the
     * model was drawn in.
     */
    private static final IdentityHashMap<Object,
        EnumMap<ItemDisplayContext, AutoBackendPolicy>> AUTO_POLICIES =
        new IdentityHashMap<>();
    /**
     * The one policy whose frame time frameBoundary records for the frame just ended, with
     * framePolicyGpu holding the backend that policy used in that frame.
     */
    private static AutoBackendPolicy framePolicy;
    private static boolean framePolicyGpu;
    private static boolean autoMeasuring;
    private static long renderFrame;
    private static long frameClock;
    private static AutoScene autoScene;

    /**
     * Snapshot of the view conditions that affect cost; when any field changes, beginFrame
     * discards all AUTO policies so they recalibrate.
     */
    private record AutoScene(int width, int height, int distance, int fov,
                             boolean aiming, boolean gui, boolean screen) {
    }

    private static final boolean SHADER_GUI_GPU =
        Boolean.getBoolean("taczt.render.shaderGuiGpu");
    private static final boolean SHADER_SMALL_SCOPE_GPU =
        Boolean.parseBoolean(System.getProperty("taczt.render.shaderSmallScopeGpu", "true"));
    private static final Set<Object> REJECTED =
        Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<String> CAPTURE_DIAGNOSTICS = new HashSet<>();
    /**
     * Meshes waiting to be built, keyed by model identity, holding a copy of the root parts; begin
     * adds entries only while fewer than 128 are queued.
     */
    private static final IdentityHashMap<Object, List<BedrockPart>> REQUESTS =
        new IdentityHashMap<>();
    /**
     * Stack of open sessions; the top one is the model currently being captured, so nested begin
     * calls are handled innermost first.
     */
    private static final ArrayDeque<Session> SESSIONS = new ArrayDeque<>();
    private static GunGpuBackend backend;
    private static Batch pending;
    /**
     * True only between a successful palette begin in beginFrame and endFrame; begin falls back on
     * every model while it is false.
     */
    private static boolean frame;
    private static boolean unavailable;
    private static boolean nativeShaderFrame;
    private static int itemFrames;
    private static long cachedBytes;
    private static boolean described;
    /**
     * Meshes below this vertex count stay on the CPU path in AUTO mode; negative property values
     * are clamped to zero.
     */
    private static final int MIN_GPU_VERTICES = Math.max(0,
        Integer.getInteger("taczt.render.minGpuVertices", 4096));
    private static final boolean VALIDATE_TOPOLOGY =
        Boolean.getBoolean("taczt.render.validateTopology");

    public static long captures;
    public static long fallbacks;
    public static long staticUploads;
    public static long paletteBytes;
    public static long modelCalls;

    public static long directDraws() {
        return backend == null ? 0L : backend.directDraws;
    }

    private GpuGunRenderer() {
    }

    /**
     * Drains any pending batch under the old mode first and resets AUTO timing so the next frame
     * starts a fresh measurement.
     */
    public static void use(Mode value) {
        flush();
        mode = value;
        framePolicy = null;
        frameClock = 0L;
    }

    public static Mode mode() {
        return mode;
    }

    public static boolean nativeShaderRendering() {
        return nativeShaderFrame;
    }

    public static boolean isRenderingItemFrame() {
        return itemFrames > 0;
    }

    /**
     * True in native-shader and shadow passes; otherwise it depends on the top session's display
     * context, and false when no model is open.
     */
    public static boolean useNativeMeshLoaderPath() {
        if (nativeShaderFrame || IrisCompat.isRenderShadow()) {
            return true;
        }
        if (SESSIONS.isEmpty()) {
            return false;
        }
        Session session = SESSIONS.peek();
        return GpuRenderPolicy.nativeDisplayContext(
            mode, session.context == ItemDisplayContext.GUI, itemFrames > 0);
    }

    public static void invalidate() {
        INVALID.set(true);
    }

    public static void enterFrame() {
        itemFrames++;
    }

    public static void leaveFrame() {
        // Clamped so an unmatched leaveFrame can't push the counter negative.
        itemFrames = Math.max(0, itemFrames - 1);
    }

    /**
     * Call once per rendered frame. Outside AUTO or in native-shader frames it only clears timing
     * state. Otherwise it charges the nanoseconds since the previous boundary to last frame's
     * chosen policy, except when that policy is complete and a benchmark is running.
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
        if (framePolicy != null
            && frameClock != 0L
            && (!framePolicy.complete() || !TacztClientBenchmark.isRunning())) {
            framePolicy.record(now - frameClock, framePolicyGpu);
        }
        framePolicy = null;
        // Measurement continues only while some policy seen this frame is still incomplete.
        autoMeasuring = autoCalibrationPending();
        frameClock = now;
    }

    /**
     * Scans every model and context; policies not active in the current render frame don't hold
     * calibration open.
     */
    public static boolean autoCalibrationPending() {
        for (EnumMap<ItemDisplayContext, AutoBackendPolicy> firstPerson :
            AUTO_POLICIES.values()) {
            for (AutoBackendPolicy policy : firstPerson.values()) {
                if (policy.activeIn(renderFrame) && !policy.complete()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void beginFrame() {
        // A pending invalidate drops all meshes, policies and the backend before anything else in
        // this frame touches them.
        if (INVALID.getAndSet(false)) {
            close();
        }
        while (!RETIRED.isEmpty()) {
            RETIRED.removeFirst().close();
        }
        IrisGpuBridge activeIris = IrisGpuBridge.activeBridge();
        boolean shaderGpu = GpuRenderPolicy.shaderGpuEnabled(
            System.getProperty("taczt.render.irisDirect"),
            System.getProperty("taczt.render.shaderGpu"),
            Boolean.getBoolean("taczt.render.autoShaderGpu"),
            activeIris == null ? null : activeIris.packName());
        boolean shadersActive = IrisCompat.isUsingRenderPack();
        // With a shader pack active and no bridge, or when the policy rejects GPU under the pack,
        // the whole frame uses native rendering and the backend is released.
        nativeShaderFrame = shadersActive
            && (activeIris == null
                || GpuRenderPolicy.nativeShaderFrame(mode, true, shaderGpu));
        if (nativeShaderFrame) {
            if (backend != null) {
                close();
            }
            autoMeasuring = false;
            framePolicy = null;
            frameClock = 0L;
            return;
        }
        if (mode == Mode.OFF || unavailable
            || !Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"))
            || RenderReloadLifecycle.isReloading()) {
            return;
        }
        if (mode == Mode.AUTO) {
            Minecraft mc = Minecraft.getInstance();
            // Aim progress above one half counts as aiming, so a single flag captures the zoomed
            // view.
            boolean aiming = mc.player != null
                && IClientPlayerGunOperator.fromLocalPlayer(mc.player)
                    .getClientAimingProgress(1.0F) > 0.5F;
            AutoScene scene = new AutoScene(
                mc.getWindow().getWidth(), mc.getWindow().getHeight(),
                mc.options.renderDistance().get(), mc.options.fov().get(),
                aiming, !mc.options.hideGui, mc.screen != null);
            // Example: resizing the window from 1920x1080 to 2560x1440 makes the scenes differ, so
            // every model recalibrates in the new conditions.
            if (!scene.equals(autoScene)) {
                AUTO_POLICIES.clear();
                framePolicy = null;
                autoScene = scene;
            }
        }
        // The backend is bound to one shader bridge and pack name; a switch of either forces a
        // rebuild on the next pass through this method.
        if (backend != null
            && (backend.iris != IrisGpuBridge.activeBridge()
                || backend.iris != null
                    && !Objects.equals(backend.shaderPack, backend.iris.packName()))) {
            close();
        }
        if (Minecraft.getInstance().level == null) {
            return;
        }
        if (backend == null) {
            PlatformMods mods = PlatformMods.get();
            ClassLoader loader = GpuGunRenderer.class.getClassLoader();
            // These checks are made once, when the backend is first built; once unavailable is
            // set, nothing in this class clears it, so GPU rendering stays off.
            if (!GL.getCapabilities().OpenGL40
                || ((mods.isLoaded("oculus") || mods.isLoaded("iris"))
                    && !IrisGpuBridge.available())
                || mods.isLoaded("acceleratedrendering")
                || loader.getResource("net/optifine/shaders/Shaders.class") != null) {
                unavailable = true;
                return;
            }
            try {
                backend = new GunGpuBackend(Boolean.parseBoolean(
                    System.getProperty("taczt.render.persistent", "true")));
                TacztForge.logBenchmark("GPU_READY persistent=" + backend.palette.persistent
                    + " vendor=" + GL11.glGetString(GL11.GL_VENDOR));
            } catch (Exception failure) {
                unavailable = true;
                TacztForge.logBenchmark("GPU_UNAVAILABLE " + failure);
                return;
            }
        }
        // Takes only the first queued request, spreading mesh building and upload over frames.
        if (!REQUESTS.isEmpty()) {
            Iterator<Map.Entry<Object, List<BedrockPart>>> iterator =
                REQUESTS.entrySet().iterator();
            Map.Entry<Object, List<BedrockPart>> entry = iterator.next();
            Object key = entry.getKey();
            List<BedrockPart> roots = entry.getValue();
            iterator.remove();
            try {
                GunMesh data = new GunMesh(roots);
                // Cost is estimated at five bytes per vertex array element against a 64 MiB budget
                // and 128 meshes; for example, a 200,000-element array counts as 1,000,000 bytes.
                // Models over either limit are rejected rather than queued again.
                if (cachedBytes + data.vertices.length * 5L <= 64L * 1024 * 1024
                    && MESHES.size() < 128) {
                    MESHES.put(key, backend.upload(data));
                    cachedBytes += data.vertices.length * 5L;
                    staticUploads++;
                } else {
                    REJECTED.add(key);
                }
            } catch (IllegalArgumentException failure) {
                REJECTED.add(key);
            }
        }
        // If the palette can't start a frame, frame stays false and every begin this frame falls
        // back.
        frame = backend.palette.begin();
        if (backend.timers != null) {
            backend.timers.poll();
        }
    }

    /**
     * Counts a fallback in total and under its reason; callers flush first so earlier batched
     * draws keep their order.
     */
    private static void fallback(Fallback reason) {
        fallbacks++;
        REASONS[reason.ordinal()]++;
    }
    public static void begin(Object model, List<BedrockPart> roots, ItemDisplayContext context,
                             RenderType type) {
        begin(model, roots, context, type, false);
    }

    public static void beginScope(Object model, List<BedrockPart> roots,
                                  ItemDisplayContext context, RenderType type) {
        begin(model, roots, context, type, true);
    }

    /**
     * Names the kind of draw for the innermost open model: scope, gui, held for first-person
     * contexts, otherwise world, or other when no model is open.
     */
    public static String drawLabel() {
        if (SESSIONS.isEmpty()) {
            return "other";
        }
        Session session = SESSIONS.peek();
        return session.scope ? "scope"
            : session.context == ItemDisplayContext.GUI ? "gui"
            : session.context.firstPerson() ? "held" : "world";
    }

    /**
     * Pushes a session even on fallback, so end always has one to pop. Only a path reaching the
     * end of this method leaves the session active; otherwise capture returns false and the caller
     * renders normally.
     */
    private static void begin(Object model, List<BedrockPart> roots,
                              ItemDisplayContext context, RenderType type, boolean scope) {
        modelCalls++;
        if ((mode == Mode.OFF || nativeShaderFrame) && SESSIONS.isEmpty()) {
            return;
        }
        Session session = FREE_SESSIONS.pollFirst();
        if (session == null) {
            session = new Session();
        }
        session.reset(type, context);
        session.scope = scope;
        // A nested model in the same display context shares its parent's policy, so a scope and
        // its gun are decided together.
        AutoBackendPolicy inherited = !SESSIONS.isEmpty()
            && SESSIONS.peek().context == context
            ? SESSIONS.peek().policy : null;
        SESSIONS.push(session);
        if (frame && !described) {
            described = true;
            TacztForge.logBenchmark("GPU_TYPE name=" + type + " format=" + type.format()
                + " mode=" + type.mode());
        }
        // Even when no GPU frame is open, an existing policy for an eligible model is marked as
        // seen in this render frame, which keeps it counted as active.
        if (mode == Mode.AUTO
            && !frame
            && type.format() == DefaultVertexFormat.NEW_ENTITY
            && type.mode() == VertexFormat.Mode.QUADS
            && type.toString().startsWith("RenderType[entity_cutout:")) {
            EnumMap<ItemDisplayContext, AutoBackendPolicy> firstPerson =
                AUTO_POLICIES.get(model);
            AutoBackendPolicy policy = firstPerson == null ? null : firstPerson.get(context);
            if (policy != null) {
                policy.observeFrame(renderFrame);
            }
        }
        if (!frame || mode == Mode.OFF || RenderReloadLifecycle.isReloading()) {
            flush();
            fallback(Fallback.FRAME_UNAVAILABLE);
            return;
        }
        if (IrisCompat.isRenderShadow()) {
            flush();
            fallback(Fallback.COMPATIBILITY_CONTEXT);
            return;
        }
        if (GpuRenderPolicy.nativeDisplayContext(
            mode, context == ItemDisplayContext.GUI, itemFrames > 0)) {
            flush();
            fallback(Fallback.COMPATIBILITY_CONTEXT);
            return;
        }
        // Under a shader bridge, GUI items stay on the normal path unless the shaderGuiGpu
        // property is set; no fallback reason is counted.
        if (backend.iris != null && !SHADER_GUI_GPU && context == ItemDisplayContext.GUI) {
            flush();
            return;
        }
        if (type.format() != DefaultVertexFormat.NEW_ENTITY
            || type.mode() != VertexFormat.Mode.QUADS
            || !type.toString().startsWith("RenderType[entity_cutout:")) {
            flush();
            fallback(Fallback.RENDER_TYPE);
            return;
        }
        if (REJECTED.contains(model)) {
            flush();
            fallback(Fallback.REJECTED_MODEL);
            return;
        }
        // A first sighting queues the mesh for the next beginFrame and renders this frame on the
        // CPU.
        GunGpuBackend.Mesh mesh = MESHES.get(model);
        if (mesh == null) {
            if (REQUESTS.size() < 128) {
                REQUESTS.put(model, new ArrayList<>(roots));
            }
            flush();
            fallback(Fallback.CACHE_MISS);
            return;
        }
        // Under a shader bridge, a scope mesh below the vertex threshold stays on the CPU unless
        // shaderSmallScopeGpu is enabled; no reason is counted.
        if (backend.iris != null
            && !SHADER_SMALL_SCOPE_GPU
            && scope
            && mesh.data.vertexCount < MIN_GPU_VERTICES) {
            flush();
            return;
        }
        if (mode == Mode.AUTO && mesh.data.vertexCount < MIN_GPU_VERTICES) {
            flush();
            fallback(Fallback.SMALL_MESH);
            return;
        }
        // A new policy is created on first eligible use and sets autoMeasuring, so frameBoundary
        // starts timing at the next boundary.
        if (mode == Mode.AUTO && mesh.data.vertexCount >= MIN_GPU_VERTICES) {
            session.policy = inherited;
            if (session.policy == null) {
                EnumMap<ItemDisplayContext, AutoBackendPolicy> firstPerson =
                    AUTO_POLICIES.computeIfAbsent(model,
                        ignored -> new EnumMap<>(ItemDisplayContext.class));
                session.policy = firstPerson.get(context);
                if (session.policy == null) {
                    session.policy = new AutoBackendPolicy();
                    firstPerson.put(context, session.policy);
                    autoMeasuring = true;
                }
            }
            session.policy.observeFrame(renderFrame);
            // Only top-level models pick the timed policy: the first one in the frame, or one
            // replacing a complete policy when it is still calibrating or first-person. Example: a
            // complete world-item policy is replaced by a calibrating held-gun policy.
            if (inherited == null && (framePolicy == null
                || framePolicy.complete()
                    && (!session.policy.complete() || context.firstPerson()))) {
                framePolicy = session.policy;
                framePolicyGpu = session.policy.gpu();
            }
            if (!session.policy.gpu()) {
                flush();
                return;
            }
        }
        // If the part tree no longer matches, the mesh is retired, its byte estimate returned, its
        // AUTO policy dropped and a rebuild queued.
        if (!mesh.data.matchesRoots(roots)
            || VALIDATE_TOPOLOGY && !mesh.data.matches()) {
            flush();
            MESHES.remove(model);
            cachedBytes -= mesh.data.vertices.length * 5L;
            RETIRED.add(mesh);
            AUTO_POLICIES.remove(model);
            if (REQUESTS.size() < 128) {
                REQUESTS.put(model, new ArrayList<>(roots));
            }
            fallback(Fallback.TOPOLOGY_CHANGED);
            return;
        }
        // 160 bytes per bone slot in the palette
        int bytes = mesh.data.paletteBones * BonePalette.STRIDE;
        // A negative offset means the palette has no room left this frame, so the model draws on
        // the CPU.
        int offset = backend.palette.reserve(bytes);
        if (offset < 0) {
            flush();
            fallback(Fallback.PALETTE_FULL);
            return;
        }
        session.mesh = mesh;
        session.offset = offset;
        session.active = true;
        MultiBufferSource.BufferSource source = Minecraft.getInstance().renderBuffers().bufferSource();
        // Without a shader bridge, vertices already buffered for this render type are drawn now,
        // keeping their order ahead of the GPU draw.
        if (backend.iris == null) {
            source.endBatch(type);
        }
        paletteBytes += bytes;
    }

    /**
     * Returns true when the part's pose is taken by the GPU path, and false when the caller must
     * render the part itself. A rejected part ends the session's GPU capture, so later parts of
     * the same model also take the CPU path.
     */
    public static boolean capture(BedrockPart part, PoseStack.Pose pose, VertexConsumer consumer,
                                  int light, int overlay, float r, float g, float b, float a) {
        if (SESSIONS.isEmpty()) {
            return false;
        }
        Session session = SESSIONS.peek();
        if (!session.active) {
            return false;
        }
        Integer bone = session.mesh.data.bones.get(part);
        // Only buffer builders with a known vertex layout are accepted: the vanilla class exactly,
        // the named Sodium builder, or a BufferBuilder subclass from Iris batched entity
        // rendering.
        boolean supportedConsumer = consumer.getClass() == BufferBuilder.class
            || consumer.getClass().getName().equals(
            "me.jellysquid.mods.sodium.client.render.vertex.buffer.SodiumBufferBuilder")
            || consumer instanceof BufferBuilder
                && consumer.getClass().getName().startsWith("net.irisshaders.batchedentityrendering.");
        // A part captured twice in one session is rejected through the bones bit set. Colour
        // components must be finite and within zero to one; a NaN or infinite value makes the sum
        // non-finite.
        if (bone == null
            || !supportedConsumer
            || session.bones.get(bone)
            || VALIDATE_TOPOLOGY && !session.mesh.data.matchesPart(bone)
            || !Float.isFinite(r + g + b + a)
            || r < 0.0F || g < 0.0F || b < 0.0F || a < 0.0F
            || r > 1.0F || g > 1.0F || b > 1.0F || a > 1.0F) {
            // Each distinct rejection detail is logged only once per run, through the
            // CAPTURE_DIAGNOSTICS set.
            if (Boolean.getBoolean("taczt.benchmark.captureDiagnostics")) {
                String detail = consumer.getClass().getName()
                    + " supported=" + supportedConsumer
                    + " bone=" + bone
                    + " duplicate=" + (bone != null && session.bones.get(bone))
                    + " topology=" + (bone != null && session.mesh.data.matchesPart(bone));
                if (CAPTURE_DIAGNOSTICS.add(detail)) {
                    TacztForge.logBenchmark("GPU_CAPTURE_REJECT " + detail);
                }
            }
            finish(false, false);
            fallback(Fallback.CAPTURE_UNSUPPORTED);
            return false;
        }
        int slot = session.mesh.data.paletteSlots[bone];
        // Shader entity, block-entity and item ids are read once per session, before the first
        // palette write, so all bones use the same ids.
        if (!session.written && slot >= 0 && backend.iris != null) {
            session.entity = backend.iris.entity();
            session.blockEntity = backend.iris.blockEntity();
            session.item = backend.iris.item();
        }
        session.bones.set(bone);
        // Bones without a palette slot are marked captured but need no pose data.
        if (slot < 0) {
            return true;
        }
        // Each bone's pose, light, overlay and colour go at the session's reserved offset plus its
        // slot index times the stride.
        BonePalette.write(backend.palette.memory(),
            session.offset + slot * BonePalette.STRIDE, pose, light, overlay, r, g, b, a);
        session.written = true;
        session.bones.set(bone);
        return true;
    }

    public static void finish(boolean noDelegates) {
        finish(noDelegates, true);
    }

    public static void finishAfterFlush(boolean noDelegates) {
        finish(noDelegates, false);
    }

    /**
     * Sessions that wrote no bone draw nothing. flushSource false is for callers that have already
     * ended the buffered batch for this type.
     */
    private static void finish(boolean noDelegates, boolean flushSource) {
        if (SESSIONS.isEmpty()) {
            return;
        }
        Session session = SESSIONS.peek();
        if (!session.active) {
            return;
        }
        session.active = false;
        if (!session.written) {
            return;
        }
        if (flushSource) {
            Minecraft.getInstance().renderBuffers().bufferSource().endBatch(session.type);
        }
        Matrix4f view = session.view.set(RenderSystem.getModelViewMatrix());
        Matrix4f projection = session.projection.set(RenderSystem.getProjectionMatrix());
        // Instancing is used only for FIXED-context items inside item frames, in INSTANCED or AUTO
        // mode, without a shader bridge, delegates or stencil testing.
        boolean batch = backend.iris == null
            && (mode == Mode.INSTANCED || mode == Mode.AUTO)
            && itemFrames > 0
            && session.context == ItemDisplayContext.FIXED
            && noDelegates
            && !GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        int stride = session.mesh.data.paletteBones * BonePalette.STRIDE;
        // A session joins the pending batch only with the same mesh, type and matrices, and with
        // its palette block directly after the last instance's. Example: offset 0, count 2 and
        // stride 3200 need offset 6400. Total instanced vertices are capped at 1,048,576, so
        // 8192-vertex meshes allow up to 128 instances.
        if (batch
            && pending != null
            && pending.mesh == session.mesh
            && pending.type == session.type
            && pending.view.equals(view)
            && pending.projection.equals(projection)
            && session.offset == pending.offset + pending.count * stride
            && (pending.count + 1L) * session.mesh.data.vertexCount <= 1048576L) {
            pending.count++;
        } else {
            flush();
            if (batch) {
                pending = new Batch(session.mesh, session.offset, session.type, view, projection);
            } else {
                boolean direct = mode == Mode.DIRECT || mode == Mode.AUTO;
                // DIRECT and AUTO try a direct draw first; if the backend declines, it is counted
                // as DIRECT_UNSUPPORTED and drawn as a single instance.
                if (!direct || !backend.drawDirect(session.mesh, session.offset, session.type,
                    view, projection, session.entity, session.blockEntity, session.item)) {
                    if (direct) {
                        REASONS[Fallback.DIRECT_UNSUPPORTED.ordinal()]++;
                    }
                    backend.draw(session.mesh, session.offset, 1, session.type, view, projection,
                        session.entity, session.blockEntity, session.item);
                }
            }
        }
        captures++;
    }

    /**
     * Finishes an still-active session with noDelegates false, so it is never batched. The session
     * is then cleared of references and pooled, up to 32.
     */
    public static void end() {
        if (!SESSIONS.isEmpty()) {
            if (SESSIONS.peek().active) {
                finish(false);
            }
            Session session = SESSIONS.pop();
            session.mesh = null;
            session.type = null;
            session.context = null;
            session.policy = null;
            if (FREE_SESSIONS.size() < 32) {
                FREE_SESSIONS.push(session);
            }
        }
    }

    /**
     * Issues the pending instanced draw, if any. Callers invoke it before any non-batched output
     * so draw order is preserved.
     */
    public static void flush() {
        Batch batch = pending;
        pending = null;
        if (batch != null) {
            backend.draw(batch.mesh, batch.offset, batch.count, batch.type, batch.view, batch.projection);
        }
    }

    /**
     * Clears open sessions and the item-frame depth each frame, so unbalanced begin and end calls
     * don't carry into the next frame.
     */
    public static void endFrame() {
        flush();
        if (frame && backend != null) {
            backend.palette.end();
        }
        frame = false;
        itemFrames = 0;
        SESSIONS.clear();
    }

    public static String stats() {
        return "captures=" + captures
            + " fallbacks=" + fallbacks
            + " staticUploads=" + staticUploads
            + " paletteBytes=" + paletteBytes
            + " draws=" + (backend == null ? 0L : backend.draws)
            + " transforms=" + (backend == null ? 0L : backend.transforms)
            + " instances=" + (backend == null ? 0L : backend.instances)
            + " models=" + MESHES.size()
            + " rejected=" + REJECTED.size();
    }

    /**
     * AUTO policies are counted once each: inactive this frame, still calibrating, or settled on
     * GPU or CPU.
     */
    public static String diagnostics() {
        int cpuModels = 0;
        int gpuModels = 0;
        int calibrating = 0;
        int inactive = 0;
        for (EnumMap<ItemDisplayContext, AutoBackendPolicy> firstPerson :
            AUTO_POLICIES.values()) {
            for (AutoBackendPolicy policy : firstPerson.values()) {
                if (!policy.activeIn(renderFrame)) {
                    inactive++;
                } else if (!policy.complete()) {
                    calibrating++;
                } else if (policy.gpu()) {
                    gpuModels++;
                } else {
                    cpuModels++;
                }
            }
        }
        return stats()
            + " fallbackReasons=" + Arrays.toString(REASONS)
            + " reasonOrder=" + Arrays.toString(Fallback.values())
            + " autoCpuModels=" + cpuModels
            + " autoGpuModels=" + gpuModels
            + " autoCalibrating=" + calibrating
            + " autoInactiveModels=" + inactive
            + " nativeShader=" + nativeShaderFrame
            + " directDraws=" + (backend == null ? 0L : backend.directDraws)
            + " irisGpu=" + (backend != null && backend.iris != null)
            + " vertices=" + (backend == null ? 0L : backend.verticesDrawn)
            + " triangles=" + (backend == null ? 0L : backend.trianglesDrawn)
            + (backend == null || backend.timers == null ? ""
                : " " + backend.timers.stats());
    }

    public record Resources(int meshes, int pendingMeshes, int retiredMeshes,
                            int activeSessions, long estimatedMeshBytes,
                            long paletteBytes, long paletteBusyFrames) {
    }

    public static Resources resources() {
        return new Resources(MESHES.size(), REQUESTS.size(), RETIRED.size(), SESSIONS.size(),
            cachedBytes, backend == null ? 0L : backend.palette.slotBytes * 3L,
            backend == null ? 0L : backend.palette.busyFrames);
    }

    /**
     * Frees every mesh and the backend and clears all caches, queues and AUTO state. beginFrame
     * rebuilds the backend and meshes on demand, unless the unavailable flag is set.
     */
    public static void close() {
        if (backend != null
            && (Boolean.getBoolean("taczt.benchmark.auto")
                || Boolean.getBoolean("taczt.benchmark.gpu"))) {
            TacztForge.logBenchmark("GPU_CLOSE " + stats());
        }
        pending = null;
        SESSIONS.clear();
        FREE_SESSIONS.clear();
        REQUESTS.clear();
        REJECTED.clear();
        for (GunGpuBackend.Mesh mesh : MESHES.values()) {
            mesh.close();
        }
        while (!RETIRED.isEmpty()) {
            RETIRED.removeFirst().close();
        }
        MESHES.clear();
        cachedBytes = 0L;
        AUTO_POLICIES.clear();
        autoMeasuring = false;
        framePolicy = null;
        frameClock = 0L;
        if (backend != null) {
            backend.close();
        }
        backend = null;
        frame = false;
    }

    /**
     * Per-model capture state; view and projection are reused matrices overwritten in each finish.
     */
    private static final class Session {
        RenderType type;
        ItemDisplayContext context;
        GunGpuBackend.Mesh mesh;
        int offset;
        int entity;
        int blockEntity;
        int item;
        boolean active;
        boolean written;
        boolean scope;
        AutoBackendPolicy policy;
        final BitSet bones = new BitSet();
        final Matrix4f view = new Matrix4f();
        final Matrix4f projection = new Matrix4f();

        /**
         * Does not clear scope, offset or the matrices; begin sets scope right after, and offset
         * and matrices are written before they are read.
         */
        void reset(RenderType type, ItemDisplayContext context) {
            this.type = type;
            this.context = context;
            mesh = null;
            policy = null;
            active = written = false;
            bones.clear();
            item = blockEntity = entity = 0;
        }
    }

    /**
     * Adjacent palette blocks drawn as one instanced call; count starts at one for the first
     * session.
     */
    private static final class Batch {
        final GunGpuBackend.Mesh mesh;
        final int offset;
        final RenderType type;
        final Matrix4f view;
        final Matrix4f projection;
        int count = 1;

        Batch(GunGpuBackend.Mesh mesh, int offset, RenderType type,
              Matrix4f view, Matrix4f projection) {
            this.mesh = mesh;
            this.offset = offset;
            this.type = type;
            // Copies the matrices because each Session reuses its own after the batch is created.
            this.view = new Matrix4f(view);
            this.projection = new Matrix4f(projection);
        }
    }
}
