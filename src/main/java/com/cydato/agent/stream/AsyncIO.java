package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Async I/O operator for enrichment patterns in stream processing.
 * Runs external calls (HTTP, gRPC) from within a streaming pipeline on
 * virtual threads and waits for each result with a per-request timeout.
 *
 * <p>Two modes:
 * <ul>
 *   <li><b>Ordered</b>: Results are emitted in the same order as input events</li>
 *   <li><b>Unordered</b>: Results are emitted as they complete</li>
 * </ul>
 *
 * <p>Example:
 * <pre>
 * AsyncIO.orderedWait(
 *     (event, resultFuture) -> {
 *         CompletableFuture.supplyAsync(() -> httpClient.get(url))
 *             .thenAccept(resp -> resultFuture.complete(List.of(enrich(event, resp))));
 *     },
 *     Duration.ofSeconds(5),
 *     100  // max concurrent requests
 * );
 * </pre>
 */
public final class AsyncIO {

    private static final Logger log = LoggerFactory.getLogger(AsyncIO.class);

    private AsyncIO() {} // utility class

    /**
     * Async function that processes a single input event and completes a ResultFuture.
     */
    @FunctionalInterface
    public interface AsyncFunction {
        /**
         * Called for each input event. Must eventually call resultFuture.complete() or
         * resultFuture.completeExceptionally().
         *
         * @param input The input event
         * @param resultFuture Where to complete the result
         */
        void asyncInvoke(StreamEvent input, ResultFuture resultFuture);
    }

    /**
     * Used by AsyncFunction implementations to deliver results.
     */
    public static final class ResultFuture {
        /**
         * Only the first complete or completeExceptionally call takes effect. Later calls are
         * ignored, including those made after process has timed out.
         */
        private final CompletableFuture<Collection<StreamEvent>> future = new CompletableFuture<>();

        /**
         * Completes with a collection of output events.
         */
        public void complete(Collection<StreamEvent> results) {
            // A null collection is stored as an empty result, so callers never see null.
            future.complete(results != null ? results : List.of());
        }

        /**
         * Completes with a single output event.
         */
        public void complete(StreamEvent result) {
            future.complete(result != null ? List.of(result) : List.of());
        }

        /**
         * Completes exceptionally.
         */
        public void completeExceptionally(Throwable error) {
            future.completeExceptionally(error);
        }

        CompletableFuture<Collection<StreamEvent>> getFuture() {
            return future;
        }
    }

    /**
     * Output mode for async I/O.
     */
    public enum OutputMode {
        /** Results emitted in input order */
        ORDERED,
        /** Results emitted as they complete */
        UNORDERED
    }

    /**
     * Timeout behavior.
     */
    public enum TimeoutBehavior {
        /** Drop the event on timeout */
        DROP,
        /** Emit an error event on timeout */
        EMIT_ERROR,
        /** Pass through the original event on timeout */
        PASS_THROUGH
    }

    /**
     * An async I/O operator that enriches events via external async calls.
     */
    public static final class AsyncIOOperator implements StreamOperators.StreamOperator, AutoCloseable {

        private final AsyncFunction asyncFunction;
        private final OutputMode outputMode;
        private final int capacity;
        private final Duration timeout;
        private final TimeoutBehavior timeoutBehavior;
        private final ExecutorService executor;
        private final Semaphore capacitySemaphore;
        private final AtomicLong sequenceCounter = new AtomicLong(0);
        private final ConcurrentHashMap<Long, PendingResult> pendingResults = new ConcurrentHashMap<>();

        // Ordered mode state
        private volatile long nextEmitSequence = 0;

        public AsyncIOOperator(AsyncFunction asyncFunction, OutputMode outputMode,
                               int capacity, Duration timeout, TimeoutBehavior timeoutBehavior) {
            this.asyncFunction = Objects.requireNonNull(asyncFunction, "asyncFunction");
            this.outputMode = Objects.requireNonNull(outputMode, "outputMode");
            // A zero or negative capacity falls back to 100 permits.
            this.capacity = capacity > 0 ? capacity : 100;
            this.timeout = Objects.requireNonNull(timeout, "timeout");
            this.timeoutBehavior = Objects.requireNonNull(timeoutBehavior, "timeoutBehavior");
            this.capacitySemaphore = new Semaphore(this.capacity);
            // A new virtual thread is started for every submitted request.
            this.executor = Executors.newThreadPerTaskExecutor(
                    Thread.ofVirtual().name("async-io-", 0).factory());
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            // Acquire capacity
            try {
                // The wait for a free slot uses the same timeout as the request itself. No permit
                // is held on this path, so it must not release one.
                if (!capacitySemaphore.tryAcquire(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                    log.warn("Async I/O capacity exhausted, timeout waiting for slot");
                    return handleTimeout(event);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return handleTimeout(event);
            }

            // Sequence numbers are taken only while a permit is held, so each maps to exactly one
            // request in pendingResults.
            long seq = sequenceCounter.getAndIncrement();
            ResultFuture resultFuture = new ResultFuture();
            PendingResult pending = new PendingResult(seq, event, resultFuture);
            pendingResults.put(seq, pending);

            // Execute async function on virtual thread
            executor.submit(() -> {
                try {
                    // An exception thrown directly from asyncInvoke reaches the caller as an
                    // ExecutionException through the future.
                    asyncFunction.asyncInvoke(event, resultFuture);
                } catch (Exception e) {
                    resultFuture.completeExceptionally(e);
                }
            });

            // Blocking get with timeout (on the calling thread)
            try {
                // This blocks the calling thread. The slot wait and the result wait each use the
                // full timeout, so a 5 s timeout can hold one event for about 10 s.
                Collection<StreamEvent> results = resultFuture.getFuture()
                        .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
                // Every exit after the permit was acquired removes the pending entry and releases
                // the permit exactly once. Keep all four paths paired this way.
                pendingResults.remove(seq);
                capacitySemaphore.release();

                // Both branches return the same list; the mode only decides which method builds
                // it.
                if (outputMode == OutputMode.ORDERED) {
                    return collectOrdered(seq, results);
                }
                return results != null ? new ArrayList<>(results) : List.of();

            } catch (TimeoutException e) {
                // The asynchronous work is not cancelled on timeout and may keep running. Because
                // the permit is released here, inFlightCount counts waiting callers, not running
                // calls.
                pendingResults.remove(seq);
                capacitySemaphore.release();
                log.debug("Async I/O timeout for event {}", event.getId());
                return handleTimeout(event);
            } catch (ExecutionException e) {
                pendingResults.remove(seq);
                capacitySemaphore.release();
                log.warn("Async I/O failed for event {}: {}", event.getId(),
                        e.getCause().getMessage());
                return handleError(event, e.getCause());
            } catch (InterruptedException e) {
                // Restore the interrupt flag, then treat the interruption like a timeout.
                Thread.currentThread().interrupt();
                pendingResults.remove(seq);
                capacitySemaphore.release();
                return handleTimeout(event);
            }
        }

        private List<StreamEvent> collectOrdered(long seq, Collection<StreamEvent> results) {
            // Since we block on the future before returning, ordering is maintained
            // naturally by the synchronous call chain from the stream processor.
            return results != null ? new ArrayList<>(results) : List.of();
        }

        /**
         * Used for slot-wait timeouts, result timeouts and interrupts. Error events go to the
         * original topic plus "-errors", so "orders" becomes "orders-errors", and they keep the
         * original key.
         */
        private List<StreamEvent> handleTimeout(StreamEvent event) {
            return switch (timeoutBehavior) {
                case DROP -> List.of();
                case PASS_THROUGH -> List.of(event);
                case EMIT_ERROR -> {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> errorPayload = new LinkedHashMap<>();
                        errorPayload.put("error", "async_timeout");
                        errorPayload.put("originalEventId", event.getId());
                        errorPayload.put("timeoutMs", timeout.toMillis());
                        byte[] payloadBytes = mapper.writeValueAsBytes(errorPayload);
                        yield List.of(StreamEvent.builder()
                                .topic(event.getTopic() + "-errors")
                                .type("async_timeout_error")
                                .key(event.getKey())
                                .payloadDirect(payloadBytes)
                                .timestampEpochMillis(System.currentTimeMillis())
                                .build());
                    } catch (Exception ex) {
                        // If the error event cannot be built, the event is dropped rather than
                        // rethrown.
                        log.error("Failed to create error event", ex);
                        yield List.of();
                    }
                }
            };
        }

        /**
         * Failures follow the same timeoutBehavior setting as timeouts; only the error and type
         * fields differ.
         */
        private List<StreamEvent> handleError(StreamEvent event, Throwable cause) {
            return switch (timeoutBehavior) {
                case DROP -> List.of();
                case PASS_THROUGH -> List.of(event);
                case EMIT_ERROR -> {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> errorPayload = new LinkedHashMap<>();
                        errorPayload.put("error", "async_failure");
                        errorPayload.put("originalEventId", event.getId());
                        // The cause message may be null, and the payload then carries a null
                        // cause.
                        errorPayload.put("cause", cause.getMessage());
                        byte[] payloadBytes = mapper.writeValueAsBytes(errorPayload);
                        yield List.of(StreamEvent.builder()
                                .topic(event.getTopic() + "-errors")
                                .type("async_error")
                                .key(event.getKey())
                                .payloadDirect(payloadBytes)
                                .timestampEpochMillis(System.currentTimeMillis())
                                .build());
                    } catch (Exception ex) {
                        log.error("Failed to create error event", ex);
                        yield List.of();
                    }
                }
            };
        }

        /**
         * Returns the number of in-flight async requests.
         */
        public int inFlightCount() {
            // The in-flight count is derived from free permits: capacity 100 with 97 free gives 3.
            return capacity - capacitySemaphore.availablePermits();
        }

        /**
         * Returns the capacity (max concurrent requests).
         */
        public int getCapacity() {
            return capacity;
        }

        @Override
        public void close() {
            // This interrupts running virtual threads. Callers still blocked in process return
            // through their own timeout or interrupt path.
            executor.shutdownNow();
            pendingResults.clear();
        }

        private record PendingResult(long sequence, StreamEvent originalEvent, ResultFuture resultFuture) {}
    }

    // ── Factory methods ─────────────────────────────────────────────────

    /**
     * Creates an ordered async I/O operator.
     * Results are emitted in the same order as input events.
     *
     * @param asyncFunction The async enrichment function
     * @param timeout Per-request timeout
     * @param capacity Max concurrent in-flight requests
     * @return An ordered async I/O operator
     */
    public static AsyncIOOperator orderedWait(AsyncFunction asyncFunction,
                                               Duration timeout, int capacity) {
        // Both shortcut factories drop the event on timeout or failure.
        return new AsyncIOOperator(asyncFunction, OutputMode.ORDERED, capacity, timeout,
                TimeoutBehavior.DROP);
    }

    /**
     * Creates an unordered async I/O operator.
     * Results are emitted as they complete.
     *
     * @param asyncFunction The async enrichment function
     * @param timeout Per-request timeout
     * @param capacity Max concurrent in-flight requests
     * @return An unordered async I/O operator
     */
    public static AsyncIOOperator unorderedWait(AsyncFunction asyncFunction,
                                                 Duration timeout, int capacity) {
        return new AsyncIOOperator(asyncFunction, OutputMode.UNORDERED, capacity, timeout,
                TimeoutBehavior.DROP);
    }

    /**
     * Creates an async I/O operator with full control.
     *
     * @param asyncFunction The async enrichment function
     * @param outputMode ORDERED or UNORDERED
     * @param capacity Max concurrent in-flight requests
     * @param timeout Per-request timeout
     * @param timeoutBehavior What to do on timeout or failure
     * @return Configured async I/O operator
     */
    public static AsyncIOOperator create(AsyncFunction asyncFunction,
                                          OutputMode outputMode,
                                          int capacity,
                                          Duration timeout,
                                          TimeoutBehavior timeoutBehavior) {
        return new AsyncIOOperator(asyncFunction, outputMode, capacity, timeout, timeoutBehavior);
    }
}
