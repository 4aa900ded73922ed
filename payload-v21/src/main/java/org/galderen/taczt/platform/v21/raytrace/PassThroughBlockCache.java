/*
 * Answers whether a block is in the configured pass-through list. capture stores the block id on
 * the current thread, and the following contains call consumes it. When the id is present,
 * contains checks a set of parsed ids if that set was built from the same list instance, and
 * otherwise compares the id's string form. prepare builds the set in the background, and a
 * generation counter ensures that only the most recent prepare publishes; invalidate discards the
 * set.
 */
package org.galderen.taczt.platform.v21.raytrace;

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
     * Links a capture to the next contains call on the same thread. Because contains clears it, an
     * id cannot leak into a later, unrelated check.
     */
    private static final ThreadLocal<ResourceLocation> CURRENT_BLOCK = new ThreadLocal<>();
    private static final AtomicLong PREPARATION_GENERATION = new AtomicLong();
    /**
     * Volatile so contains sees a published snapshot without locking.
     */
    private static volatile Snapshot snapshot = Snapshot.empty();

    private PassThroughBlockCache() {}

    public static String capture(ResourceLocation id) {
        if (id == null) {
            CURRENT_BLOCK.remove();
        } else {
            CURRENT_BLOCK.set(id);
        }
        return REDIRECT_PLACEHOLDER;
    }

    public static boolean contains(List<String> configuredIds, Object originalArgument) {
        ResourceLocation blockId = CURRENT_BLOCK.get();
        CURRENT_BLOCK.remove();
        if (blockId == null) {
            // With no captured id, this falls back to the plain list lookup on the original
            // argument.
            return configuredIds.contains(originalArgument);
        }

        Snapshot current = snapshot;
        // The snapshot is used only when it was built from this exact list instance; any other
        // list is compared by string.
        if (current.source == configuredIds) {
            return current.ids.contains(blockId);
        }
        return configuredIds.contains(blockId.toString());
    }

    public static synchronized void prepare(List<String> configuredIds) {
        long generation = PREPARATION_GENERATION.incrementAndGet();
        // Clearing at once means contains uses string comparison until the new set is published.
        snapshot = Snapshot.empty();
        CURRENT_BLOCK.remove();

        // The build uses a copy, while the snapshot keeps the original reference so the identity
        // check in contains can match it.
        List<String> detachedIds = new ArrayList<>(configuredIds);
        // The size estimate is 64 bytes per id with a 1024 minimum; for example, 10 ids give 1024
        // and 100 ids give 6400.
        long dataSizeBytes = Math.max(1024L, detachedIds.size() * 64L);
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
                    // Holding the class lock makes the generation check and the write atomic with
                    // respect to prepare and invalidate, so a stale build cannot overwrite a newer
                    // state.
                    synchronized (PassThroughBlockCache.class) {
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
     * Installs a set synchronously and leaves the generation counter alone.
     */
    static void installForTest(List<String> configuredIds) {
        snapshot = new Snapshot(configuredIds, buildIds(configuredIds));
    }

    private static Set<ResourceLocation> buildIds(List<String> configuredIds) {
        Set<ResourceLocation> parsed = new HashSet<>(Math.max(4, configuredIds.size() * 2));
        for (String configuredId : configuredIds) {
            ResourceLocation parsedId = configuredId == null ? null : ResourceLocation.tryParse(configuredId);
            // An entry is kept only if it prints back to exactly the same text, so the set agrees
            // with the string comparison in contains.
            if (parsedId != null && parsedId.toString().equals(configuredId)) {
                parsed.add(parsedId);
            }
        }
        return Set.copyOf(parsed);
    }

    private record Snapshot(List<String> source, Set<ResourceLocation> ids) {
        private static Snapshot empty() {
            return new Snapshot(null, Set.of());
        }
    }
}
