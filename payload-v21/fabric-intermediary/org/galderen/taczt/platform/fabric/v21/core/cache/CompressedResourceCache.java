/*
 * Caches resource text as Deflate-compressed 32 KiB pages, so that a later read of the same owner,
 * generation and resource is served from memory. beginGeneration bumps an owner's generation and
 * drops its entries. beginRead sets the thread-local key that openReader uses, and endRead clears
 * it. On a miss, openReader returns the raw bytes at once and schedules compression as a
 * background task. publish stores the result only if its generation is still current, then evicts
 * least recently used entries until the count and byte limits hold.
 */
package org.galderen.taczt.platform.fabric.v21.core.cache;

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

import net.minecraft.class_2960;
import net.minecraft.class_3298;

import org.galderen.quantified.api.compute.QuantifiedCompute;

public final class CompressedResourceCache {
    /**
     * Page size for compression and for the per-thread inflate buffer; each page is deflated on
     * its own.
     */
    private static final int PAGE_BYTES = 32 * 1024;
    /**
     * Upper bound on the summed compressed size of all retained entries; publish evicts until it
     * holds.
     */
    private static final long MAX_RETAINED_BYTES = 32L * 1024L * 1024L;
    /**
     * Upper bound on uncompressed bytes waiting for background compression, and also the largest
     * resource openReader buffers whole.
     */
    private static final long MAX_IN_FLIGHT_BYTES = 8L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 2_048;
    private static final AtomicLong RETAINED_BYTES = new AtomicLong();
    private static final AtomicLong IN_FLIGHT_BYTES = new AtomicLong();
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    /**
     * Generation counter per owner, keyed by the owner's identity hash code; each cache key
     * carries the generation it was read under.
     */
    private static final ConcurrentHashMap<Integer, AtomicLong> GENERATIONS = new ConcurrentHashMap<>();
    /**
     * Set by beginRead and cleared by endRead; openReader caches only while it is set on the
     * calling thread.
     */
    private static final ThreadLocal<ReadContext> CURRENT_READ = new ThreadLocal<>();
    private static final ThreadLocal<byte[]> DECOMPRESSION_BUFFER =
        ThreadLocal.withInitial(() -> new byte[PAGE_BYTES]);
    /**
     * Access-ordered, so a get moves the entry to the end and the iterator's first entry is the
     * least recently used; even lookups mutate it, hence every access holds its lock.
     */
    private static final Map<CacheKey, Entry> ENTRIES = new LinkedHashMap<>(128, 0.75f, true);

    private record ReadContext(int ownerId, long generation, class_2960 resource) {
    }

    private record CacheKey(int ownerId, long generation, class_2960 resource) {
    }

    private CompressedResourceCache() {
    }

    /**
     * The generation is incremented before removal, so compressions still in flight under the old
     * generation fail generationIsCurrent in publish and are dropped.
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

    public static void beginRead(Object owner, class_2960 resource) {
        int ownerId = System.identityHashCode(owner);
        // Reads without incrementing; an owner seen for the first time gets generation zero.
        long generation = GENERATIONS.computeIfAbsent(ownerId, ignored -> new AtomicLong()).get();
        CURRENT_READ.set(new ReadContext(ownerId, generation, resource));
    }

    public static void endRead() {
        CURRENT_READ.remove();
    }

    public static BufferedReader openReader(class_3298 resource) throws IOException {
        ReadContext context = CURRENT_READ.get();
        if (context == null) {
            return resource.method_43039();
        }

        CacheKey key = new CacheKey(context.ownerId, context.generation, context.resource);
        Entry cached;
        synchronized (ENTRIES) {
            cached = ENTRIES.get(key);
        }
        // On a hit the pages are inflated; if materialize throws, the entry is evicted and the
        // resource is read afresh below.
        if (cached != null) {
            try {
                return new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(cached.materialize()),
                    StandardCharsets.UTF_8
                ));
            } catch (IOException failure) {
                evict(key, cached);
            }
        }

        InputStream input = resource.method_14482();
        byte[] bytes;
        try {
            // Reading one byte past the limit separates a resource of exactly 8 MiB, which is
            // cached, from a larger one; 8,388,609 bytes read means the limit was exceeded.
            bytes = input.readNBytes((int) MAX_IN_FLIGHT_BYTES + 1);
            if (bytes.length > MAX_IN_FLIGHT_BYTES) {
                // Too large to cache: the already-read prefix is chained with the rest of the
                // still-open stream, so closing the reader closes the input.
                return new BufferedReader(new InputStreamReader(
                    new SequenceInputStream(new ByteArrayInputStream(bytes), input),
                    StandardCharsets.UTF_8
                ));
            }
        } catch (IOException | RuntimeException failure) {
            // Closed here only on failure; the success path closes it after the size check.
            input.close();
            throw failure;
        }
        input.close();
        // Compression runs asynchronously; the caller gets the uncompressed bytes right away.
        scheduleCompression(key, bytes);
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
    }

    private static void scheduleCompression(CacheKey key, byte[] bytes) {
        if (bytes.length == 0 || bytes.length > MAX_RETAINED_BYTES) {
            return;
        }
        // Reserve first, then undo if over budget: with 6 MiB already in flight, a 3 MiB resource
        // brings the total to 9 MiB, so it is released and not cached.
        if (IN_FLIGHT_BYTES.addAndGet(bytes.length) > MAX_IN_FLIGHT_BYTES) {
            IN_FLIGHT_BYTES.addAndGet(-bytes.length);
            return;
        }
        try {
            QuantifiedCompute.builder(
                    "taczaccelerated",
                    "compressed-gunpack-resource",
                    TASK_SEQUENCE.incrementAndGet()
                )
                .cpuFallback(() -> Entry.compress(bytes))
                .dataSizeBytes(bytes.length)
                .parallelUnits(1)
                .complexity(QuantifiedCompute.Complexity.MODERATE)
                .kind(QuantifiedCompute.WorkloadKind.GENERAL)
                .cpuOnly()
                .allowMainThreadRerouting(false)
                .submit()
                .whenComplete((entry, failure) -> {
                    // Released whether compression succeeded or failed, balancing the reservation
                    // above.
                    IN_FLIGHT_BYTES.addAndGet(-bytes.length);
                    // Only results smaller than the source are stored, so incompressible data
                    // stays uncached.
                    if (failure == null && entry != null && entry.compressedBytes < entry.uncompressedBytes) {
                        publish(key, entry);
                    }
                });
        } catch (RuntimeException failure) {
            // Rejection only skips caching; the uncompressed bytes are already being served.
            IN_FLIGHT_BYTES.addAndGet(-bytes.length);
        }
    }

    /**
     * False once beginGeneration has run for the owner after the key was created.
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
            // Replacing an existing entry subtracts its size first, so RETAINED_BYTES stays the
            // sum of the stored entries.
            Entry old = ENTRIES.put(key, entry);
            if (old != null) {
                RETAINED_BYTES.addAndGet(-old.compressedBytes);
            }
            RETAINED_BYTES.addAndGet(entry.compressedBytes);
            // Removes least recently used entries until there are at most 2,048 entries and at
            // most 32 MiB retained.
            while (ENTRIES.size() > MAX_ENTRIES || RETAINED_BYTES.get() > MAX_RETAINED_BYTES) {
                Map.Entry<CacheKey, Entry> eldest = ENTRIES.entrySet().iterator().next();
                ENTRIES.remove(eldest.getKey());
                RETAINED_BYTES.addAndGet(-eldest.getValue().compressedBytes);
            }
        }
    }

    private static void evict(CacheKey key, Entry expected) {
        synchronized (ENTRIES) {
            // Two-argument remove deletes only if the key still maps to this entry, so an entry
            // published meanwhile is kept.
            if (ENTRIES.remove(key, expected)) {
                RETAINED_BYTES.addAndGet(-expected.compressedBytes);
            }
        }
    }

    /**
     * Compressed form of one resource: independently deflated pages plus the original length and
     * the total compressed length.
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
            // Ceiling division: 70,000 bytes gives (70,000 + 32,767) / 32,768 = 3 pages holding
            // 32,768, 32,768 and 4,464 source bytes.
            int pageCount = (source.length + PAGE_BYTES - 1) / PAGE_BYTES;
            byte[][] pages = new byte[pageCount][];
            int compressedBytes = 0;
            for (int page = 0; page < pageCount; page++) {
                int offset = page * PAGE_BYTES;
                int length = Math.min(PAGE_BYTES, source.length - offset);
                ByteArrayOutputStream output = new ByteArrayOutputStream(length);
                // Each page gets its own Deflater, so each page is a complete zlib stream that
                // materialize inflates separately.
                Deflater compressor = new Deflater(Deflater.BEST_SPEED);
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(
                    output,
                    compressor,
                    PAGE_BYTES,
                    true
                )) {
                    deflater.write(source, offset, length);
                } catch (IOException exception) {
                    // Writing into an in-memory stream is not expected to fail.
                    throw new IllegalStateException("Failed to compress detached TACZ resource bytes", exception);
                } finally {
                    // DeflaterOutputStream does not end a Deflater it was handed, so its native
                    // memory is released here.
                    compressor.end();
                }
                pages[page] = output.toByteArray();
                compressedBytes += pages[page].length;
            }
            return new Entry(pages, source.length, compressedBytes);
        }

        /**
         * Inflates the pages in order and concatenates them, reusing this thread's 32 KiB buffer.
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
            // A length that differs from the recorded size is reported as an IOException, which
            // openReader treats as a bad entry to evict.
            if (bytes.length != uncompressedBytes) {
                throw new IOException("Compressed TACZ resource size mismatch");
            }
            return bytes;
        }
    }
}
