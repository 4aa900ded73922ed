/*
 * Times nested stages of client work by category. enter pushes a start time onto a per-thread
 * stack for the stage, and leave pops it and records the elapsed time into that stage's shared
 * lane. snapshotAndReset converts each lane's snapshot into the gun profiler's snapshot form.
 */
package org.galderen.taczt.platform.forge.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

/**
 * Category profiler for client render-thread work: Lua evaluation, animation sampling,
 * attachment resolution and scope passes.
 */
public final class ClientWorkProfiler {
    public enum Stage { LUA_UPDATE, LUA_TRANSITION, ANIMATION_CHANNEL, ATTACHMENT_RESOLUTION, SCOPE, SCOPE_STENCIL }

    private static final ThreadLocal<EnumMap<Stage, ArrayDeque<Long>>> STARTS =
            ThreadLocal.withInitial(() -> new EnumMap<>(Stage.class));
    private static final EnumMap<Stage, RenderTimingLane> LANES = new EnumMap<>(Stage.class);

    private ClientWorkProfiler() {
    }

    public static void enter(Stage stage) {
        // Keeping a stack per stage lets the same stage nest, with each leave pairing with the
        // latest unmatched enter.
        STARTS.get().computeIfAbsent(stage, ignored -> new ArrayDeque<>()).push(GunRenderProfiler.begin());
    }

    public static void leave(Stage stage) {
        ArrayDeque<Long> starts = STARTS.get().get(stage);
        // A leave that has no matching enter is ignored.
        if (starts == null || starts.isEmpty()) {
            return;
        }
        long started = starts.pop();
        // A zero start is dropped, and only the render thread writes into the lanes map.
        if (started != 0L && RenderSystem.isOnRenderThread()) {
            LANES.computeIfAbsent(stage, ignored -> new RenderTimingLane()).record(started);
        }
    }

    public static Map<Stage, GunRenderProfiler.Snapshot> snapshotAndReset() {
        EnumMap<Stage, GunRenderProfiler.Snapshot> result = new EnumMap<>(Stage.class);
        // Lanes stay in the map after a reset, so once a stage has recorded on the render thread
        // it appears in every later result.
        LANES.forEach((stage, lane) -> {
            RenderTimingLane.Snapshot snapshot = lane.snapshotAndReset();
            result.put(stage, new GunRenderProfiler.Snapshot(
                    snapshot.renders(),
                    snapshot.totalNanos(),
                    snapshot.maximumNanos(),
                    snapshot.p50Micros(),
                    snapshot.p95Micros(),
                    snapshot.p99Micros()));
        });
        return result;
    }
}
