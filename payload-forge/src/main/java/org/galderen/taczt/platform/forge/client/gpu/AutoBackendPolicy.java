/*
 * Picks the CPU or GPU render path by timing frames. After a warm-up, gpu() alternates blocks of
 * frames, with CPU on even phases and GPU on odd phases. record keeps only timings from the path
 * that gpu() asked for, takes each block's median and compares every GPU median with the CPU
 * median before it. Six such pairs fix the choice for one minute, after which measurement starts
 * again.
 */
package org.galderen.taczt.platform.forge.client.gpu;

import java.util.Arrays;

public final class AutoBackendPolicy {
    /**
     * A block has at least 24 frames and the first 4 are dropped, so a minimum block gives 20
     * samples.
     */
    private static final int BLOCK_FRAMES = 24;
    private static final int SETTLE_FRAMES = 4;
    private static final int PAIRS = 6;

    private final long[] block = new long[128];
    private final double[] ratios = new double[PAIRS];
    private int warm;
    private int phase;
    private int frames;
    private int count;
    private int pairs;
    private int wins;
    private long readyAt;
    private long recheckAt;
    private long blockStart;
    private final long minimumBlockNanos;
    private double cpuMedian;
    private boolean complete;
    private boolean useGpu;
    private boolean rejected;
    private long lastSeenFrame = -1;

    public AutoBackendPolicy() {
        // Defaults are 120 warm frames, 2 seconds before any frame counts, and blocks of at least
        // 100 ms.
        this(120, 2_000_000_000L, 100_000_000L);
    }

    AutoBackendPolicy(int warmFrames, long warmNanos) {
        this(warmFrames, warmNanos, 0L);
    }

    AutoBackendPolicy(int warmFrames, long warmNanos, long minimumBlockNanos) {
        this.warm = warmFrames;
        this.readyAt = System.nanoTime() + warmNanos;
        this.minimumBlockNanos = minimumBlockNanos;
    }

    public boolean gpu() {
        return complete ? useGpu : warm == 0 && (phase & 1) != 0;
    }

    public boolean complete() {
        return complete;
    }

    void observeFrame(long frame) {
        // A gap in frame numbers throws away an unfinished measurement, but a finished choice is
        // kept.
        if (lastSeenFrame >= 0 && frame - lastSeenFrame > 1 && !complete) {
            restart(System.nanoTime());
        }
        lastSeenFrame = frame;
    }

    boolean activeIn(long frame) {
        return lastSeenFrame >= 0 && lastSeenFrame >= frame - 1;
    }

    private void restart(long now) {
        complete = false;
        wins = 0;
        pairs = 0;
        count = 0;
        frames = 0;
        phase = 0;
        // A restart skips 60 frames but adds no extra time, because readyAt becomes now, and
        // useGpu keeps its old value.
        warm = 60;
        readyAt = now;
    }

    public void rejectGpu() {
        rejected = true;
        complete = true;
        useGpu = false;
    }

    public void record(long elapsed, boolean renderedGpu) {
        record(elapsed, renderedGpu, System.nanoTime());
    }

    void record(long elapsed, boolean renderedGpu, long now) {
        if (rejected || elapsed <= 0L) {
            return;
        }
        if (complete) {
            if (now < recheckAt) {
                return;
            }
            restart(now);
        }
        if (now < readyAt) {
            return;
        }
        if (warm > 0) {
            warm--;
            return;
        }

        // Frames rendered by the other path are not counted toward this block.
        if (renderedGpu != gpu()) {
            return;
        }
        if (frames == 0) {
            blockStart = now;
        }
        if (++frames > SETTLE_FRAMES) {
            block[count++ % block.length] = elapsed;
        }
        if (frames < BLOCK_FRAMES || now - blockStart < minimumBlockNanos) {
            return;
        }

        int samples = Math.min(count, block.length);
        Arrays.sort(block, 0, samples);
        // With 20 samples this averages block[9] and block[10] after sorting.
        double median = samples % 2 != 0 ? block[samples / 2] : block[samples / 2 - 1] / 2.0d + block[samples / 2] / 2.0d;
        if (!renderedGpu) {
            cpuMedian = median;
        } else {
            ratios[pairs++] = median / cpuMedian;
            // A win needs the GPU to be more than 3% faster: CPU 10.0 ms against GPU 9.6 ms wins,
            // but 9.8 ms does not.
            if (median < cpuMedian * 0.97d) {
                wins++;
            }
        }
        phase++;
        count = 0;
        frames = 0;
        if (pairs == PAIRS) {
            Arrays.sort(ratios);
            // This is the middle of the six sorted ratios, and GPU is chosen only with five or
            // more wins and that ratio under 0.97.
            double ratio = (ratios[PAIRS / 2 - 1] + ratios[PAIRS / 2]) / 2.0d;
            useGpu = wins >= PAIRS - 1 && ratio < 0.97d;
            complete = true;
            recheckAt = now + 60_000_000_000L;
        }
    }
}
