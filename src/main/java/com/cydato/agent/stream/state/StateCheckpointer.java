package com.cydato.agent.stream.state;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic state checkpointer.
 *
 * <p><b>What it does.</b> Calls
 * {@link StateBackend#markCheckpoint(long)} on a fixed-period
 * schedule so the operator's state survives a restart up to
 * the last committed snapshot.</p>
 *
 * <p><b>Schedule resolution</b> (highest precedence first):</p>
 * <ol>
 *   <li>The explicit {@code interval} ctor argument (must be
 *       positive).</li>
 *   <li>{@code streaming.state.snapshot.interval.seconds}
 *       system property, if a positive integer.</li>
 *   <li>{@link #DEFAULT_INTERVAL} (30 seconds).</li>
 * </ol>
 *
 * <p><b>Snapshot lag.</b> {@link #snapshotLagMillis()}
 * returns how long ago the last successful markCheckpoint
 * returned.</p>
 *
 * <p><b>Failure semantics.</b> A failed markCheckpoint logs
 * at WARN and bumps {@link #checkpointFailures()}; the
 * scheduler keeps ticking.</p>
 */
public final class StateCheckpointer implements AutoCloseable {

    private static final Logger log =
            LoggerFactory.getLogger(StateCheckpointer.class);

    public static final String SNAPSHOT_INTERVAL_PROPERTY =
            "streaming.state.snapshot.interval.seconds";
    public static final Duration DEFAULT_INTERVAL =
            Duration.ofSeconds(30);

    private final String agentId;
    private final StateBackend backend;
    private final Duration interval;
    private final ScheduledExecutorService scheduler;
    private final AtomicLong nextSnapshotId;
    private final AtomicLong lastSuccessMillis = new AtomicLong(0);
    private final AtomicLong checkpointCount = new AtomicLong(0);
    private final AtomicLong checkpointFailures = new AtomicLong(0);
    private volatile ScheduledFuture<?> scheduledTask;
    private volatile boolean running = false;

    public StateCheckpointer(String agentId, StateBackend backend) {
        this(agentId, backend, resolveInterval(null));
    }

    public StateCheckpointer(String agentId,
                              StateBackend backend,
                              Duration interval) {
        this.agentId = Objects.requireNonNull(agentId);
        this.backend = Objects.requireNonNull(backend);
        this.interval = resolveInterval(interval);
        // Resume after the last committed snapshot id the
        // backend reports; subsequent ids are monotonically
        // increasing.
        long startId = Math.max(0, backend.lastCheckpointId()) + 1;
        this.nextSnapshotId = new AtomicLong(startId);
        // With a single scheduler thread, scheduled checkpoints never overlap one another.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = Thread.ofVirtual().unstarted(r);
            t.setName("state-checkpointer-" + agentId);
            return t;
        });
    }

    /**
     * An explicit non-positive interval throws. A property of "0", "-5" or "abc" silently yields
     * the 30 s default.
     */
    private static Duration resolveInterval(Duration explicit) {
        if (explicit != null) {
            if (explicit.isZero() || explicit.isNegative()) {
                throw new IllegalArgumentException(
                        "snapshot interval must be positive: " + explicit);
            }
            return explicit;
        }
        String prop = System.getProperty(SNAPSHOT_INTERVAL_PROPERTY);
        if (prop != null && !prop.isBlank()) {
            try {
                long seconds = Long.parseLong(prop.trim());
                if (seconds > 0) return Duration.ofSeconds(seconds);
            } catch (NumberFormatException ignored) {
                // Fall through to default.
            }
        }
        return DEFAULT_INTERVAL;
    }

    /** Start the periodic schedule. Idempotent. */
    public synchronized void start() {
        if (running) return;
        long millis = interval.toMillis();
        // The first checkpoint runs one full interval after start, not at once. A slow run delays
        // later runs rather than overlapping them.
        scheduledTask = scheduler.scheduleAtFixedRate(
                this::checkpointOnce,
                millis, millis, TimeUnit.MILLISECONDS);
        running = true;
        log.info("StateCheckpointer started for agent {} (interval {} ms)",
                agentId, millis);
    }

    /** Fire one checkpoint synchronously. Returns the
     *  snapshot id, or {@code -1} on failure. */
    public long checkpointOnce() {
        // The id is used up even if the checkpoint fails, so ids can skip: if 3 fails, the next is
        // 4.
        long id = nextSnapshotId.getAndIncrement();
        try {
            backend.markCheckpoint(id);
            lastSuccessMillis.set(System.currentTimeMillis());
            checkpointCount.incrementAndGet();
            return id;
        } catch (Exception e) {
            checkpointFailures.incrementAndGet();
            log.warn("Checkpoint {} failed for agent {}: {}",
                    id, agentId, e.toString());
            return -1L;
        }
    }

    public long checkpointCount()    { return checkpointCount.get(); }
    public long checkpointFailures() { return checkpointFailures.get(); }
    public long lastSuccessMillis()  { return lastSuccessMillis.get(); }
    public Duration interval()       { return interval; }

    /** Milliseconds since the last successful markCheckpoint.
     *  Returns {@code -1} when no checkpoint has ever
     *  succeeded. */
    public long snapshotLagMillis() {
        long last = lastSuccessMillis.get();
        // 0 marks "never succeeded", so it cannot collide with a real timestamp.
        if (last == 0L) return -1L;
        return System.currentTimeMillis() - last;
    }

    @Override
    public synchronized void close() {
        // A checkpointer that never started shuts down without a final checkpoint.
        if (!running && scheduledTask == null) {
            scheduler.shutdownNow();
            return;
        }
        running = false;
        // cancel(false) lets a checkpoint already running finish rather than interrupting it.
        if (scheduledTask != null) scheduledTask.cancel(false);
        try {
            // The single scheduler thread runs this no-op only after a checkpoint already running
            // there has returned, so the final checkpoint below does not overlap it.
            if (!scheduler.isShutdown()) scheduler.submit(() -> { }).get();
            // Final checkpoint on graceful shutdown so the
            // restart resumes from the most recent state.
            checkpointOnce();
        } catch (Exception e) {
            log.warn("Final checkpoint on close failed: {}", e.toString());
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        try {
            // Wait up to 5 s for the scheduler to stop, then force it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restore the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
