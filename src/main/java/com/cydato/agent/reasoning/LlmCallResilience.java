package com.cydato.agent.reasoning;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resilience layer for LLM API calls: exponential backoff retry + circuit breaker.
 *
 * <h3>Retry</h3>
 * Retries transient failures (rate limit, timeout, 503) with exponential backoff
 * and jitter to avoid thundering herd. Non-transient errors (auth, invalid model,
 * malformed response) fail immediately.
 *
 * <h3>Circuit Breaker</h3>
 * After N consecutive LLM failures, the circuit opens and all calls are rejected
 * immediately for a cooldown period. After cooldown, a single probe call is allowed:
 * <ul>
 *   <li>Probe succeeds → circuit closes, normal operation resumes</li>
 *   <li>Probe fails → circuit stays open for another cooldown period</li>
 * </ul>
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li>{@code maxRetries} — retry attempts per call (default: 3)</li>
 *   <li>{@code baseDelayMs} — initial backoff delay (default: 200ms)</li>
 *   <li>{@code failureThreshold} — consecutive failures to open circuit
 *       (default: 5)</li>
 *   <li>{@code openDurationMs} — how long the circuit stays open before
 *       probing (default: 30000ms = 30s)</li>
 * </ul>
 *
 * <p>Thread-safe: uses synchronized state transitions and atomic counters
 * for all metrics.
 */
public final class LlmCallResilience {

    private static final Logger log = LoggerFactory.getLogger(LlmCallResilience.class);

    /** Default configuration values */
    private static final int DEFAULT_MAX_RETRIES = 3;
    private static final long DEFAULT_BASE_DELAY_MS = 200;
    private static final int DEFAULT_FAILURE_THRESHOLD = 5;
    private static final long DEFAULT_OPEN_DURATION_MS = 30_000; // 30s cooldown

    private final int maxRetries;
    private final long baseDelayMs;
    private final int failureThreshold;
    private final long openDurationMs;

    /** Circuit breaker state */
    public enum State { CLOSED, OPEN, HALF_OPEN }

    /**
     * volatile because allowRequest and getState read it without holding the lock.
     */
    private volatile State state = State.CLOSED;
    private volatile long openedAtMs;
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    private volatile boolean halfOpenProbeInFlight;

    /** Metrics */
    private final AtomicLong totalCalls = new AtomicLong(0);
    private final AtomicLong totalRetries = new AtomicLong(0);
    private final AtomicLong totalSuccesses = new AtomicLong(0);
    private final AtomicLong totalFailures = new AtomicLong(0);
    private final AtomicLong totalCircuitRejections = new AtomicLong(0);
    /**
     * Counts CLOSED to OPEN transitions only.
     */
    private final AtomicLong tripsCount = new AtomicLong(0);

    public LlmCallResilience() {
        this(DEFAULT_MAX_RETRIES, DEFAULT_BASE_DELAY_MS,
             DEFAULT_FAILURE_THRESHOLD, DEFAULT_OPEN_DURATION_MS);
    }

    public LlmCallResilience(int maxRetries, long baseDelayMs,
                              int failureThreshold, long openDurationMs) {
        // Out-of-range settings are clamped, not rejected. maxRetries 0 gives a single attempt
        // with no retry, and the threshold is at least 1 so one failure can open the circuit.
        this.maxRetries = Math.max(0, maxRetries);
        this.baseDelayMs = Math.max(10, baseDelayMs);
        this.failureThreshold = Math.max(1, failureThreshold);
        this.openDurationMs = Math.max(100, openDurationMs);
    }

    /**
     * Execute an action with retry + circuit breaker protection.
     *
     * <p>If the circuit is open, throws immediately without calling the action.
     * Otherwise, calls the action with exponential backoff retries for transient
     * failures.
     *
     * @param callName descriptive name for logging
     * @param action   the LLM API call to execute
     * @return the result from the action
     * @throws LlmCallException after all retries are exhausted or if circuit is open
     */
    public <T> T execute(String callName, Supplier<T> action) {
        // Counted before the circuit check, so rejected calls are included in the total.
        totalCalls.incrementAndGet();

        // Check circuit breaker
        if (!allowRequest()) {
            totalCircuitRejections.incrementAndGet();
            throw new LlmCallException(callName +
                ": circuit breaker OPEN — " + consecutiveFailures.get() +
                " consecutive failures, retry after " + remainingOpenMs() + "ms");
        }

        Exception lastException = null;
        // attempt runs from 0 through maxRetries inclusive, so the default of 3 retries means 4
        // calls to the action.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                T result = action.get();
                recordSuccess();
                return result;
            } catch (Exception e) {
                lastException = e;

                // A non-transient error ends the call at once, but it still counts once toward
                // consecutive failures and can trip the circuit.
                if (!isTransient(e)) {
                    // Non-transient error — don't retry, record failure
                    recordFailure();
                    totalFailures.incrementAndGet();
                    throw new LlmCallException(
                        callName + ": non-transient error", e);
                }

                // No sleep after the last attempt; the loop falls through to the exhausted path.
                if (attempt < maxRetries) {
                    // Backoff doubles per attempt. With the 200ms default the delays are 200, 400
                    // and 800ms before attempts 2, 3 and 4, before jitter.
                    long delayMs = baseDelayMs * (1L << attempt);
                    // ±25% random jitter to prevent thundering herd
                    long jitter = (long) (delayMs * 0.25 * (Math.random() * 2 - 1));
                    delayMs = Math.max(10, delayMs + jitter);
                    totalRetries.incrementAndGet();
                    log.warn("{}: transient error (attempt {}/{}), retrying in {}ms: {}",
                             callName, attempt + 1, maxRetries + 1,
                             delayMs, e.getMessage());
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored before throwing, so callers up the stack
                        // still see the interruption.
                        Thread.currentThread().interrupt();
                        recordFailure();
                        totalFailures.incrementAndGet();
                        throw new LlmCallException(
                            callName + ": interrupted during retry backoff", ie);
                    }
                }
            }
        }

        // All retries exhausted
        recordFailure();
        totalFailures.incrementAndGet();
        log.error("{}: all {} retries exhausted", callName, maxRetries + 1);
        throw new LlmCallException(
            callName + ": " + (maxRetries + 1) + " attempts exhausted",
            lastException);
    }

    /**
     * Check if a request should be allowed based on circuit breaker state.
     * Transitions OPEN → HALF_OPEN when cooldown expires.
     */
    private boolean allowRequest() {
        switch (state) {
            case CLOSED -> { return true; }
            case OPEN -> {
                long elapsed = System.currentTimeMillis() - openedAtMs;
                // elapsed is read outside the lock. State and elapsed time are rechecked inside it,
                // so only one thread performs and logs the OPEN to HALF_OPEN switch and probes.
                if (elapsed >= openDurationMs) {
                    // Allow a single probe request
                    synchronized (this) {
                        if (state == State.OPEN && remainingOpenMs() == 0) {
                            state = State.HALF_OPEN;
                            halfOpenProbeInFlight = true;
                            log.info("LLM circuit breaker → HALF_OPEN (probing)");
                            return true;
                        }
                        // Another thread switched first: only a closed circuit admits this call.
                        return state == State.CLOSED;
                    }
                }
                return false;
            }
            case HALF_OPEN -> {
                // Only allow one probe at a time
                synchronized (this) {
                    if (!halfOpenProbeInFlight) {
                        halfOpenProbeInFlight = true;
                        return true;
                    }
                    return false;
                }
            }
            // Not reached with the three current states.
            default -> { return true; }
        }
    }

    /** Record a successful call — close circuit if it was half-open. */
    private synchronized void recordSuccess() {
        consecutiveFailures.set(0);
        // Any success closes the circuit from any state, not only after a probe.
        if (state != State.CLOSED) {
            log.info("LLM circuit breaker → CLOSED (success after {} state)", state);
            state = State.CLOSED;
        }
        totalSuccesses.incrementAndGet();
    }

    /** Record a failure — may open circuit. */
    private synchronized void recordFailure() {
        // The count keeps rising while the circuit is open. Only a success or reset() sets it back
        // to 0.
        int failures = consecutiveFailures.incrementAndGet();

        // Only a CLOSED to OPEN trip increments tripsCount. A failed probe reopens the circuit
        // with a fresh cooldown but is not counted as a trip.
        if (state == State.CLOSED && failures >= failureThreshold) {
            state = State.OPEN;
            openedAtMs = System.currentTimeMillis();
            tripsCount.incrementAndGet();
            log.warn("LLM circuit breaker → OPEN ({} consecutive failures, cooldown {}ms)",
                     failures, openDurationMs);
        } else if (state == State.HALF_OPEN) {
            // Probe failed — back to OPEN with fresh cooldown
            state = State.OPEN;
            openedAtMs = System.currentTimeMillis();
            log.warn("LLM circuit breaker → OPEN (probe failed)");
        }
    }

    /**
     * Determine if an exception represents a transient failure worth retrying.
     *
     * <p>Transient: rate limit (429), timeout, service unavailable (503),
     * connection reset.
     * Non-transient: authentication (401), invalid model, malformed request.
     */
    static boolean isTransient(Throwable t) {
        // A null message is treated as empty, so only the two exception-type checks can match.
        // Only this exception is examined, not its cause.
        String msg = t.getMessage();
        if (msg == null) msg = "";
        // Matching is case-insensitive substring matching on the message text.
        String lower = msg.toLowerCase();

        return lower.contains("rate limit")
            || lower.contains("timeout")
            || lower.contains("timed out")
            || lower.contains("unavailable")
            || lower.contains("429")
            || lower.contains("503")
            || lower.contains("502")
            || lower.contains("connection reset")
            || lower.contains("connection refused")
            || lower.contains("temporary")
            || t instanceof SocketTimeoutException
            || t instanceof ConnectException;
    }

    /** Remaining time until circuit transitions to HALF_OPEN. */
    private long remainingOpenMs() {
        long elapsed = System.currentTimeMillis() - openedAtMs;
        // Clamped to 0 once the cooldown has passed, so the rejection message never shows a
        // negative wait.
        return Math.max(0, openDurationMs - elapsed);
    }

    /**
     * Reset the circuit breaker to CLOSED state. Useful for testing
     * or manual recovery after an outage is resolved.
     */
    public synchronized void reset() {
        state = State.CLOSED;
        consecutiveFailures.set(0);
        log.info("LLM circuit breaker manually reset to CLOSED");
    }

    // ── Metrics ─────────────────────────────────────────────────────────

    /** Current circuit breaker state. */
    public State getState() { return state; }

    /** Total calls attempted through this resilience wrapper. */
    public long getTotalCalls() { return totalCalls.get(); }

    /** Total retry attempts across all calls. */
    public long getTotalRetries() { return totalRetries.get(); }

    /** Total successful calls. */
    public long getTotalSuccesses() { return totalSuccesses.get(); }

    /** Total failed calls. */
    public long getTotalFailures() { return totalFailures.get(); }

    /** Total calls rejected by open circuit breaker. */
    public long getTotalCircuitRejections() { return totalCircuitRejections.get(); }

    /** Total times circuit breaker tripped open. */
    public long getTripsCount() { return tripsCount.get(); }

    /** Current consecutive failure count. */
    public int getConsecutiveFailures() { return consecutiveFailures.get(); }

    /**
     * Exception thrown by {@link #execute} when a call fails
     * or the circuit breaker is open.
     */
    public static class LlmCallException extends RuntimeException {
        public LlmCallException(String message) {
            super(message);
        }
        public LlmCallException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
