/*
 * Caches resource file contents in memory as compressed pages, keyed by an owner, that owner's
 * current generation and the resource location. A caller brackets each read with beginRead and
 * endRead on the same thread, and openReader uses that context. openReader serves a cached entry
 * when one exists. Otherwise it reads the bytes, returns them at once and schedules background
 * compression; publish stores the result only if the owner's generation has not moved on.
 * beginGeneration starts a new generation for an owner and drops that owner's entries. Totals and
 * the least-recently-used order are kept under the ENTRIES lock.
 */
package org.galderen.taczt.core.cache;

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
     * Each page is compressed on its own, so a 70,000 byte resource becomes three pages of 32,768,
     * 32,768 and 4,464 source bytes.
     */
    private static final int PAGE_BYTES = 32 * 1024;
    /**
     * 32L << 20 is 32 MiB, the cap on the sum of compressed sizes held in ENTRIES; publish
     * enforces it by eviction.
     */
    private static final long MAX_RETAINED_BYTES = 32L << 20;
    /**
     * 8 MiB has two roles: resources larger than this are never cached, and bytes waiting for
     * compression may not add up to more than this.
     */
    private static final long MAX_IN_FLIGHT_BYTES = 8L << 20;
    private static final int MAX_ENTRIES = 2048;

    /**
     * Running sum of compressedBytes over ENTRIES; every change to it happens while holding the
     * ENTRIES lock.
     */
    private static final AtomicLong RETAINED_BYTES = new AtomicLong();
    /**
     * Source bytes submitted for compression whose task has not completed yet; reserved before
     * submit and released on every outcome.
     */
    private static final AtomicLong IN_FLIGHT_BYTES = new AtomicLong();
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    /**
     * Generation counter per owner identity hash; a key is only publishable while its generation
     * equals the counter here.
     */
    private static final ConcurrentHashMap<Integer, AtomicLong> GENERATIONS =
            new ConcurrentHashMap<Integer, AtomicLong>();
    private static final ThreadLocal<ReadContext> CURRENT_READ =
            new ThreadLocal<ReadContext>();
    /**
     * Per-thread scratch buffer so concurrent materialize calls on different threads never share
     * one.
     */
    private static final ThreadLocal<byte[]> DECOMPRESSION_BUFFER =
            ThreadLocal.withInitial(() -> new byte[PAGE_BYTES]);
    /**
     * The access-order flag (true) makes iteration start at the least recently used entry. Even
     * get reorders the map, so every access, reads included, is synchronized on it.
     */
    private static final Map<CacheKey, Entry> ENTRIES =
            new LinkedHashMap<CacheKey, Entry>(128, 0.75F, true);

    private CompressedResourceCache() {
    }

    /**
     * The counter is bumped before the owner's entries are removed, and both happen under the
     * lock. A compression still running for the old generation then fails generationIsCurrent in
     * publish and cannot reinsert stale data.
     */
    public static void beginGeneration(Object owner) {
        int ownerId = System.identityHashCode(owner);
        synchronized (ENTRIES) {
            GENERATIONS.computeIfAbsent(ownerId, ignored -> new AtomicLong())
                    .incrementAndGet();
            ENTRIES.entrySet().removeIf(entry -> {
                if (entry.getKey().ownerId != ownerId) {
                    return false;
                }
                RETAINED_BYTES.addAndGet(-entry.getValue().compressedBytes);
                return true;
            });
        }
    }

    /**
     * Captures the owner's generation at the start of the read; an owner seen for the first time
     * gets a counter starting at 0.
     */
    public static void beginRead(Object owner, ResourceLocation resource) {
        int ownerId = System.identityHashCode(owner);
        long generation = GENERATIONS.computeIfAbsent(ownerId, ignored -> new AtomicLong())
                .get();
        CURRENT_READ.set(new ReadContext(ownerId, generation, resource));
    }

    public static void endRead() {
        CURRENT_READ.remove();
    }

    /**
     * Without a read context on this thread, the resource's own reader is returned and nothing is
     * cached.
     */
    public static BufferedReader openReader(Resource resource) throws IOException {
        ReadContext context = CURRENT_READ.get();
        if (context == null) {
            return resource.m_215508_();
        }
        CacheKey key = new CacheKey(
                context.ownerId,
                context.generation,
                context.resource);
        Entry cached;
        // Lookup is locked because an access-ordered get moves the entry to the most recently used
        // end.
        synchronized (ENTRIES) {
            cached = ENTRIES.get(key);
        }
        if (cached != null) {
            // If inflating fails, the entry is evicted and control falls through to reading the
            // resource afresh.
            try {
                return new BufferedReader(new InputStreamReader(
                        new ByteArrayInputStream(cached.materialize()),
                        StandardCharsets.UTF_8));
            } catch (IOException failure) {
                evict(key, cached);
            }
        }

        InputStream input = resource.m_215507_();
        byte[] bytes;
        try {
            // Reading one byte past the 8 MiB limit is how an oversized resource is detected
            // without reading all of it.
            bytes = input.readNBytes((int) MAX_IN_FLIGHT_BYTES + 1);
            // Too large to cache: hand back the buffered prefix followed by the rest of the stream.
            if (bytes.length > MAX_IN_FLIGHT_BYTES) {
                // The input stream is not closed here; it becomes part of the returned reader,
                // which then owns it.
                return new BufferedReader(new InputStreamReader(
                        new SequenceInputStream(new ByteArrayInputStream(bytes), input),
                        StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException failure) {
            // On failure the stream is closed before rethrowing, so it does not leak.
            input.close();
            throw failure;
        }
        input.close();

        // The caller gets the uncompressed bytes straight away; only later reads under the same
        // key can benefit from the cache.
        scheduleCompression(key, bytes);
        return new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(bytes),
                StandardCharsets.UTF_8));
    }

    private static void scheduleCompression(CacheKey key, byte[] bytes) {
        // Empty resources and anything above the retained-byte cap are not cached.
        if (bytes.length == 0 || bytes.length > MAX_RETAINED_BYTES) {
            return;
        }
        // Reserve first, then check: with 6 MiB already in flight, a 3 MiB submission brings the
        // total to 9 MiB, which is over 8, so it is rolled back and this resource goes uncached.
        if (IN_FLIGHT_BYTES.addAndGet(bytes.length) > MAX_IN_FLIGHT_BYTES) {
            IN_FLIGHT_BYTES.addAndGet(-bytes.length);
            return;
        }
        try {
            // The task runs Entry.compress on the CPU, does not reroute to the main thread and
            // carries a fresh sequence number.
            QuantifiedCompute.builder(
                            "taczaccelerated",
                            "compressed-gunpack-resource",
                            TASK_SEQUENCE.incrementAndGet())
                    .cpuFallback(() -> Entry.compress(bytes))
                    .dataSizeBytes(bytes.length)
                    .parallelUnits(1)
                    .complexity(QuantifiedCompute.Complexity.MODERATE)
                    .kind(QuantifiedCompute.WorkloadKind.GENERAL)
                    .cpuOnly()
                    .allowMainThreadRerouting(false)
                    .submit()
                    .whenComplete((entry, failure) -> {
                        // The reservation is released before any outcome check, so failed or
                        // discarded results do not keep in-flight bytes held.
                        IN_FLIGHT_BYTES.addAndGet(-bytes.length);
                        // Entries that did not shrink are thrown away, since keeping them would
                        // cost memory for no gain.
                        if (failure != null || entry == null ||
                                entry.compressedBytes >= entry.uncompressedBytes) {
                            return;
                        }
                        publish(key, entry);
                    });
        } catch (RuntimeException failure) {
            // If building or submitting the task throws, whenComplete never runs, so the
            // reservation is released here instead.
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

    /**
     * A replaced entry's size is subtracted before the new size is added, so RETAINED_BYTES stays
     * equal to the map's sum.
     */
    private static void publish(CacheKey key, Entry entry) {
        synchronized (ENTRIES) {
            if (!generationIsCurrent(key)) {
                return;
            }
            Entry old = ENTRIES.put(key, entry);
            if (old != null) {
                RETAINED_BYTES.addAndGet(-old.compressedBytes);
            }
            RETAINED_BYTES.addAndGet(entry.compressedBytes);
            // Evict least recently used entries until both limits hold.
            while (ENTRIES.size() > MAX_ENTRIES ||
                    RETAINED_BYTES.get() > MAX_RETAINED_BYTES) {
                // The first entry in iteration order is the least recently used one, because of
                // the access-ordered map.
                Map.Entry<CacheKey, Entry> eldest = ENTRIES.entrySet().iterator().next();
                ENTRIES.remove(eldest.getKey());
                RETAINED_BYTES.addAndGet(-eldest.getValue().compressedBytes);
            }
        }
    }

    private static void evict(CacheKey key, Entry expected) {
        synchronized (ENTRIES) {
            // Removes only if the same Entry object is still mapped, so an entry published for the
            // key in the meantime stays.
            if (ENTRIES.remove(key, expected)) {
                RETAINED_BYTES.addAndGet(-expected.compressedBytes);
            }
        }
    }

    private record ReadContext(int ownerId, long generation, ResourceLocation resource) {
    }

    /**
     * The generation is part of equality, so keys from earlier generations never match current
     * reads.
     */
    private record CacheKey(int ownerId, long generation, ResourceLocation resource) {
    }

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
            // Ceiling division: (70,000 + 32,767) / 32,768 = 3 pages.
            int count = (source.length + PAGE_BYTES - 1) / PAGE_BYTES;
            byte[][] pages = new byte[count][];
            int stored = 0;
            for (int page = 0; page < count; page++) {
                int offset = page * PAGE_BYTES;
                int length = Math.min(PAGE_BYTES, source.length - offset);
                ByteArrayOutputStream output = new ByteArrayOutputStream(length);
                // A fresh Deflater for each page makes every page an independent zlib stream;
                // end() in finally frees its native memory even when writing fails.
                Deflater compressor = new Deflater(Deflater.BEST_SPEED);
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(
                        output,
                        compressor,
                        PAGE_BYTES,
                        true)) {
                    deflater.write(source, offset, length);
                } catch (IOException exception) {
                    // The unchecked exception fails the compute task, and the completion handler
                    // then skips publishing.
                    throw new IllegalStateException(
                            "Failed to compress detached TACZ resource bytes",
                            exception);
                } finally {
                    compressor.end();
                }
                pages[page] = output.toByteArray();
                stored += pages[page].length;
            }
            // stored is the total compressed size; the completion handler compares it with
            // source.length.
            return new Entry(pages, source.length, stored);
        }

        /**
         * Inflates the pages in order into one array, reusing the thread's scratch buffer between
         * pages.
         */
        byte[] materialize() throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(uncompressedBytes);
            byte[] buffer = DECOMPRESSION_BUFFER.get();
            for (byte[] page : pages) {
                try (InflaterInputStream inflater = new InflaterInputStream(
                        new ByteArrayInputStream(page))) {
                    int read;
                    while ((read = inflater.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            byte[] bytes = output.toByteArray();
            // A length mismatch is reported as an IOException, which makes openReader evict the
            // entry and reread the resource.
            if (bytes.length != uncompressedBytes) {
                throw new IOException("Compressed TACZ resource size mismatch");
            }
            return bytes;
        }
    }
}
