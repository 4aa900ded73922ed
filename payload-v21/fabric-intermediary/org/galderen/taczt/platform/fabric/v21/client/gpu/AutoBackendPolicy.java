/*
 * Chooses whether Auto mode renders on the GPU by alternating timed blocks of CPU and GPU frames
 * and comparing their median frame times. record takes each frame's elapsed time and acts only
 * after the warm-up frames and the start delay have passed. Even phases time the CPU path and odd
 * phases the GPU path, and gpu() reports which one to render. The verdict is fixed after six
 * CPU/GPU pairs and rechecked a minute later. observeFrame restarts an unfinished run when frames
 * were skipped.
 */
package org.galderen.taczt.platform.fabric.v21.client.gpu;

import java.util.Arrays;

/** Fixed-sample stable-median benchmark for Auto mode. */
public final class AutoBackendPolicy {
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

    public AutoBackendPolicy() { this(120, 2_000_000_000L, 100_000_000L); }
    AutoBackendPolicy(int warmFrames, long warmNanos) { this(warmFrames, warmNanos, 0L); }
    AutoBackendPolicy(int warmFrames, long warmNanos, long minimumBlockNanos) {
        warm = warmFrames; this.readyAt = System.nanoTime() + warmNanos; this.minimumBlockNanos = minimumBlockNanos;
    }

    /**
     * Before the verdict, odd phases select the GPU, so each GPU block directly follows the CPU
     * block it is compared against.
     */
    public boolean gpu() { return complete ? useGpu : warm == 0 && (phase & 1) != 0; }
    public boolean complete() { return complete; }

    /** Restarts an unfinished measurement when one or more frames were skipped. */
    void observeFrame(long frame) {
        if (lastSeenFrame >= 0 && frame - lastSeenFrame > 1 && !complete) restart(System.nanoTime());
        lastSeenFrame = frame;
    }

    /**
     * True only if a frame was observed in the given frame or in the one before it.
     */
    boolean activeIn(long frame) { return lastSeenFrame >= 0 && lastSeenFrame >= frame - 1; }

    private void restart(long now) {
        complete = false;
        wins = pairs = count = frames = phase = 0;
        // A restart uses a shorter warm-up of 60 frames and no start delay.
        warm = 60;
        readyAt = now;
    }
    public void rejectGpu() { rejected = true; complete = true; useGpu = false; }

    public void record(long elapsed, boolean renderedGpu) { record(elapsed, renderedGpu, System.nanoTime()); }

    void record(long elapsed, boolean renderedGpu, long now) {
        if (rejected || elapsed <= 0) {
            return;
        }
        if (complete) {
            if (now < recheckAt) return;
            restart(now);
        }
        if (now < readyAt) {
            return;
        }
        if (warm > 0) {
            --warm;
            return;
        }
        if (renderedGpu != gpu()) {
            return;
        }
        if (frames++ == 0) {
            blockStart = now;
        }
        // The first four frames of each block only settle and are not sampled, and the ring keeps
        // at most the latest 128 samples.
        if (frames > SETTLE_FRAMES) block[count++ % block.length] = elapsed;
        if (frames < BLOCK_FRAMES || now - blockStart < minimumBlockNanos) return;
        int samples = Math.min(count, block.length);
        java.util.Arrays.sort(block, 0, samples);
        // An even count averages the two middle values, halving each first, so samples 10, 20, 30
        // and 40 give 25.
        double median = samples % 2 != 0 ? block[samples / 2] : block[samples / 2 - 1] / 2.0 + block[samples / 2] / 2.0;
        if (!renderedGpu) {
            cpuMedian = median;
        } else {
            ratios[pairs++] = median / cpuMedian;
            if (median < cpuMedian * 0.97) wins++;
        }
        phase++;
        count = frames = 0;
        if (pairs == PAIRS) {
            Arrays.sort(ratios);
            // The GPU is chosen only if at least five of the six GPU blocks beat their CPU median
            // by 3% and the middle two sorted ratios average below 0.97.
            double ratio = (ratios[PAIRS / 2 - 1] + ratios[PAIRS / 2]) / 2.0;
            // The paired-ratio median resists outliers.
            useGpu = wins >= 5 && ratio < 0.97;
            complete = true;
            recheckAt = now + 60_000_000_000L;
        }
    }
}
