package com.cydato.agent.stream.state;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link StateConflictResolver} adapter that drives replica-side acceptance decisions from a
 * {@link VectorClockState}.
 *
 * <h3>Decision matrix</h3>
 *
 * <pre>
 *   compare(remote, localKey)   shouldApply
 *   --------------------------  -----------
 *   AFTER                       true        (remote strictly newer)
 *   BEFORE                      false       (local strictly newer — preserve local)
 *   EQUAL                       false       (no-op replay — already applied)
 *   CONCURRENT                  per policy  (default: lexicographic origin wins)
 * </pre>
 *
 * <h3>Legacy fall-back</h3>
 *
 * <p>If a record arrives with no vector clock, the resolver delegates to the wrapped legacy
 * resolver ({@link LastWriterWinsResolver} by default), so records without clocks are still
 * resolved rather than silently dropped.
 *
 * <h3>Local write recording</h3>
 *
 * <p>The {@link #recordLocalWrite(String, long, Map)} call handles three responsibilities in one
 * place so the consumer does not have to orchestrate them in sequence:
 * <ol>
 *   <li>update {@code keyVc[key]} (so future comparisons see the new state);
 *   <li>merge the incoming clock into {@code localVc} (so the local node's clock catches up to
 *       the largest counter it has observed from any node, the least-upper-bound property
 *       required for the lattice);
 *   <li>delegate to the wrapped legacy resolver.
 * </ol>
 */
public final class VectorClockResolver implements StateConflictResolver {

    private static final Logger log = LoggerFactory.getLogger(VectorClockResolver.class);

    private final VectorClockState state;
    private final ConcurrentConflictPolicy concurrentPolicy;
    private final StateConflictResolver legacyFallback;

    private final AtomicLong appliedAfter = new AtomicLong(0);
    private final AtomicLong appliedConcurrentAccept = new AtomicLong(0);
    private final AtomicLong skippedBefore = new AtomicLong(0);
    private final AtomicLong skippedEqual = new AtomicLong(0);
    private final AtomicLong skippedConcurrentReject = new AtomicLong(0);

    /**
     * Construct with the default concurrent-conflict policy and the default LWW fallback.
     *
     * @param state the shared vector clock state — must not be {@code null}
     */
    public VectorClockResolver(VectorClockState state) {
        this(state, ConcurrentConflictPolicy.lexicographicOriginWins(),
             new LastWriterWinsResolver());
    }

    /**
     * Construct with an explicit policy and fallback.
     *
     * @param state            the shared vector clock state
     * @param concurrentPolicy policy for the {@link VectorClockMath.Ordering#CONCURRENT} case
     * @param legacyFallback   resolver used when a record carries no vector clock
     */
    public VectorClockResolver(VectorClockState state,
                               ConcurrentConflictPolicy concurrentPolicy,
                               StateConflictResolver legacyFallback) {
        this.state = Objects.requireNonNull(state, "state");
        this.concurrentPolicy = Objects.requireNonNull(concurrentPolicy, "concurrentPolicy");
        this.legacyFallback = Objects.requireNonNull(legacyFallback, "legacyFallback");
    }

    @Override
    public boolean shouldApply(StateReplicationRecord remote, Map<String, Long> remoteVc) {
        if (remote == null) return false;
        if (remote.type() == StateReplicationRecord.Type.CHECKPOINT) {
            // Checkpoint markers are always applied.
            return true;
        }
        if (remoteVc == null || remoteVc.isEmpty()) {
            // No clock stamped on the wire — fall back to the legacy resolver.
            return legacyFallback.shouldApply(remote);
        }
        Map<String, Long> localKeyVc = state.getKeyVc(remote.key());
        if (localKeyVc.isEmpty()) {
            // First observation of this key — accept.
            appliedAfter.incrementAndGet();
            return true;
        }
        VectorClockMath.Ordering ordering = VectorClockMath.compare(remoteVc, localKeyVc);
        switch (ordering) {
            case AFTER -> {
                appliedAfter.incrementAndGet();
                return true;
            }
            case BEFORE -> {
                skippedBefore.incrementAndGet();
                return false;
            }
            case EQUAL -> {
                skippedEqual.incrementAndGet();
                return false;
            }
            case CONCURRENT -> {
                boolean accept = concurrentPolicy.resolveConcurrent(remote, remoteVc, localKeyVc);
                if (accept) {
                    appliedConcurrentAccept.incrementAndGet();
                    log.info("Vector-clock concurrent conflict on agent {} key {} — accepting remote "
                        + "(policy={}, originNodeId={})",
                        remote.agentId(), remote.key(), concurrentPolicy.name(), remote.originNodeId());
                } else {
                    skippedConcurrentReject.incrementAndGet();
                    log.info("Vector-clock concurrent conflict on agent {} key {} — preserving local "
                        + "(policy={}, originNodeId={})",
                        remote.agentId(), remote.key(), concurrentPolicy.name(), remote.originNodeId());
                }
                return accept;
            }
            default -> throw new IllegalStateException("Unknown ordering: " + ordering);
        }
    }

    @Override
    public void recordLocalWrite(String key, long timestamp, Map<String, Long> vectorClock) {
        if (key == null) return;
        // Update keyVc[key] first so subsequent shouldApply calls see the new state.
        state.setKeyVc(key, vectorClock);
        // Merge the remote clock into localVc so our local clock dominates everything we've
        // observed — the least-upper-bound property we need for the lattice.
        if (vectorClock != null && !vectorClock.isEmpty()) {
            state.mergeRemote(vectorClock);
        }
        // Delegate to the legacy resolver so its per-key timestamp stays current.
        legacyFallback.recordLocalWrite(key, timestamp);
    }

    @Override
    public Map<String, Long> tickLocalForOutbound() {
        return state.tickLocal();
    }

    @Override
    public String name() {
        return "vector-clock";
    }

    /** Underlying state — exposed for diagnostics and tests. Not part of the resolver contract. */
    public VectorClockState state() {
        return state;
    }

    /** Configured concurrent-conflict policy. */
    public ConcurrentConflictPolicy concurrentPolicy() {
        return concurrentPolicy;
    }

    /** Cumulative count of records accepted via {@link VectorClockMath.Ordering#AFTER} or first observation of a key. */
    public long appliedAfterCount() { return appliedAfter.get(); }

    /** Cumulative count of concurrent records accepted by the policy. */
    public long appliedConcurrentAcceptCount() { return appliedConcurrentAccept.get(); }

    /** Cumulative count of records skipped because local already had a strictly newer state. */
    public long skippedBeforeCount() { return skippedBefore.get(); }

    /** Cumulative count of no-op replays (clock equality). */
    public long skippedEqualCount() { return skippedEqual.get(); }

    /** Cumulative count of concurrent records rejected by the policy. */
    public long skippedConcurrentRejectCount() { return skippedConcurrentReject.get(); }

    /** Cumulative count of all concurrent observations (accept + reject). */
    public long concurrentConflictCount() {
        return appliedConcurrentAccept.get() + skippedConcurrentReject.get();
    }
}
