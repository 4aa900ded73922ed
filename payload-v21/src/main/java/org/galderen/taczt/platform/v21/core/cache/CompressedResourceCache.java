/*
 * Keeps deflate-compressed copies of resource text read through openReader, so a later read of the
 * same resource by the same owner within one generation is served from memory. beginGeneration
 * bumps an owner's counter and drops that owner's entries. beginRead and endRead bracket one read
 * with a per-thread context that openReader uses to build the key; outside that bracket openReader
 * just opens the resource. A miss returns the freshly read bytes at once and hands them to a
 * background CPU task, and publish stores the result into a size-bounded, access-ordered map
 * guarded by the ENTRIES lock.
 */
package org.galderen.taczt.platform.v21.core.cache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.galderen.quantified.api.compute.QuantifiedCompute;

public final class CompressedResourceCache {
    /**
     * Each page is deflated on its own; this size also sets the per-thread inflate buffer and the
     * deflater's internal buffer.
     */
    private static final int PAGE_BYTES = 32 * 1024;
    /**
     * Upper bound on RETAINED_BYTES, enforced in publish by evicting least recently used entries.
     */
    private static final long MAX_RETAINED_BYTES = 32L * 1024L * 1024L;
    /**
     * Resources longer than this are streamed uncached by openReader, and the uncompressed bytes
     * of all pending compression tasks together may not exceed it.
     */
    private static final long MAX_IN_FLIGHT_BYTES = 8L * 1024L * 1024L;

    private static final int MAX_ENTRIES = 2048;

    /**
     * Sum of compressedBytes over ENTRIES; changed only while holding the ENTRIES lock.
     */
    private static final AtomicLong RETAINED_BYTES = new AtomicLong();
    /**
     * Bytes reserved by scheduleCompression, released when the task completes or when submitting
     * it throws.
     */
    private static final AtomicLong IN_FLIGHT_BYTES = new AtomicLong();
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    /**
     * Per-owner counters keyed by identity hash; a key carries the value current at beginRead, so
     * bumping a counter makes pending results and older entries for that owner unreachable.
     */
    private static final ConcurrentHashMap<Integer, AtomicLong> GENERATIONS = new ConcurrentHashMap<>();
    /**
     * Set by beginRead and cleared by endRead; openReader must run on the same thread in between
     * to use the cache.
     */
    private static final ThreadLocal<ReadContext> CURRENT_READ = new ThreadLocal<>();

    /**
     * One scratch buffer per thread, so concurrent materialize calls never share it.
     */
    private static final ThreadLocal<byte[]> DECOMPRESSION_BUFFER = ThreadLocal.withInitial(() -> new byte[PAGE_BYTES]);

    /**
     * Access order is on, so each get moves the entry to the end and iteration starts at the least
     * recently used one; LinkedHashMap is not thread-safe, hence every access synchronizes on it.
     */
    private static final Map<CacheKey, Entry> ENTRIES = new LinkedHashMap<>(128, 0.75F, true);

    private CompressedResourceCache() {
    }

    /**
     * The counter bump and the purge happen under the same lock publish takes, so a task finishing
     * concurrently either lands before the purge and is removed, or sees the new generation and is
     * dropped.
     */
    public static void beginGeneration(Object owner) {
        int ownerId = System.identityHashCode(owner);
        synchronized (ENTRIES) {
            GENERATIONS.computeIfAbsent(ownerId, ignored -> new AtomicLong()).incrementAndGet();
            ENTRIES.entrySet().removeIf(entry -> {
                if (entry.getKey().ownerId != ownerId) {
                    return false;
                }
                RETAINED_BYTES.addAndGet(-entry.getValue().compressedBytes);
                return true;
            });
        }
    }

    public static void beginRead(Object owner, ResourceLocation resource) {
        int ownerId = System.identityHashCode(owner);
        // Reads without incrementing; an owner that never began a generation gets a counter
        // starting at 0.
        long generation = GENERATIONS.computeIfAbsent(ownerId, ignored -> new AtomicLong()).get();
        CURRENT_READ.set(new ReadContext(ownerId, generation, resource));
    }

    public static void endRead() {
        CURRENT_READ.remove();
    }

    public static BufferedReader openReader(Resource resource) throws IOException {
        ReadContext context = CURRENT_READ.get();
        // No bracketing beginRead on this thread, so behave like the unpatched call.
        if (context == null) {
            return resource.openAsReader();
        }
        CacheKey key = new CacheKey(context.ownerId, context.generation, context.resource);
        Entry cached;
        synchronized (ENTRIES) {
            cached = ENTRIES.get(key);
        }
        if (cached != null) {
            try {
                return new BufferedReader(
                    new InputStreamReader(new ByteArrayInputStream(cached.materialize()), StandardCharsets.UTF_8)
                );
            } catch (IOException failure) {
                // A failed inflate or size mismatch evicts the entry, only if it is still the one
                // mapped, then falls through to reading the resource afresh.
                evict(key, cached);
            }
        }

        InputStream input = resource.open();
        byte[] bytes;
        try {
            // Reading one byte past the limit tells an oversized resource apart from one exactly
            // at it: a 9 MiB file yields 8 MiB + 1 bytes, so the returned reader chains that
            // prefix with the unread rest of the stream, takes over closing it, and nothing is
            // cached.
            bytes = input.readNBytes((int) MAX_IN_FLIGHT_BYTES + 1);
            if (bytes.length > MAX_IN_FLIGHT_BYTES) {
                return new BufferedReader(new InputStreamReader(new SequenceInputStream(
                    new ByteArrayInputStream(bytes),
                    input
                ), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException failure) {
            // Closed here only on failure; on success the stream is closed below or handed to the
            // reader above.
            input.close();
            throw failure;
        }
        input.close();
        // The caller gets a reader over the same array without waiting for compression, which only
        // reads it.
        scheduleCompression(key, bytes);
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
    }

    private static void scheduleCompression(CacheKey key, byte[] bytes) {
        // Empty resources are never cached.
        if (bytes.length == 0 || bytes.length > MAX_RETAINED_BYTES) {
            return;
        }
        // Reserve first, then check, so concurrent callers cannot both slip under the limit: with
        // 7 MiB pending, a 2 MiB resource pushes the total to 9 MiB, so the reservation is undone
        // and that resource is not cached.
        if (IN_FLIGHT_BYTES.addAndGet(bytes.length) > MAX_IN_FLIGHT_BYTES) {
            IN_FLIGHT_BYTES.addAndGet(-bytes.length);
            return;
        }
        try {
            // The task id comes from TASK_SEQUENCE and the work is Entry.compress, restricted to
            // the CPU.
            QuantifiedCompute.builder(
                "taczaccelerated",
                "compressed-gunpack-resource",
                TASK_SEQUENCE.incrementAndGet()
            ).cpuFallback(() -> Entry.compress(bytes))
            .dataSizeBytes(bytes.length)
            .parallelUnits(1)
            .complexity(QuantifiedCompute.Complexity.MODERATE)
            .kind(QuantifiedCompute.WorkloadKind.GENERAL)
            .cpuOnly()
            .allowMainThreadRerouting(false)
            .submit()
            .whenComplete((entry, failure) -> {
                // Released whether the task succeeded or failed.
                IN_FLIGHT_BYTES.addAndGet(-bytes.length);
                // Keeps the entry only when deflate actually shrank the data.
                if (failure == null && entry != null && entry.compressedBytes < entry.uncompressedBytes) {
                    publish(key, entry);
                }
            });
        } catch (RuntimeException failure) {
            // A synchronous failure while building or submitting releases the reservation here.
            IN_FLIGHT_BYTES.addAndGet(-bytes.length);
        }
    }

    /**
     * False when the owner has no counter or has begun a newer generation since the key was made.
     */
    private static boolean generationIsCurrent(CacheKey key) {
        AtomicLong generation = GENERATIONS.get(key.ownerId);
        return generation != null && generation.get() == key.generation;
    }

    private static void publish(CacheKey key, Entry entry) {
        synchronized (ENTRIES) {
            if (!generationIsCurrent(key)) {
                return;
            }
            // A replaced entry's bytes come off the total before the new one's are added.
            Entry old = ENTRIES.put(key, entry);
            if (old != null) {
                RETAINED_BYTES.addAndGet(-old.compressedBytes);
            }
            RETAINED_BYTES.addAndGet(entry.compressedBytes);
            // Evicts least recently used entries until both the entry count and the byte total are
            // within limits.
            while (ENTRIES.size() > MAX_ENTRIES || RETAINED_BYTES.get() > MAX_RETAINED_BYTES) {
                Map.Entry<CacheKey, Entry> eldest = ENTRIES.entrySet().iterator().next();
                ENTRIES.remove(eldest.getKey());
                RETAINED_BYTES.addAndGet(-eldest.getValue().compressedBytes);
            }
        }
    }

    /**
     * Two-argument remove leaves alone an entry another thread put under the same key in the
     * meantime.
     */
    private static void evict(CacheKey key, Entry expected) {
        synchronized (ENTRIES) {
            if (ENTRIES.remove(key, expected)) {
                RETAINED_BYTES.addAndGet(-expected.compressedBytes);
            }
        }
    }

    private record ReadContext(int ownerId, long generation, ResourceLocation resource) { }

    /**
     * Record equality over all three fields; since generation is part of the key, entries from
     * earlier generations never match.
     */
    private record CacheKey(int ownerId, long generation, ResourceLocation resource) { }

    /**
     * Immutable compressed form of one resource, split into independently deflated pages.
     */
    static final class Entry {
        private final byte[][] pages;
        private final int uncompressedBytes;
        private final int compressedBytes;

        private Entry(byte[][] pages, int uncompressedBytes, int compressedBytes) {
            this.pages = pages;
            this.uncompressedBytes = uncompressedBytes;
            this.compressedBytes = compressedBytes;
        }

        static Entry compress(byte[] source) {
            // Ceiling division: a 70,000-byte source gives 3 pages of 32,768, 32,768 and 4,464
            // bytes.
            int count = (source.length + PAGE_BYTES - 1) / PAGE_BYTES;
            byte[][] pages = new byte[count][];
            int stored = 0;
            for (int page = 0; page < count; page++) {
                int offset = page * PAGE_BYTES;
                int length = Math.min(PAGE_BYTES, source.length - offset);
                ByteArrayOutputStream output = new ByteArrayOutputStream(length);
                // A fresh Deflater per page at the fastest level; end() in finally frees its
                // native memory, which closing the stream does not do for a caller-supplied
                // Deflater.
                Deflater compressor = new Deflater(Deflater.BEST_SPEED);
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(
                    output,
                    compressor,
                    PAGE_BYTES,
                    true
                )) {
                    // Closing the stream at the end of the try finishes this page's deflate data
                    // before it is copied out.
                    deflater.write(source, offset, length);
                } catch (IOException exception) {
                    throw new IllegalStateException("Failed to compress detached TACZ resource bytes", exception);
                } finally {
                    compressor.end();
                }
                pages[page] = output.toByteArray();
                // The running sum of compressed page sizes becomes compressedBytes.
                stored += pages[page].length;
            }
            return new Entry(pages, source.length, stored);
        }

        /**
         * Inflates pages in order into a buffer presized to the original length, then checks the
         * total; a mismatch throws IOException, which openReader answers by evicting and
         * rereading.
         */
        byte[] materialize() throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(uncompressedBytes);
            byte[] buffer = DECOMPRESSION_BUFFER.get();
            for (byte[] page : pages) {
                try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(page))) {
                    int read;
                    while ((read = inflater.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            byte[] bytes = output.toByteArray();
            if (bytes.length != uncompressedBytes) {
                throw new IOException("Compressed TACZ resource size mismatch");
            }
            return bytes;
        }
    }
}
