/*
 * Caches the raw bytes of resources as deflate-compressed 32 KiB pages, keyed by the owner's
 * identity hash, that owner's generation and the resource location. A caller brackets a read with
 * beginRead and endRead on one thread. Inside that bracket openReader serves a cached entry when
 * it can; otherwise it reads the resource in full, returns a reader over those bytes and submits a
 * background compression. The result of that compression is published only if the owner's
 * generation is unchanged. beginGeneration bumps the generation and drops the owner's entries, and
 * two byte counters bound retained and in-flight memory.
 */
package org.galderen.taczt.core.cache;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
    private static final int PAGE_BYTES = 32 * 1024;
    /**
     * Caps the summed compressed size of retained entries and is also the largest source accepted
     * for compression.
     */
    private static final long MAX_RETAINED_BYTES = 32L * 1024L * 1024L;
    /**
     * Caps uncompressed bytes of compressions submitted but not yet finished; work over the cap is
     * skipped, not queued.
     */
    private static final long MAX_IN_FLIGHT_BYTES = 8L * 1024L * 1024L;
    private static final int MAX_ENTRIES = 2048;

    private static final AtomicLong RETAINED_BYTES = new AtomicLong();
    private static final AtomicLong IN_FLIGHT_BYTES = new AtomicLong();
    private static final AtomicLong TASK_SEQUENCE = new AtomicLong();
    /**
     * Owners are told apart only by identity hash, so owners with equal hashes share one counter.
     */
    private static final ConcurrentHashMap<Integer, AtomicLong> GENERATIONS = new ConcurrentHashMap<>();
    private static final ThreadLocal<ReadContext> CURRENT_READ = new ThreadLocal<>();
    private static final ThreadLocal<byte[]> DECOMPRESSION_BUFFER = ThreadLocal.withInitial(() ->
        new byte[PAGE_BYTES]
    );
    /**
     * Access order makes get move an entry to the tail, so iteration starts at the least recently
     * used entry; the map is not thread-safe, hence every use locks it.
     */
    private static final Map<CacheKey, Entry> ENTRIES = new LinkedHashMap<>(128, 0.75f, true);

    private CompressedResourceCache() {
    }

    /**
     * The counter is bumped before the purge, so compressions still running for the old generation
     * are rejected when they finish.
     */
    public static void beginGeneration(Object owner) {
        int resourceManagerId = System.identityHashCode(owner);
        GENERATIONS.computeIfAbsent(resourceManagerId, ignoredKey -> new AtomicLong())
            .incrementAndGet();
        synchronized (ENTRIES) {
            ENTRIES.entrySet().removeIf(entry -> {
                if (entry.getKey().ownerId != resourceManagerId) {
                    return false;
                }
                // Each removed entry's compressed size is subtracted to keep RETAINED_BYTES in
                // step with the map.
                RETAINED_BYTES.addAndGet(-entry.getValue().compressedBytes);
                return true;
            });
        }
    }

    public static void beginRead(Object owner, ResourceLocation resource) {
        int resourceManagerId = System.identityHashCode(owner);
        // An owner that never began a generation starts at 0.
        long generation = GENERATIONS.computeIfAbsent(
            resourceManagerId,
            ignoredKey -> new AtomicLong()
        ).get();
        CURRENT_READ.set(new ReadContext(resourceManagerId, generation, resource));
    }

    public static void endRead() {
        CURRENT_READ.remove();
    }

    public static BufferedReader openReader(Resource resource) throws IOException {
        ReadContext context = CURRENT_READ.get();
        if (context == null) {
            // Outside a beginRead bracket nothing is cached.
            return resource.m_215508_();
        }
        CacheKey key = new CacheKey(
            context.ownerId,
            context.generation,
            context.resource
        );

        Entry cached;
        // get reorders an access-ordered map, so even lookups need the lock.
        synchronized (ENTRIES) {
            cached = ENTRIES.get(key);
        }
        if (cached != null) {
            try {
                return new BufferedReader(new InputStreamReader(
                    new java.io.ByteArrayInputStream(cached.materialize()),
                    StandardCharsets.UTF_8
                ));
            } catch (IOException ignored) {
                // Only this exact entry is evicted, and the code then rereads the resource; only
                // IOException is handled here.
                evict(key, cached);
            }
        }

        byte[] source;
        try (InputStream input = resource.m_215507_()) {
            source = input.readAllBytes();
        }
        // The caller gets its reader straight away without waiting for compression.
        scheduleCompression(key, source);
        return new BufferedReader(new InputStreamReader(
            new java.io.ByteArrayInputStream(source),
            StandardCharsets.UTF_8
        ));
    }

    private static void scheduleCompression(CacheKey key, byte[] source) {
        // Empty sources and those above the retained cap are never compressed.
        if (source.length == 0 || source.length > MAX_RETAINED_BYTES) {
            return;
        }
        // The bytes are reserved first and handed back on overflow; with 7 MiB in flight, a 2 MiB
        // source makes 9 MiB, over 8 MiB, so it is released and this read stays uncached.
        if (IN_FLIGHT_BYTES.addAndGet(source.length) > MAX_IN_FLIGHT_BYTES) {
            IN_FLIGHT_BYTES.addAndGet(-source.length);
            return;
        }

        QuantifiedCompute.builder(
            "taczaccelerated",
            "compressed-gunpack-resource",
            TASK_SEQUENCE.incrementAndGet()
        )
            .cpuFallback(() -> Entry.compress(source))
            .dataSizeBytes(source.length)
            .parallelUnits(1)
            .complexity(QuantifiedCompute.Complexity.MODERATE)
            .kind(QuantifiedCompute.WorkloadKind.GENERAL)
            .cpuOnly()
            .allowMainThreadRerouting(false)
            .submit()
            .whenComplete((entry, failure) -> {
                // The reservation is released whether compression succeeded or failed.
                IN_FLIGHT_BYTES.addAndGet(-source.length);
                if (failure == null && entry != null && generationIsCurrent(key)) {
                    publish(key, entry);
                }
            });
    }

    private static boolean generationIsCurrent(CacheKey key) {
        AtomicLong generation = GENERATIONS.get(key.ownerId);
        return generation != null && generation.get() == key.generation;
    }

    private static void publish(CacheKey key, Entry entry) {
        synchronized (ENTRIES) {
            // Checked again under the lock. If this runs before beginGeneration bumps the counter,
            // that method's purge removes the entry afterwards; if it runs after, the entry is
            // rejected here, so a stale entry never outlives a new generation.
            if (!generationIsCurrent(key)) {
                return;
            }
            // Replacing an entry for the same key first takes the old size off the counter.
            Entry old = ENTRIES.put(key, entry);
            if (old != null) {
                RETAINED_BYTES.addAndGet(-old.compressedBytes);
            }
            RETAINED_BYTES.addAndGet(entry.compressedBytes);
            // Evicts from the least recently used end until both the 2048-entry and 32 MiB limits
            // hold.
            while (ENTRIES.size() > MAX_ENTRIES
                || RETAINED_BYTES.get() > MAX_RETAINED_BYTES) {
                Map.Entry<CacheKey, Entry> eldest = ENTRIES.entrySet().iterator().next();
                ENTRIES.remove(eldest.getKey());
                RETAINED_BYTES.addAndGet(-eldest.getValue().compressedBytes);
            }
        }
    }

    private static void evict(CacheKey key, Entry expected) {
        synchronized (ENTRIES) {
            // Two-argument remove leaves in place a newer entry published meanwhile.
            if (ENTRIES.remove(key, expected)) {
                RETAINED_BYTES.addAndGet(-expected.compressedBytes);
            }
        }
    }

    /**
     * Each page is deflated on its own, so materialize inflates each page separately and joins the
     * results.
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
            // Ceiling division: 70,000 bytes gives (70000 + 32767) / 32768 = 3 pages of 32768,
            // 32768 and 4464 bytes.
            int pageCount = (source.length + PAGE_BYTES - 1) / PAGE_BYTES;
            byte[][] pages = new byte[pageCount][];
            int stored = 0;
            for (int page = 0; page < pageCount; page++) {
                int offset = page * PAGE_BYTES;
                int length = Math.min(PAGE_BYTES, source.length - offset);
                ByteArrayOutputStream output = new ByteArrayOutputStream(length);
                // A fresh Deflater per page is ended in finally to free its native memory, since a
                // stream given its own deflater does not end it on close.
                Deflater compressor = new Deflater(Deflater.BEST_SPEED);
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(
                    output,
                    compressor,
                    PAGE_BYTES,
                    true
                )) {
                    deflater.write(source, offset, length);
                } catch (IOException exception) {
                    throw new IllegalStateException(
                        "Failed to compress detached TACZ resource bytes",
                        exception
                    );
                } finally {
                    compressor.end();
                }
                // Read after the try has closed the stream, which finishes the deflate data for
                // this page.
                pages[page] = output.toByteArray();
                stored += pages[page].length;
            }
            // compressedBytes is what the retained-byte counter tracks.
            return new Entry(pages, source.length, stored);
        }

        byte[] materialize() throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(uncompressedBytes);
            // One buffer per thread is reused across calls and serves only as copy space.
            byte[] buffer = DECOMPRESSION_BUFFER.get();
            for (byte[] page : pages) {
                try (InflaterInputStream inflater = new InflaterInputStream(
                    new java.io.ByteArrayInputStream(page)
                )) {
                    int read;
                    while ((read = inflater.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            byte[] result = output.toByteArray();
            // A size mismatch raises IOException, which makes openReader evict the entry and
            // reread the resource.
            if (result.length != uncompressedBytes) {
                throw new IOException("Compressed TACZ resource size mismatch");
            }
            return result;
        }
    }

    private record ReadContext(
        int ownerId,
        long generation,
        ResourceLocation resource
    ) {
    }

    /**
     * Record equality covers all three parts, so keys from a new generation never match old
     * entries.
     */
    private record CacheKey(
        int ownerId,
        long generation,
        ResourceLocation resource
    ) {
    }
}
