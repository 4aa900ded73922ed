/*
 * Decides from timings whether frames should take the GPU or the CPU path. It first waits out a
 * warm-up measured in both wall time and frames. It then alternates blocks of CPU frames and GPU
 * frames, and gpu() reports which path the current block wants. Callers feed record each frame's
 * CPU time together with the path they actually used. After six CPU/GPU pairs the verdict is
 * fixed, and a minute later the test runs again. A gap in frame numbers restarts an unfinished
 * test, and rejectGpu ends it for good.
 */
package org.galderen.taczt.platform.v21.client.gpu;

import java.util.Arrays;

public final class AutoBackendPolicy {
    private static final int BLOCK_FRAMES = 24, SETTLE_FRAMES = 4, PAIRS = 6;
    private final long[] block = new long[128];
    private final double[] ratios = new double[PAIRS];
    private int warm, phase, frames, count, pairs, wins;
    private long readyAt, recheckAt, blockStart;
    private final long minimumBlockNanos;
    private double cpuMedian;
    private boolean complete, useGpu, rejected;
    private long lastSeenFrame = -1L;

    /**
     * Defaults are 120 warm frames, two seconds of warm-up and at least 100 ms per block.
     */
    public AutoBackendPolicy() { this(120, 2_000_000_000L, 100_000_000L); }

    AutoBackendPolicy(int warmFrames, long warmupNanos) { this(warmFrames, warmupNanos, 0L); }

    AutoBackendPolicy(int warmFrames, long warmupNanos, long minimumBlockNanos) {
        warm = warmFrames;
        readyAt = System.nanoTime() + warmupNanos;
        this.minimumBlockNanos = minimumBlockNanos;
    }

    /**
     * Until a verdict exists, even phases are CPU blocks and odd phases are GPU blocks; during
     * warm-up the answer stays CPU.
     */
    public boolean gpu() { return complete ? useGpu : warm == 0 && (phase & 1) != 0; }

    public boolean complete() { return complete; }

    void observeFrame(long frame) {
        if (lastSeenFrame >= 0L && frame - lastSeenFrame > 1L && !complete) restart(System.nanoTime());
        lastSeenFrame = frame;
    }

    boolean activeIn(long frame) { return lastSeenFrame >= 0L && lastSeenFrame >= frame - 1L; }

    /**
     * A restart uses a shorter 60-frame warm-up and no time delay.
     */
    private void restart(long now) { complete = false; wins = pairs = count = frames = phase = 0; warm = 60; readyAt = now; }

    public void rejectGpu() { rejected = true; complete = true; useGpu = false; }

    public void record(long cpuNanos, boolean gpu) { record(cpuNanos, gpu, System.nanoTime()); }

    void record(long cpuNanos, boolean gpu, long now) {
        if (rejected || cpuNanos <= 0L) return;
        if (complete) {
            if (now < recheckAt) return;
            restart(now);
        }
        if (now < readyAt) return;
        if (warm > 0) { warm--; return; }
        // Frames rendered on the other path are ignored, so each block holds only its own path's
        // timings.
        if (gpu != gpu()) return;
        if (frames == 0) blockStart = now;
        // The first four frames of each block are dropped. A 24-frame block therefore keeps 20
        // samples, and their median is the mean of sorted entries 9 and 10.
        if (++frames > SETTLE_FRAMES) block[count++ % block.length] = cpuNanos;
        if (frames < BLOCK_FRAMES || now - blockStart < minimumBlockNanos) return;
        int n = Math.min(count, block.length);
        Arrays.sort(block, 0, n);
        double median = n % 2 == 0 ? block[(n / 2) - 1] / 2.0 + block[n / 2] / 2.0 : block[n / 2];
        if (!gpu) cpuMedian = median;
        else {
            ratios[pairs++] = median / cpuMedian;
            if (median < cpuMedian * 0.97) wins++;
        }
        phase++;
        count = frames = 0;
        if (pairs < PAIRS) return;
        Arrays.sort(ratios);
        // This is the mean of the middle two of the six sorted ratios. For example, ratios 0.8,
        // 0.85, 0.9, 0.92, 0.95 and 1.1 give 0.91, and with five wins the GPU is chosen.
        double best = (ratios[2] + ratios[3]) / 2.0;
        useGpu = wins >= 5 && best < 0.97;
        complete = true;
        recheckAt = now + 60_000_000_000L;
    }
}
