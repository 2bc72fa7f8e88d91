package com.cydato.agent.stream.iterative;

import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.StreamReasoningEngine;
import com.cydato.common.event.StreamEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded iterative refinement loop that holds a reference to an existing
 * {@link StreamReasoningEngine}.
 *
 * <p><b>Terminating conditions:</b></p>
 *
 * <ol>
 *   <li><b>Max iterations cap.</b> The loop never runs more than
 *       {@code config.maxIterations()} times.</li>
 *   <li><b>Convergence predicate.</b> After every iteration the engine asks
 *       the operator's {@link IterativeOperator#isConverged(StreamEvent, StreamEvent)}
 *       whether the output is good enough; if so, the loop exits cleanly.</li>
 *   <li><b>External signal.</b> Between iterations the engine checks pending
 *       stop signals; if any names the current input event id, the loop aborts
 *       and the most recent output is emitted.</li>
 *   <li><b>Operator abort.</b> The operator throws or returns {@code null}.</li>
 * </ol>
 *
 * <p><b>State.</b> Per-iteration values are checkpointed through the
 * {@link IterativeStateStore} keyed by {@code (operatorId, eventId, iteration)},
 * together with per-event metadata (iteration, convergence delta, timestamp).</p>
 *
 * <p><b>Thread safety.</b> Concurrent {@link #process(StreamEvent)} calls for
 * <i>different</i> event ids run in parallel; calls for the <i>same</i> event id
 * serialise via a per-event lock.</p>
 */
public final class IterativeReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(IterativeReasoningEngine.class);

    private final StreamReasoningEngine delegate;
    private final IterativeOperator operator;
    private final IterationConfig config;
    private final IterativeStateStore stateStore;
    private final String operatorId;

    /** Pending external stop signals (event ids). */
    private final ConcurrentLinkedQueue<String> externalSignals = new ConcurrentLinkedQueue<>();

    /** Cumulative iteration count across all loops. */
    private final AtomicLong totalIterationsObserved = new AtomicLong();
    private final AtomicLong totalLoopsExecuted = new AtomicLong();

    /** Per-event locks with their number of callers, removed when the last caller completes. */
    private final ConcurrentHashMap<String, AtomicInteger> perEventLocks
            = new ConcurrentHashMap<>();

    /**
     * Constructs an iterative engine.
     *
     * @param delegate    the underlying engine (held and exposed via
     *                    {@link #delegate()})
     * @param operator    the iterative operator (apply + isConverged)
     * @param config      bounded loop config (max iter, threshold, signal topic)
     * @param stateStore  per-iteration state checkpoint store
     * @param operatorId  stable agent identifier (used in logs)
     */
    public IterativeReasoningEngine(StreamReasoningEngine delegate,
                                    IterativeOperator operator,
                                    IterationConfig config,
                                    IterativeStateStore stateStore,
                                    String operatorId) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.operator = Objects.requireNonNull(operator, "operator");
        this.config = Objects.requireNonNull(config, "config");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.operatorId = Objects.requireNonNull(operatorId, "operatorId");
        if (operatorId.isBlank()) {
            throw new IllegalArgumentException("operatorId must be non-blank");
        }
    }

    public IterationConfig config() { return config; }
    public String operatorId() { return operatorId; }
    public StreamReasoningEngine delegate() { return delegate; }
    public IterativeStateStore stateStore() { return stateStore; }
    public long totalIterationsObserved() { return totalIterationsObserved.get(); }
    public long totalLoopsExecuted() { return totalLoopsExecuted.get(); }

    /** Enqueue an operator override signal for {@code eventId}. */
    public void signalExternalStop(String eventId) {
        Objects.requireNonNull(eventId, "eventId");
        // When disabled, signals are dropped at once so the queue cannot grow. The drain step also
        // clears it.
        if (!config.hasExternalSignal()) {
            // No external-signal topic configured: the signal is ignored.
            return;
        }
        // A signal stays queued until some loop for that id drains it. A signal sent before the
        // loop starts therefore still stops that loop after its first non-converged iteration.
        externalSignals.offer(eventId);
    }

    /**
     * Drives the iterative loop for one input event.
     *
     * @param input the seed event
     * @return the loop result (never {@code null})
     */
    public Result process(StreamEvent input) {
        Objects.requireNonNull(input, "input");
        String eventId = input.getId();
        // The synthesized id is never reused, so stop signals cannot name such a loop and its
        // state rows are not shared with other calls.
        if (eventId == null || eventId.isEmpty()) {
            // Synthesize an id so the state store can still organise iterations.
            eventId = "iter-" + System.nanoTime();
        }
        // compute hands concurrent callers for the same id the same monitor, which serialises
        // their loops, and counts them so the entry outlives every caller still waiting on it.
        final AtomicInteger lock = perEventLocks.compute(eventId, (k, v) -> {
            AtomicInteger l = v == null ? new AtomicInteger() : v;
            l.incrementAndGet();
            return l;
        });
        Result result;
        try {
            synchronized (lock) {
                result = runLoop(input, eventId);
            }
        } finally {
            // Drop the entry when the last caller's loop completes to bound the map size.
            perEventLocks.computeIfPresent(eventId, (k, v) -> v.decrementAndGet() == 0 ? null : v);
        }
        return result;
    }

    private Result runLoop(StreamEvent input, String eventId) {
        long startNs = System.nanoTime();
        // Called once per process call, before any apply, even if the first apply then aborts.
        operator.beginIteration(input);
        StreamEvent prev = null;
        StreamEvent current = input;
        // Stays MAX_ITERATIONS only when the loop runs out without any break.
        Termination termination = Termination.MAX_ITERATIONS;
        // Stays NaN if the loop ends before an iteration gets past its convergence test, for
        // example when apply throws on iteration 1 or isConverged throws.
        double finalDelta = Double.NaN;
        int iter = 0;

        for (iter = 1; iter <= config.maxIterations(); iter++) {
            final StreamEvent next;
            try {
                next = operator.apply(current);
            } catch (RuntimeException e) {
                log.error("Iterative operator '{}' threw on iteration {} for event {}: {}",
                        operatorId, iter, eventId, e.toString());
                termination = Termination.OPERATOR_ABORT;
                break;
            }
            if (next == null) {
                termination = Termination.OPERATOR_ABORT;
                break;
            }
            // The checkpoint is written before isConverged, so the new value is persisted even if
            // the convergence test throws. Unlike checkpoint, the putMeta below is not wrapped in
            // a try, so a state store failure there propagates out of process.
            checkpoint(eventId, iter, next);
            // Progress marker written every iteration; the final row with
            // the convergence delta and finish time is written after the loop.
            stateStore.putMeta(eventId, new IterativeStateStore.IterationMeta(
                    eventId, iter, false, config.maxIterations(),
                    Double.NaN, /*finishedAtMs=*/ 0L));

            boolean done;
            try {
                // The arguments are the previous and the new value. On iteration 1 the previous
                // value is the input event itself.
                done = operator.isConverged(current, next);
            } catch (RuntimeException e) {
                log.error("Iterative operator '{}' isConverged threw on iteration {} for event {}: {}",
                        operatorId, iter, eventId, e.toString());
                termination = Termination.OPERATOR_ABORT;
                // The new value still becomes current, so the Result carries the output whose
                // convergence test threw.
                prev = current;
                current = next;
                break;
            }
            prev = current;
            current = next;
            // Recorded only; convergence is decided by the operator's answer held in done.
            finalDelta = computeDelta(prev, current);

            if (done) {
                termination = Termination.CONVERGED;
                break;
            }
            // External signals are checked only after the convergence test.
            if (drainExternalSignalFor(eventId)) {
                termination = Termination.EXTERNAL_SIGNAL;
                break;
            }
        }
        // Clamp iter back on natural loop fall-through
        // (the for-loop increments once past the last successful iteration).
        if (iter > config.maxIterations()) iter = config.maxIterations();
        long endTs = System.currentTimeMillis();

        // This final row overwrites the per-iteration progress row. finishedAtEpochMs is nonzero
        // only here, and converged is true only for CONVERGED.
        stateStore.putMeta(eventId, new IterativeStateStore.IterationMeta(
                eventId, iter, termination == Termination.CONVERGED,
                config.maxIterations(), finalDelta, endTs));
        // An aborted iteration is counted: apply throwing on iteration 3 adds 3, not 2.
        totalIterationsObserved.addAndGet(iter);
        totalLoopsExecuted.incrementAndGet();

        long dur = System.nanoTime() - startNs;
        Result result = new Result(eventId, current, iter, termination, finalDelta, dur);
        log.debug("Iterative loop '{}' for event {} terminated: {} after {} iterations in {} ms",
                operatorId, eventId, termination, iter, dur / 1_000_000L);
        return result;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private void checkpoint(String eventId, int iter, StreamEvent value) {
        try {
            stateStore.putIterationValue(eventId, iter, new IterationCheckpoint(
                    value.getTopic(), value.getType(), value.getKey(),
                    value.getPayload(), value.getTimestampEpochMillis(),
                    value.getPartition(), value.getOffset()));
        } catch (RuntimeException e) {
            // Non-fatal: state store failures must not break the loop. Log
            // and continue — the final value is still in `current`.
            log.warn("Iteration checkpoint failed for {}@{}: {}",
                    eventId, iter, e.toString());
        }
    }

    /**
     * Drains the external signal queue and returns {@code true} if any pending
     * signal matches the current event id. Non-matching signals are put back.
     */
    private boolean drainExternalSignalFor(String eventId) {
        if (!config.hasExternalSignal()) {
            // No external signal enabled: just keep the queue empty.
            externalSignals.clear();
            return false;
        }
        boolean found = false;
        List<String> kept = new ArrayList<>();
        String s;
        // Every matching entry is removed, so duplicate signals for one id are consumed together.
        while ((s = externalSignals.poll()) != null) {
            if (s.equals(eventId)) {
                found = true;
                continue;
            }
            kept.add(s);
        }
        // Non-matching ids go back to the tail. Signals offered during the drain may end up ahead
        // of them, which does not matter because only membership is checked.
        externalSignals.addAll(kept);
        return found;
    }

    /**
     * Default convergence delta — root-mean-square difference over all payload
     * bytes; 0.0 if both payloads are empty, 1.0 if their lengths differ, NaN
     * if either event is {@code null}. The engine only records it; the operator's
     * {@link IterativeOperator#isConverged(StreamEvent, StreamEvent)} decides
     * convergence.
     */
    private static double computeDelta(StreamEvent prev, StreamEvent current) {
        if (prev == null || current == null) return Double.NaN;
        int pl = prev.payloadLength();
        int cl = current.payloadLength();
        if (pl == 0 && cl == 0) return 0.0;
        // Differing lengths short-circuit to 1.0 regardless of content.
        if (pl != cl) return 1.0;
        byte[] pp = prev.payloadDirect();
        byte[] cp = current.payloadDirect();
        long sumSq = 0;
        for (int i = 0; i < pl; i++) {
            // Masking treats bytes as unsigned 0..255. For example, payloads {10, 20} and {13, 16}
            // give diffs -3 and 4, so sumSq is 25 and the result is sqrt(25 / 2) ≈ 3.54.
            int d = (pp[i] & 0xff) - (cp[i] & 0xff);
            // A long cannot overflow: each term is at most 255² = 65025, and even
            // Integer.MAX_VALUE such terms fit.
            sumSq += (long) d * d;
        }
        return Math.sqrt((double) sumSq / pl);
    }

    // ------------------------------------------------------------------
    // Result + termination enum
    // ------------------------------------------------------------------

    public enum Termination {
        /** {@link IterativeOperator#isConverged} returned {@code true}. */
        CONVERGED,
        /** Loop hit the {@code maxIterations} hard cap. */
        MAX_ITERATIONS,
        /** An external stop signal named this event id. */
        EXTERNAL_SIGNAL,
        /** Operator threw an unchecked exception or returned {@code null}. */
        OPERATOR_ABORT
    }

    public record Result(
            String eventId,
            StreamEvent finalValue,
            int iterations,
            Termination termination,
            double finalDelta,
            long durationNanos) {}

    /** Checkpoint row stored per iteration — Java-serialisable. */
    public record IterationCheckpoint(
            String topic,
            String type,
            String key,
            byte[] payload,
            long timestampEpochMillis,
            int partition,
            long offset) implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    /** Convert a checkpoint back into a {@link StreamEvent} for replay / audit. */
    public static StreamEvent fromCheckpoint(IterationCheckpoint cp) {
        Objects.requireNonNull(cp, "cp");
        // A null payload is rebuilt as an empty array. The checkpoint carries no event id, so none
        // is set on the rebuilt event.
        return StreamEvent.builder()
                .topic(cp.topic())
                .type(cp.type())
                .key(cp.key())
                .payload(cp.payload() != null ? cp.payload() : new byte[0])
                .timestampEpochMillis(cp.timestampEpochMillis())
                .partition(cp.partition())
                .offset(cp.offset())
                .build();
    }

    /**
     * Adapts {@link #process} into a
     * {@link StreamOperators.StreamOperator} so an iterative loop can drop
     * into a regular pipeline operator chain. The output is the final
     * iteration's value (a single event), or an empty list if it is
     * {@code null}.
     */
    public StreamOperators.StreamOperator asPipelineOperator() {
        return event -> {
            // Each event runs a full blocking loop on the caller's thread.
            Result r = process(event);
            return r.finalValue() == null ? List.of()
                    : List.of(r.finalValue());
        };
    }
}
