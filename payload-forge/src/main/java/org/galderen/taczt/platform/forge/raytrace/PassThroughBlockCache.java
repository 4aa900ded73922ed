/*
 * Answers whether a block id is in a configured pass-through list, using a parsed-id set built on
 * a background job. A caller hands the id to capture, then calls contains on the same thread.
 * contains consumes that id and uses the prepared snapshot only if it came from the same list
 * instance. prepare and invalidate replace the snapshot, and a generation counter lets a
 * background result land only if no later prepare or invalidate has run.
 */
package org.galderen.taczt.platform.forge.raytrace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

import org.galderen.quantified.api.compute.QuantifiedCompute;

public final class PassThroughBlockCache {
    private static final String REDIRECT_PLACEHOLDER = "";
    /**
     * Holds the id between capture and the next contains call on the same thread; contains clears
     * it whether or not one was set.
     */
    private static final ThreadLocal<ResourceLocation> CURRENT_BLOCK = new ThreadLocal<>();
    /**
     * Bumped by each prepare and invalidate; a finished job installs its result only if the
     * counter still equals the value it started with.
     */
    private static final AtomicLong PREPARATION_GENERATION = new AtomicLong();
    private static volatile Snapshot snapshot = Snapshot.empty();

    private PassThroughBlockCache() {
    }

    // Remembers the block id for the following contains() call on this thread.
    public static String capture(ResourceLocation id) {
        if (id == null) {
            CURRENT_BLOCK.remove();
        } else {
            CURRENT_BLOCK.set(id);
        }
        // The same constant string comes back for every id, including null.
        return REDIRECT_PLACEHOLDER;
    }

    public static boolean contains(List<String> configuredIds, Object originalArgument) {
        ResourceLocation blockId = CURRENT_BLOCK.get();
        CURRENT_BLOCK.remove();
        // With no captured id, falls back to a plain list lookup of the argument the caller
        // passed.
        if (blockId == null) return configuredIds.contains(originalArgument);

        Snapshot current = snapshot;
        // Compares by identity, so a snapshot built from an equal but different list is ignored
        // and the string comparison below is used.
        if (current.source == configuredIds) return current.ids.contains(blockId);
        return configuredIds.contains(blockId.toString());
    }

    public static synchronized void prepare(List<String> configuredIds) {
        long generation = PREPARATION_GENERATION.incrementAndGet();
        // Clears the old snapshot at once so lookups use the string comparison until the new set
        // is ready.
        snapshot = Snapshot.empty();
        CURRENT_BLOCK.remove();
        // The job works on this copy, while the original reference is kept as the snapshot source
        // for the identity check in contains.
        List<String> detachedIds = new ArrayList<>(configuredIds);
        // Size hint of 64 bytes per id with a floor of 1024: 10 ids give 1024 and 100 ids give
        // 6400.
        long dataSizeBytes = Math.max(1024L, (long) detachedIds.size() * 64L);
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
                        // A failed job, or one overtaken by a newer prepare or invalidate, leaves
                        // the empty snapshot in place.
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
     * Builds synchronously without touching the generation counter, so a pending prepare can still
     * replace this snapshot.
     */
    static void installForTest(List<String> configuredIds) {
        snapshot = new Snapshot(configuredIds, buildIds(configuredIds));
    }

    private static Set<ResourceLocation> buildIds(List<String> configuredIds) {
        Set<ResourceLocation> parsed = new HashSet<>(Math.max(4, configuredIds.size() * 2));
        for (String configuredId : configuredIds) {
            ResourceLocation parsedId = configuredId == null ? null : ResourceLocation.m_135820_(configuredId);
            // Keeps only ids whose parsed form prints back as the exact configured string; null
            // entries, null parse results and ids that change form are dropped.
            if (parsedId != null && parsedId.toString().equals(configuredId)) parsed.add(parsedId);
        }
        return Set.copyOf(parsed);
    }

    private record Snapshot(List<String> source, Set<ResourceLocation> ids) {
        private static Snapshot empty() {
            return new Snapshot(null, Set.of());
        }
    }
}
