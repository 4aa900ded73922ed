/*
 * Times nested client work by stage. enter pushes a start from GunRenderProfiler.begin onto the
 * calling thread's stack for that stage, and leave pops the start and records it into that stage's
 * shared RenderTimingLane. snapshotAndReset returns each lane's figures as GunRenderProfiler
 * snapshots.
 */
package org.galderen.taczt.platform.fabric.v21.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

public final class ClientWorkProfiler {
    public enum Stage { LUA_UPDATE, LUA_TRANSITION, ANIMATION_CHANNEL, ATTACHMENT_RESOLUTION, SCOPE, SCOPE_STENCIL }

    /**
     * A stack per stage lets the same stage nest, with each leave paired to the latest enter on
     * that thread.
     */
    private static final ThreadLocal<EnumMap<Stage, ArrayDeque<Long>>> STARTS =
            ThreadLocal.withInitial(() -> new EnumMap<>(Stage.class));
    /**
     * The lanes have no locking; they are written only from the render thread.
     */
    private static final EnumMap<Stage, RenderTimingLane> LANES = new EnumMap<>(Stage.class);

    private ClientWorkProfiler() {}

    public static void enter(Stage stage) {
        STARTS.get().computeIfAbsent(stage, ignored -> new ArrayDeque<>()).push(GunRenderProfiler.begin());
    }

    public static void leave(Stage stage) {
        ArrayDeque<Long> stack = STARTS.get().get(stage);
        if (stack == null || stack.isEmpty()) {
            // A missing start timestamp is ignored.
            return;
        }
        long started = stack.pop();
        // A zero start is popped but not recorded. Starts popped off the render thread are also
        // dropped.
        if (started != 0L && RenderSystem.isOnRenderThread()) LANES.computeIfAbsent(stage, ignored -> new RenderTimingLane()).record(started);
    }

    public static Map<Stage, GunRenderProfiler.Snapshot> snapshotAndReset() {
        // Only stages recorded at least once have a lane, so only those appear in the result.
        EnumMap<Stage, GunRenderProfiler.Snapshot> result = new EnumMap<>(Stage.class);
        LANES.forEach((stage, lane) -> {
            RenderTimingLane.Snapshot v = lane.snapshotAndReset();
            result.put(stage, new GunRenderProfiler.Snapshot(v.renders(), v.totalNanos(), v.maximumNanos(), v.p50Micros(), v.p95Micros(), v.p99Micros()));
        });
        return result;
    }
}
