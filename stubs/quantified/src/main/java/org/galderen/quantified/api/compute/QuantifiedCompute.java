/*
 * Stand-in for the maker's QuantifiedCompute library, written from its callers
 * (CompressedResourceCache, PassThroughBlockCache). It keeps only what they use: a task builder whose
 * submit() runs the CPU fallback for real on a background executor and completes the returned future
 * with its result or failure. The hints (size, units, complexity, kind) are recorded and not used.
 */
package org.galderen.quantified.api.compute;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class QuantifiedCompute {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "quantified-compute");
        thread.setDaemon(true);
        return thread;
    });

    private QuantifiedCompute() {
    }

    public static Builder<Object> builder(String owner, String taskName, long sequence) {
        return new Builder<>(owner, taskName, sequence, null);
    }

    public enum Complexity { SIMPLE, MODERATE }

    public enum WorkloadKind { GENERAL }

    public static final class Builder<T> {
        private final String owner;
        private final String taskName;
        private final long sequence;
        private final Supplier<T> cpuFallback;
        private long dataSizeBytes;
        private int parallelUnits = 1;
        private Complexity complexity = Complexity.SIMPLE;
        private WorkloadKind kind = WorkloadKind.GENERAL;
        private boolean cpuOnly;
        private boolean mainThreadRerouting = true;

        private Builder(String owner, String taskName, long sequence, Supplier<T> cpuFallback) {
            this.owner = owner;
            this.taskName = taskName;
            this.sequence = sequence;
            this.cpuFallback = cpuFallback;
        }

        public <R> Builder<R> cpuFallback(Supplier<R> task) {
            Builder<R> next = new Builder<>(owner, taskName, sequence, Objects.requireNonNull(task, "task"));
            next.dataSizeBytes = dataSizeBytes;
            next.parallelUnits = parallelUnits;
            next.complexity = complexity;
            next.kind = kind;
            next.cpuOnly = cpuOnly;
            next.mainThreadRerouting = mainThreadRerouting;
            return next;
        }

        public Builder<T> dataSizeBytes(long bytes) {
            this.dataSizeBytes = bytes;
            return this;
        }

        public Builder<T> parallelUnits(int units) {
            this.parallelUnits = units;
            return this;
        }

        public Builder<T> complexity(Complexity complexity) {
            this.complexity = complexity;
            return this;
        }

        public Builder<T> kind(WorkloadKind kind) {
            this.kind = kind;
            return this;
        }

        public Builder<T> cpuOnly() {
            this.cpuOnly = true;
            return this;
        }

        public Builder<T> allowMainThreadRerouting(boolean allow) {
            this.mainThreadRerouting = allow;
            return this;
        }

        /** Runs the CPU task on the background executor; the future completes with its result or failure. */
        public CompletableFuture<T> submit() {
            if (cpuFallback == null) {
                throw new IllegalStateException(owner + "/" + taskName + "#" + sequence + " has no CPU task");
            }
            return CompletableFuture.supplyAsync(cpuFallback, EXECUTOR);
        }
    }
}
