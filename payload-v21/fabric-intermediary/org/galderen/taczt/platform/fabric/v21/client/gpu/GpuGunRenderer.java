/*
 * Decides, for each gun-model draw, whether the draw goes through a GPU backend that holds static
 * meshes and per-bone palettes, or falls back to the normal CPU path. Each frame, beginFrame
 * checks that a backend can run, creates it lazily, uploads at most one queued mesh and opens the
 * palette. After that, begin pushes a Session per model call and reserves palette space if every
 * gate passes, capture writes each bone's pose into that space, finish issues a draw or extends a
 * pending instanced batch, and end pops the session. endFrame flushes the batch and closes the
 * palette, and frameBoundary feeds frame timings to AutoBackendPolicy in AUTO mode. INVALID is
 * atomic; all other shared state is plain static fields.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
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

import net.minecraft.class_1921;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.galderen.taczt.platform.fabric.v21.PlatformMods;
import org.galderen.taczt.platform.fabric.v21.TacztForge;
import org.galderen.taczt.platform.fabric.v21.client.RenderReloadLifecycle;
import org.galderen.taczt.platform.fabric.v21.client.TacztClientBenchmark;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

public final class GpuGunRenderer {

    /**
     * Only DIRECT and AUTO try backend.drawDirect first in finish. Only INSTANCED and AUTO may
     * merge sessions into a Batch. AUTO also lets a per-model AutoBackendPolicy pick GPU or CPU.
     */
    public enum Mode { OFF, GPU, INSTANCED, DIRECT, AUTO }

    /**
     * Read from taczt.render.gpu and defaulting to AUTO. parseMode also maps unknown values to
     * AUTO, and use() replaces the value at runtime.
     */
    private static Mode mode = parseMode(System.getProperty("taczt.render.gpu", "AUTO"));

    private static boolean scopeGeometry = Boolean.parseBoolean(System.getProperty("taczt.render.scopeGpu", "true"));

    /**
     * Returns false when the flag is off, the mode is OFF, the frame uses native shaders or a
     * shadow pass is running. Any explicit mode other than AUTO returns true. Under AUTO it
     * follows the innermost session's policy, so it is false with no session or before a policy is
     * assigned.
     */
    public static boolean scopeGeometryEnabled() {
        if (!scopeGeometry || mode == Mode.OFF || nativeShaderFrame || IrisCompat.isRenderShadow()) {
            return false;
        }
        if (mode != Mode.AUTO) {
            return true;
        }
        return !SESSIONS.isEmpty() && SESSIONS.peek().policy != null && SESSIONS.peek().policy.gpu();
    }

    public static void scopeGeometry(boolean enabled) {
        RenderSystem.assertOnRenderThread();
        scopeGeometry = enabled;
    }

    /**
     * Uppercases with Locale.ROOT so the match does not depend on the default locale. For example
     * "instanced" gives INSTANCED, while "fast" throws inside valueOf and yields AUTO.
     */
    private static Mode parseMode(String value) {
        try {
            return Mode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return Mode.AUTO;
        }
    }

    /**
     * REASONS is indexed by ordinal and sized from values(), and diagnostics prints both arrays
     * side by side. The constant order therefore defines the column order of the reason counts.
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
     * Incremented through fallback(), except DIRECT_UNSUPPORTED, which finish bumps directly
     * without adding to the fallbacks total.
     */
    private static final long[] REASONS = new long[Fallback.values().length];

    public static long directDraws() { return backend == null ? 0 : backend.directDraws; }

    /**
     * Pool of reusable sessions. end() keeps at most 32 and close() empties it.
     */
    private static final ArrayDeque<Session> FREE_SESSIONS = new ArrayDeque<>();

    /**
     * Meshes dropped after a topology change. They are closed at the start of the next beginFrame
     * or in close(), not at the moment they are replaced.
     */
    private static final ArrayDeque<GunGpuBackend.Mesh> RETIRED =
            new ArrayDeque<>();

    /**
     * Set by invalidate() and consumed with getAndSet in beginFrame, so one request causes exactly
     * one full close().
     */
    private static final AtomicBoolean INVALID = new AtomicBoolean();

    /**
     * Keyed by object identity, so distinct but equal model objects get separate meshes. The
     * upload step limits it to 128 entries and about 64 MiB estimated.
     */
    private static final IdentityHashMap<Object, GunGpuBackend.Mesh> MESHES =
            new IdentityHashMap<>();

    /**
     * One policy per model per class_811 value. Cleared entirely when the AutoScene changes, and
     * cleared per model on a topology change.
     */
    private static final IdentityHashMap<Object, EnumMap<class_811, AutoBackendPolicy>> AUTO_POLICIES =
            new IdentityHashMap<>();
    /**
     * The single policy the current frame's duration is credited to. framePolicyGpu freezes that
     * policy's choice at claim time, so record() gets the backend that was actually used.
     */
    private static AutoBackendPolicy framePolicy;
    private static boolean framePolicyGpu;
    private static boolean autoMeasuring;
    /**
     * Advanced once per frameBoundary and passed to observeFrame and activeIn to tell which
     * policies were seen recently.
     */
    private static long renderFrame;
    /**
     * Zero means no start time, so the next frameBoundary records nothing and only sets a new
     * start.
     */
    private static long frameClock;
    private static AutoScene autoScene;
    /**
     * Any change in these values, such as resizing the window or toggling aiming, clears every
     * AUTO policy so calibration restarts under the new conditions.
     */
    private record AutoScene(int width, int height, int distance, int fov,
                             boolean aiming, boolean gui, boolean screen) {}

    /**
     * Absent means false. With an Iris backend, draws in the field_4317 context then stay on the
     * CPU path unless this is set.
     */
    private static final boolean SHADER_GUI_GPU = Boolean.getBoolean("taczt.render.shaderGuiGpu");
    /**
     * Defaults to true. When false under Iris, scope draws with fewer than MIN_GPU_VERTICES
     * vertices skip the GPU without counting a fallback.
     */
    private static final boolean SHADER_SMALL_SCOPE_GPU = Boolean.parseBoolean(
            System.getProperty("taczt.render.shaderSmallScopeGpu", "true"));
    /**
     * Models whose mesh could not be built or did not fit the caps. They stay on the CPU path
     * until close() clears this set.
     */
    private static final Set<Object> REJECTED =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Remembers logged capture-reject details so each distinct line is logged once.
     */
    private static final Set<String> CAPTURE_DIAGNOSTICS = new HashSet<>();
    /**
     * Pending uploads with a copy of the roots list, capped at 128 by begin. Identity-map
     * iteration order is unspecified, so which queued model uploads first is not fixed.
     */
    private static final IdentityHashMap<Object, List<BedrockPart>> REQUESTS =
            new IdentityHashMap<>();

    /**
     * Used as a stack. push, peek and pop all act on the head, so peek is the innermost model
     * call.
     */
    private static final ArrayDeque<Session> SESSIONS =
            new ArrayDeque<>();
    /**
     * Null until a beginFrame succeeds in creating it. Once unavailable is latched by a failed
     * probe or constructor, nothing here resets it.
     */
    private static GunGpuBackend backend;
    private static Batch pending;
    /**
     * True only between a successful palette.begin() and endFrame. While it is false, every begin
     * falls back with FRAME_UNAVAILABLE.
     */
    private static boolean frame;
    private static boolean unavailable;
    private static boolean nativeShaderFrame;
    /**
     * Nesting depth of enterFrame and leaveFrame. It is clamped at zero and reset by endFrame, so
     * unbalanced calls cannot carry into the next frame.
     */
    private static int itemFrames;
    public static boolean isRenderingItemFrame() { return itemFrames > 0; }
    /**
     * Estimated as vertices.length * 5 per mesh. For example, a 100000-entry array counts 500000
     * bytes.
     */
    private static long cachedBytes;
    /**
     * Never reset, not even by close(), so GPU_TYPE is logged once for the class's lifetime.
     */
    private static boolean described;
    /**
     * Defaults to 4096 and clamps negative values to 0. It applies only to the AUTO gates and the
     * Iris small-scope gate.
     */
    private static final int MIN_GPU_VERTICES = Math.max(0,
            Integer.getInteger("taczt.render.minGpuVertices", 4096));
    private static final boolean VALIDATE_TOPOLOGY =
            Boolean.getBoolean("taczt.render.validateTopology");

    private GpuGunRenderer() {}

    /**
     * Flushes first so a batch built under the old mode is drawn before switching. Clearing
     * framePolicy and frameClock keeps the next frameBoundary from recording a duration that spans
     * the switch.
     */
    public static void use(Mode value) {
        flush();
        mode = value;
        framePolicy = null;
        frameClock = 0L;
    }

    public static Mode mode() { return mode; }

    public static boolean nativeShaderRendering() { return nativeShaderFrame; }

    /**
     * Shader frames and shadow passes always use the native path. Otherwise the answer depends on
     * the innermost session's context and on whether an item frame is open.
     */
    public static boolean useNativeMeshLoaderPath() {
        if (nativeShaderFrame || IrisCompat.isRenderShadow()) {
            return true;
        }
        if (SESSIONS.isEmpty()) {
            return false;
        }
        Session session = SESSIONS.peek();
        return GpuRenderPolicy.nativeDisplayContext(mode, session.context == class_811.field_4317, itemFrames > 0);
    }

    public static void invalidate() { INVALID.set(true); }

    public static void enterFrame() { itemFrames++; }

    public static void leaveFrame() { itemFrames = Math.max(0, itemFrames - 1); }

    /**
     * Credits the time since the previous boundary to framePolicy, if a policy was claimed and it
     * is still calibrating or no benchmark is running. For boundaries at 1000000 and 17666666 ns
     * it records 16666666 with framePolicyGpu. It then clears the claim so the next frame picks
     * again.
     */
    public static void frameBoundary() {
        renderFrame++;
        // Outside AUTO, or under native shaders, no timing is kept, so a later return to AUTO
        // starts from a clean clock.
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
     * Only policies seen in the current renderFrame count, so an incomplete policy for a model no
     * longer drawn does not keep this true.
     */
    public static boolean autoCalibrationPending() {
        for (EnumMap<class_811, AutoBackendPolicy> contexts : AUTO_POLICIES.values()) {
            for (AutoBackendPolicy policy : contexts.values()) {
                if (policy.activeIn(renderFrame) && !policy.complete()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void beginFrame() {
        // Invalidation is handled before anything else so nothing below uses meshes or policies
        // from before it.
        if (INVALID.getAndSet(false)) close();
        while (!RETIRED.isEmpty()) RETIRED.removeFirst().close();
        IrisGpuBridge activeIris = IrisGpuBridge.activeBridge();
        boolean shaderGpu = GpuRenderPolicy.shaderGpuEnabled(
                System.getProperty("taczt.render.irisDirect"),
                System.getProperty("taczt.render.shaderGpu"),
                Boolean.getBoolean("taczt.render.autoShaderGpu"),
                activeIris == null ? null : activeIris.packName());
        boolean shadersActive = IrisCompat.isUsingRenderPack();
        // A native shader frame occurs when a pack is active and there is either no Iris bridge or
        // the policy picks the native path. The backend is then closed, and frame stays false, so
        // begin returns early or falls back.
        nativeShaderFrame = shadersActive && (activeIris == null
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
        // Returning here leaves frame false, so every begin in this frame takes the CPU path.
        if (mode == Mode.OFF || unavailable
                || !Boolean.parseBoolean(System.getProperty("taczt.optimizations.enabled", "true"))
                || RenderReloadLifecycle.isReloading()) return;
        if (mode == Mode.AUTO) {
            class_310 mc = class_310.method_1551();
            // Aiming counts only above 0.5 progress at partial tick 1F, so the scene key flips
            // once per aim transition, not on every step.
            boolean aiming = mc.field_1724 != null
                    && IClientPlayerGunOperator.fromLocalPlayer(mc.field_1724).getClientAimingProgress(1F) > 0.5F;
            AutoScene scene = new AutoScene(mc.method_22683().method_4489(),
                    mc.method_22683().method_4506(),
                    mc.field_1690.method_42503().method_41753(),
                    mc.field_1690.method_41808().method_41753(),
                    aiming, !mc.field_1690.field_1842, mc.field_1755 != null);
            // Record equality compares every component. On the first AUTO frame autoScene is null,
            // so the policies are cleared and the snapshot is stored.
            if (!scene.equals(autoScene)) {
                AUTO_POLICIES.clear();
                framePolicy = null;
                autoScene = scene;
            }
        }
        // A backend built for another Iris bridge or another shader pack name is closed here and
        // rebuilt just below.
        if (backend != null && (backend.iris != IrisGpuBridge.activeBridge()
                || backend.iris != null && !Objects.equals(backend.shaderPack, backend.iris.packName()))) {
            close();
        }
        // With no world loaded, nothing is created and frame stays false.
        if (class_310.method_1551().field_1687 == null) return;
        if (backend == null) {
            PlatformMods mods = PlatformMods.get();
            ClassLoader loader = GpuGunRenderer.class.getClassLoader();
            // Requires OpenGL 4.0. It also refuses when Oculus or Iris is loaded without a usable
            // bridge, when acceleratedrendering is loaded, or when OptiFine's Shaders class is on
            // the classpath. Any refusal latches unavailable for good.
            if (!GL.getCapabilities().OpenGL40
                    || ((mods.isLoaded("oculus") || mods.isLoaded("iris"))
                    && !IrisGpuBridge.available())
                    || mods.isLoaded("acceleratedrendering")
                    || loader.getResource("net/optifine/shaders/Shaders.class") != null) {
                unavailable = true;
                return;
            }
            // A constructor failure latches unavailable as well and is logged once as
            // GPU_UNAVAILABLE.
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

        // Upload at most one queued mesh per frame.
        if (!REQUESTS.isEmpty()) {
            // The entry is removed before the build, so a model whose build throws is not retried
            // every frame but ends up in REJECTED.
            Iterator<Map.Entry<Object, List<BedrockPart>>> iterator = REQUESTS.entrySet().iterator();
            Map.Entry<Object, List<BedrockPart>> entry = iterator.next();
            Object key = entry.getKey();
            List<BedrockPart> roots = entry.getValue();
            iterator.remove();
            try {
                GunMesh data = new GunMesh(roots);
                // For example, with 60 MiB cached, a mesh whose vertices.length is 1000000 adds
                // 5000000 bytes. That gives 67914560, which is over 67108864, so the model is
                // rejected rather than evicting anything.
                if (cachedBytes + data.vertices.length * 5L > 64L * 1024 * 1024 || MESHES.size() >= 128) {
                    REJECTED.add(key);
                } else {
                    MESHES.put(key, backend.upload(data));
                    cachedBytes += data.vertices.length * 5L;
                    staticUploads++;
                }
            } catch (IllegalArgumentException failure) {
                REJECTED.add(key);
            }
        }

        // frame takes palette.begin()'s result, so a palette that cannot start this frame sends
        // every draw to the CPU path.
        frame = backend.palette.begin();
        if (backend.timers != null) backend.timers.poll();
    }

    /**
     * Adds to both the overall fallbacks counter and the per-reason count.
     */
    private static void fallback(Fallback reason) {
        fallbacks++;
        REASONS[reason.ordinal()]++;
    }

    public static void begin(Object model, List<BedrockPart> roots, class_811 context, class_1921 type) {
        begin(model, roots, context, type, false);
    }

    public static void beginScope(Object model, List<BedrockPart> roots, class_811 context, class_1921 type) {
        begin(model, roots, context, type, true);
    }

    /**
     * Labels the innermost session. A scope flag wins over the field_4317 check, and
     * method_29998() separates held from world.
     */
    public static String drawLabel() {
        if (SESSIONS.isEmpty()) {
            return "other";
        }
        Session session = SESSIONS.peek();
        return session.scope ? "scope"
                : session.context == class_811.field_4317 ? "gui"
                : session.context.method_29998() ? "held" : "world";
    }

    /**
     * Checks the gates in order, and each failing gate flushes the pending batch before returning.
     * That keeps CPU-drawn models from being drawn ahead of earlier batched GPU instances. The
     * session stays pushed but inactive, so callers must still call end(), and capture returns
     * false for it.
     */
    private static void begin(Object model, List<BedrockPart> roots, class_811 context,
                              class_1921 type, boolean scope) {
        modelCalls++;
        // This return is the only one that pushes no session. end() then finds the stack empty and
        // does nothing.
        if ((mode == Mode.OFF || nativeShaderFrame) && SESSIONS.isEmpty()) {
            return;
        }
        Session session = FREE_SESSIONS.pollFirst();
        if (session == null) {
            session = new Session();
        }
        session.reset(type, context);
        session.scope = scope;
        // A nested call with the same context inherits its parent's policy. It therefore creates
        // no separate policy and never claims framePolicy.
        AutoBackendPolicy nested = SESSIONS.isEmpty() || SESSIONS.peek().context != context
                ? null : SESSIONS.peek().policy;
        SESSIONS.push(session);
        if (frame && !described) {
            described = true;
            TacztForge.logBenchmark("GPU_TYPE name=" + type
                    + " format=" + type.method_23031()
                    + " mode=" + type.method_23033());
        }
        // Even with no GPU frame open, a known policy is still marked as seen in this renderFrame,
        // so activeIn keeps counting it.
        if (mode == Mode.AUTO && !frame
                && type.method_23031() == class_290.field_1580
                && type.method_23033() == class_293.class_5596.field_27382
                && type.toString().startsWith("RenderType[entity_cutout:")) {
            EnumMap<class_811, AutoBackendPolicy> contexts = AUTO_POLICIES.get(model);
            AutoBackendPolicy policy = contexts == null ? null : contexts.get(context);
            if (policy != null) {
                policy.observeFrame(renderFrame);
            }
        }
        // mode is checked again because a session can reach here in OFF mode when an outer session
        // is already on the stack.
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
        if (GpuRenderPolicy.nativeDisplayContext(mode, context == class_811.field_4317, itemFrames > 0)) {
            flush();
            fallback(Fallback.COMPATIBILITY_CONTEXT);
            return;
        }
        // No fallback is counted for this case; the draw just stays on the CPU path.
        if (backend.iris != null && !SHADER_GUI_GPU
                && context == class_811.field_4317) {
            flush();
            return;
        }
        // Only render types whose format is field_1580, whose mode is field_27382 and whose
        // toString starts with the entity_cutout prefix are supported.
        if (type.method_23031() != class_290.field_1580
                || type.method_23033() != class_293.class_5596.field_27382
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
        GunGpuBackend.Mesh mesh = MESHES.get(model);
        // A cache miss queues the roots for a later beginFrame, at most 128 pending. Until that
        // upload happens, the model is drawn on the CPU path.
        if (mesh == null) {
            if (REQUESTS.size() < 128) REQUESTS.put(model, new ArrayList<>(roots));
            flush();
            fallback(Fallback.CACHE_MISS);
            return;
        }
        if (backend.iris != null && !SHADER_SMALL_SCOPE_GPU && scope
                && mesh.data.vertexCount < MIN_GPU_VERTICES) {
            flush();
            return;
        }
        // Under AUTO, meshes below MIN_GPU_VERTICES never get a policy. With the default, a
        // 4000-vertex mesh always stays on the CPU path.
        if (mode == Mode.AUTO && mesh.data.vertexCount < MIN_GPU_VERTICES) {
            flush();
            fallback(Fallback.SMALL_MESH);
            return;
        }
        if (mode == Mode.AUTO && mesh.data.vertexCount >= MIN_GPU_VERTICES) {
            session.policy = nested;
            if (session.policy == null) {
                EnumMap<class_811, AutoBackendPolicy> contexts = AUTO_POLICIES.computeIfAbsent(
                        model, ignored -> new EnumMap<>(class_811.class));
                session.policy = contexts.get(context);
                if (session.policy == null) {
                    session.policy = new AutoBackendPolicy();
                    contexts.put(context, session.policy);
                    autoMeasuring = true;
                }
            }
            session.policy.observeFrame(renderFrame);
            // The first top-level policy of the frame claims the timing. A later one takes over
            // only when the current claim is complete and the newcomer is still calibrating or its
            // context passes method_29998(). Incomplete policies are therefore measured first.
            if (nested == null && (framePolicy == null
                    || framePolicy.complete() && (!session.policy.complete()
                    || context.method_29998()))) {
                framePolicy = session.policy;
                framePolicyGpu = session.policy.gpu();
            }
            // The policy chose the CPU path. No fallback is counted because this is a decision,
            // not a failure.
            if (!session.policy.gpu()) {
                flush();
                return;
            }
        }
        // On a mismatch the old mesh leaves the cache and its bytes are subtracted. It is closed
        // later through RETIRED, its policies are dropped so calibration restarts, and the roots
        // are queued again.
        if (!mesh.data.matchesRoots(roots) || VALIDATE_TOPOLOGY && !mesh.data.matches()) {
            flush();
            MESHES.remove(model);
            cachedBytes -= mesh.data.vertices.length * 5L;
            RETIRED.add(mesh);
            AUTO_POLICIES.remove(model);
            if (REQUESTS.size() < 128) REQUESTS.put(model, new ArrayList<>(roots));
            fallback(Fallback.TOPOLOGY_CHANGED);
            return;
        }
        // 160 bytes of palette data per bone.
        int bytes = mesh.data.paletteBones * 160;
        // For example, 20 palette bones reserve 3200 bytes. A negative offset means the palette
        // has no room left this frame.
        int offset = backend.palette.reserve(bytes);
        if (offset < 0) {
            flush();
            fallback(Fallback.PALETTE_FULL);
            return;
        }
        // From here capture writes into this session's block, and finish will draw it.
        session.mesh = mesh;
        session.offset = offset;
        session.active = true;
        class_4597.class_4598 source = class_310.method_1551().method_22940().method_23000();
        // Skipped when the Iris backend is present. finish calls the same method on the
        // flushSource path.
        if (backend.iris == null) {
            source.method_22994(type);
        }
        // Adds the bytes reserved per draw, so it grows without bound and is not a live total.
        paletteBytes += bytes;
    }

    /**
     * Returns true when the bone is accepted into the active session. It returns false when there
     * is no active session, or after the session is finished because this bone cannot be captured.
     */
    public static boolean capture(BedrockPart part, class_4587.class_4665 pose, class_4588 consumer,
                                  int light, int overlay, float r, float g, float b, float a) {
        if (SESSIONS.isEmpty()) return false;
        Session session = SESSIONS.peek();
        if (!session.active) return false;
        Integer bone = session.mesh.data.bones.get(part);
        // Accepts exactly class_287, the named Sodium buffer builder, or a class_287 subclass from
        // the Iris batched-entity package. Any other consumer ends the session.
        boolean supportedConsumer = consumer.getClass() == class_287.class
                || consumer.getClass().getName().equals(
                "me.jellysquid.mods.sodium.client.render.vertex.buffer.SodiumBufferBuilder")
                || consumer instanceof class_287
                && consumer.getClass().getName().startsWith(
                "net.irisshaders.batchedentityrendering.");
        // Rejects unknown parts, unsupported consumers, a bone already captured in this session
        // and, when validation is on, a bone whose topology check fails. It also rejects colours
        // outside 0..1, so r = 1.2 fails. The summed isFinite check catches NaN or infinity in any
        // component.
        if (bone == null || !supportedConsumer || session.bones.get(bone)
                || VALIDATE_TOPOLOGY && !session.mesh.data.matchesPart(bone)
                || !Float.isFinite(r + g + b + a)
                || r < 0 || g < 0 || b < 0 || a < 0
                || r > 1 || g > 1 || b > 1 || a > 1) {
            if (Boolean.getBoolean("taczt.benchmark.captureDiagnostics")) {
                String detail = consumer.getClass().getName() + " supported=" + supportedConsumer
                        + " bone=" + bone
                        + " duplicate=" + (bone != null && session.bones.get(bone))
                        + " topology=" + (bone != null && session.mesh.data.matchesPart(bone));
                if (CAPTURE_DIAGNOSTICS.add(detail)) {
                    TacztForge.logBenchmark("GPU_CAPTURE_REJECT " + detail);
                }
            }
            // Ends the session without the source call. If earlier bones were written, the session
            // is still drawn with what the palette holds.
            finish(false, false);
            fallback(Fallback.CAPTURE_UNSUPPORTED);
            return false;
        }
        // A negative slot marks the bone as captured but writes nothing into the palette.
        int slot = session.mesh.data.paletteSlots[bone];
        // Iris entity, block entity and item ids are taken once, before the first palette write of
        // the session.
        if (!session.written && slot >= 0 && backend.iris != null) {
            session.entity = backend.iris.entity();
            session.blockEntity = backend.iris.blockEntity();
            session.item = backend.iris.item();
        }
        session.bones.set(bone);
        if (slot < 0) return true;
        // Each slot takes 160 bytes from the session's offset. With offset 3200, slot 2 writes at
        // 3520.
        BonePalette.write(backend.palette.memory(),
                session.offset + slot * 160, pose, light, overlay, r, g, b, a);
        session.written = true;
        session.bones.set(bone);
        return true;
    }

    public static void finish(boolean noDelegates) {
        finish(noDelegates, true);
    }

    /**
     * Same as finish but without the source call, for callers that have already done it.
     */
    public static void finishAfterFlush(boolean noDelegates) {
        finish(noDelegates, false);
    }

    /**
     * Does nothing when no session is active or no bone was written, so an empty capture issues no
     * draw.
     */
    private static void finish(boolean noDelegates, boolean flushSource) {
        if (SESSIONS.isEmpty()) return;
        Session session = SESSIONS.peek();
        if (!session.active) return;
        session.active = false;
        if (!session.written) return;
        if (flushSource) {
            class_310.method_1551().method_22940().method_23000().method_22994(session.type);
        }
        // Copies into the session's own matrices, which avoids allocating but means they must be
        // copied again before being kept in a Batch.
        Matrix4f view = session.view.set(RenderSystem.getModelViewMatrix());
        Matrix4f projection = session.projection.set(RenderSystem.getProjectionMatrix());
        // Batching needs no Iris backend, INSTANCED or AUTO mode, an open item frame, the
        // field_4319 context, no delegates and the stencil test disabled.
        boolean batch = backend.iris == null
                && (mode == Mode.INSTANCED || mode == Mode.AUTO) && itemFrames > 0
                && session.context == class_811.field_4319 && noDelegates
                && !GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        int stride = session.mesh.data.paletteBones * 160;
        // Merges only same-mesh, same-type, same-matrix draws whose palette blocks are contiguous,
        // capped at 1048576 vertices. With stride 3200, pending offset 6400 and count 2, the next
        // offset must be 12800. With 8192 vertices, at most 128 instances fit.
        if (batch && pending != null && pending.mesh == session.mesh && pending.type == session.type
                && pending.view.equals(view) && pending.projection.equals(projection)
                && session.offset == pending.offset + pending.count * stride
                && (pending.count + 1L) * session.mesh.data.vertexCount <= 1048576L) {
            pending.count++;
        } else {
            flush();
            if (batch) {
                pending = new Batch(session.mesh, session.offset, session.type, view, projection);
            } else {
                // DIRECT and AUTO try a direct draw first. When it returns false, the
                // single-instance draw runs and DIRECT_UNSUPPORTED is counted.
                boolean direct = mode == Mode.DIRECT || mode == Mode.AUTO;
                if (!direct || !backend.drawDirect(session.mesh, session.offset,
                        session.type, view, projection,
                        session.entity, session.blockEntity, session.item)) {
                    if (direct) REASONS[Fallback.DIRECT_UNSUPPORTED.ordinal()]++;
                    backend.draw(session.mesh, session.offset, 1, session.type, view, projection,
                            session.entity, session.blockEntity, session.item);
                }
            }
        }
        // Counts finished sessions that drew or joined a batch.
        captures++;
    }

    /**
     * Finishes a still-active session before popping it. References are then cleared so a pooled
     * session does not keep a mesh, render type or policy alive.
     */
    public static void end() {
        if (SESSIONS.isEmpty()) return;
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

    /**
     * pending is cleared before drawing, so this is safe to call repeatedly and a second call
     * draws nothing.
     */
    public static void flush() {
        Batch batch = pending;
        pending = null;
        if (batch != null) {
            backend.draw(batch.mesh, batch.offset, batch.count, batch.type,
                    batch.view, batch.projection);
        }
    }

    /**
     * Clearing SESSIONS and itemFrames means unbalanced begin/end or enter/leave calls cannot leak
     * into the next frame.
     */
    public static void endFrame() {
        flush();
        if (frame && backend != null) backend.palette.end();
        frame = false;
        itemFrames = 0;
        SESSIONS.clear();
    }

    public static String stats() {
        return "captures=" + captures + " fallbacks=" + fallbacks
                + " staticUploads=" + staticUploads
                + " paletteBytes=" + paletteBytes
                + " draws=" + (backend == null ? 0 : backend.draws)
                + " transforms=" + (backend == null ? 0 : backend.transforms)
                + " instances=" + (backend == null ? 0 : backend.instances)
                + " models=" + MESHES.size()
                + " rejected=" + REJECTED.size();
    }

    /**
     * Sorts each AUTO policy into exactly one bucket: inactive this frame, still calibrating,
     * settled on GPU, or settled on CPU.
     */
    public static String diagnostics() {
        int cpuModels = 0;
        int gpuModels = 0;
        int calibrating = 0;
        int inactive = 0;
        for (EnumMap<class_811, AutoBackendPolicy> contexts : AUTO_POLICIES.values()) {
            for (AutoBackendPolicy policy : contexts.values()) {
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
        return stats() + " fallbackReasons="
                + Arrays.toString(REASONS)
                + " reasonOrder=" + Arrays.toString(Fallback.values())
                + " autoCpuModels=" + cpuModels
                + " autoGpuModels=" + gpuModels
                + " autoCalibrating=" + calibrating
                + " autoInactiveModels=" + inactive
                + " nativeShader=" + nativeShaderFrame
                + " directDraws=" + (backend == null ? 0 : backend.directDraws)
                + " irisGpu=" + (backend != null && backend.iris != null)
                + " vertices=" + (backend == null ? 0 : backend.verticesDrawn)
                + " triangles=" + (backend == null ? 0 : backend.trianglesDrawn)
                + (backend != null && backend.timers != null
                ? " " + backend.timers.stats() : "");
    }

    public record Resources(int meshes, int pendingMeshes, int retiredMeshes,
                            int activeSessions, long estimatedMeshBytes,
                            long paletteBytes, long paletteBusyFrames) {}

    /**
     * Palette bytes are reported as slotBytes * 3, alongside the backend's busy-frame count.
     */
    public static Resources resources() {
        return new Resources(MESHES.size(), REQUESTS.size(), RETIRED.size(),
                SESSIONS.size(), cachedBytes,
                backend == null ? 0 : backend.palette.slotBytes * 3L,
                backend == null ? 0 : backend.palette.busyFrames);
    }

    /**
     * Cumulative public counters that close() never resets.
     */
    public static long captures;
    public static long fallbacks;
    public static long staticUploads;
    public static long paletteBytes;
    public static long modelCalls;

    /**
     * Drops all queued, cached and retired meshes, sessions and policies, then closes the backend.
     * Every mesh is closed before the backend itself.
     */
    public static void close() {
        if (backend != null && (Boolean.getBoolean("taczt.benchmark.auto")
                || Boolean.getBoolean("taczt.benchmark.gpu"))) {
            TacztForge.logBenchmark("GPU_CLOSE " + stats());
        }
        pending = null;
        SESSIONS.clear();
        FREE_SESSIONS.clear();
        REQUESTS.clear();
        REJECTED.clear();
        for (GunGpuBackend.Mesh mesh : MESHES.values()) mesh.close();
        while (!RETIRED.isEmpty()) RETIRED.removeFirst().close();
        MESHES.clear();
        cachedBytes = 0;
        AUTO_POLICIES.clear();
        autoMeasuring = false;
        framePolicy = null;
        frameClock = 0L;
        if (backend != null) backend.close();
        backend = null;
        frame = false;
    }

    /**
     * Pooled per model call and reinitialised by reset when taken from the pool.
     */
    private static final class Session {

        class_1921 type;
        class_811 context;
        GunGpuBackend.Mesh mesh;
        int offset;
        /**
         * Iris ids taken at first write. They stay 0 without Iris and are passed to both draw
         * paths.
         */
        int entity;
        int blockEntity;
        int item;
        boolean active;
        boolean written;
        boolean scope;
        AutoBackendPolicy policy;
        /**
         * Bone indices captured so far, used to reject a second capture of the same bone.
         */
        final BitSet bones = new BitSet();
        final Matrix4f view = new Matrix4f();
        final Matrix4f projection = new Matrix4f();

        void reset(class_1921 type, class_811 context) {
            this.type = type;
            this.context = context;
            mesh = null;
            policy = null;
            active = false;
            written = false;
            bones.clear();
            item = blockEntity = entity = 0;
        }
    }

    /**
     * Copies the matrices because the session's own matrices are overwritten when that session is
     * reused.
     */
    private static final class Batch {

        final GunGpuBackend.Mesh mesh;
        final int offset;
        final class_1921 type;
        final Matrix4f view;
        final Matrix4f projection;
        /**
         * Number of instances with contiguous palette blocks, starting at the batch offset.
         */
        int count = 1;

        Batch(GunGpuBackend.Mesh mesh, int offset, class_1921 type, Matrix4f view, Matrix4f projection) {
            this.mesh = mesh;
            this.offset = offset;
            this.type = type;
            this.view = new Matrix4f(view);
            this.projection = new Matrix4f(projection);
        }
    }
}
