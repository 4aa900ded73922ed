/*
 * Tests whether a block is in the configured pass-through list. capture stores the block's
 * class_2960 in a thread-local and returns a placeholder string. The next contains call on that
 * thread consumes the stored id and checks it against a parsed set. prepare parses the list
 * asynchronously through QuantifiedCompute and publishes a snapshot keyed to that list instance.
 * invalidate and newer prepare calls make pending results stale through a generation counter.
 * Until a matching snapshot exists, contains compares strings.
 */
package org.galderen.taczt.platform.fabric.v21.raytrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2960;

import org.galderen.quantified.api.compute.QuantifiedCompute;

/**
 * Caches the configured pass-through list as parsed block identifiers so lookups can avoid string conversion.
 */
public final class PassThroughBlockCache {
    private static final String REDIRECT_PLACEHOLDER = "";

    /**
     * Holds the id for the next contains call on this thread; contains always clears it so a stale
     * id cannot reach a later check.
     */
    private static final ThreadLocal<class_2960> CURRENT_BLOCK = new ThreadLocal<>();
    private static final AtomicLong PREPARATION_GENERATION = new AtomicLong();
    private static volatile Snapshot snapshot = Snapshot.empty();

    private PassThroughBlockCache() {
    }

    public static String capture(class_2960 id) {
        if (id == null) {
            CURRENT_BLOCK.remove();
        } else {
            CURRENT_BLOCK.set(id);
        }
        return REDIRECT_PLACEHOLDER;
    }

    public static boolean contains(List<String> configuredIds, Object originalArgument) {
        class_2960 blockId = CURRENT_BLOCK.get();
        CURRENT_BLOCK.remove();
        if (blockId == null) {
            // With no captured id, this is a plain list lookup on the original argument.
            return configuredIds.contains(originalArgument);
        }
        Snapshot current = snapshot;
        // This is reference identity, not equality. A snapshot built from another list object is
        // ignored even when its contents match, and the check falls back to the id's string form.
        if (current.source == configuredIds) {
            return current.ids.contains(blockId);
        }
        return configuredIds.contains(blockId.toString());
    }

    /**
     * A prepared value is published only if no newer preparation or invalidation started.
     */
    public static synchronized void prepare(List<String> configuredIds) {
        long generation = PREPARATION_GENERATION.incrementAndGet();
        snapshot = Snapshot.empty();
        CURRENT_BLOCK.remove();
        // Parsing uses this detached copy, while the snapshot keeps the caller's list as its
        // identity key.
        List<String> detachedIds = new ArrayList<>(configuredIds);
        // This is a size hint of 64 bytes per entry with a 1024-byte floor; for example, 100 ids
        // give 6400.
        long dataSizeBytes = Math.max(1_024L, detachedIds.size() * 64L);
        QuantifiedCompute.builder("taczaccelerated", "tacz-pass-through-config", generation)
            .cpuFallback(() -> buildIds(detachedIds))
            .dataSizeBytes(dataSizeBytes)
            .parallelUnits(1)
            .complexity(QuantifiedCompute.Complexity.SIMPLE)
            .kind(QuantifiedCompute.WorkloadKind.GENERAL)
            .cpuOnly()
            .allowMainThreadRerouting(false)
            .submit()
            .whenComplete((parsed, failure) -> {
                synchronized (PassThroughBlockCache.class) {
                    // Runs under the class lock, so it cannot interleave with prepare or
                    // invalidate. A failed parse, or one overtaken by a newer generation, leaves
                    // the current snapshot as it is.
                    if (failure == null && PREPARATION_GENERATION.get() == generation) {
                        snapshot = new Snapshot(configuredIds, parsed);
                    }
                }
            });
    }

    public static synchronized void invalidate() {
        PREPARATION_GENERATION.incrementAndGet();
        snapshot = Snapshot.empty();
        CURRENT_BLOCK.remove();
    }

    /**
     * Builds the set synchronously and publishes it directly, bypassing the generation check.
     */
    static void installForTest(List<String> configuredIds) {
        snapshot = new Snapshot(configuredIds, buildIds(configuredIds));
    }

    private static Set<class_2960> buildIds(List<String> configuredIds) {
        Set<class_2960> parsed = new HashSet<>(Math.max(4, configuredIds.size() * 2));
        for (String configuredId : configuredIds) {
            class_2960 parsedId = configuredId == null ? null : class_2960.method_12829(configuredId);
            // Only ids whose parsed form prints back identically are kept, so entries that fail to
            // parse or would normalise to another string are dropped.
            if (parsedId != null && parsedId.toString().equals(configuredId)) {
                parsed.add(parsedId);
            }
        }
        return Set.copyOf(parsed);
    }

    private record Snapshot(List<String> source, Set<class_2960> ids) {
        private static Snapshot empty() {
            return new Snapshot(null, Set.of());
        }
    }
}
