package com.cydato.agent.stream.dlq;

import com.cydato.common.event.StreamEvent;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watermark + late-arrival classifier and DLQ router.
 *
 * <p><b>Classification rule:</b> a {@link StreamEvent} is considered <i>late</i>
 * iff
 *
 * <pre>{@code eventTime < watermark - grace}</pre>
 *
 * where {@code watermark} is the caller-supplied event-time watermark and
 * {@code grace} is the configured grace (default 30 s, see
 * {@link LateEventRouterConfig#grace()}).</p>
 *
 * <p>When an event is late the router writes it to the per-agent DLQ
 * topic {@value #DLQ_PREFIX}<i>{agentId}</i> through a {@link LateEventSink}.</p>
 *
 * <p><b>Thread safety:</b> {@link #classifyAndRoute(String, StreamEvent, long)} is
 * stateless aside from the injected sink and the atomic counters; safe for
 * concurrent callers.</p>
 */
public final class LateEventRouter {

    private static final Logger log = LoggerFactory.getLogger(LateEventRouter.class);

    /** Per-agent DLQ topic prefix. */
    private static final String DLQ_PREFIX = "__pulse.dlq.late.";

    private final LateEventSink sink;
    private final LateEventRouterConfig config;

    /** Per-agent late-event counters. */
    private final ConcurrentHashMap<String, AtomicLong> lateCounters =
            new ConcurrentHashMap<>();

    public LateEventRouter(LateEventSink sink, LateEventRouterConfig config) {
        this.sink = Objects.requireNonNull(sink, "sink");
        this.config = Objects.requireNonNull(config, "config");
    }

    public LateEventRouter(LateEventSink sink) {
        this(sink, LateEventRouterConfig.defaults());
    }

    public LateEventRouterConfig config() {
        return config;
    }

    /**
     * Returns the per-agent DLQ topic name.
     */
    public static String dlqTopicFor(String agentId) {
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        return DLQ_PREFIX + agentId;
    }

    /**
     * Classifies {@code event} as on-time or late given the current watermark
     * and routes late events to the DLQ.
     *
     * @param agentId             the agent emitting the event (used to derive
     *                            the DLQ topic)
     * @param event               the event whose timestamp is being classified
     * @param currentWatermarkMs  the watermark in epoch millis; events with
     *                            {@code eventTime < currentWatermarkMs - graceMs}
     *                            are routed as late
     * @return {@code true} iff the event was classified late and routed to the
     *         DLQ; {@code false} if it is on-time and the caller should continue
     *         with normal windowing
     */
    public boolean classifyAndRoute(String agentId, StreamEvent event, long currentWatermarkMs) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(event, "event");

        long eventTime = event.getTimestampEpochMillis();
        // The cutoff is exclusive. With watermark 100000 and grace 30000 the cutoff is 70000, so
        // eventTime 69999 is late and 70000 is on time. A zero grace makes the watermark itself
        // the cutoff. An unseeded watermark (Long.MIN_VALUE) wraps the subtraction above the
        // watermark; nothing is late then.
        long lateCutoff = currentWatermarkMs - config.graceMillis();
        if (eventTime >= lateCutoff || lateCutoff > currentWatermarkMs) {
            return false;
        }
        // A blank agentId only throws here, so an on-time event with a blank id still returns
        // false.
        String dlqTopic = dlqTopicFor(agentId);
        String reason = "late: eventTime=" + eventTime
                + " < watermark(" + currentWatermarkMs + ") - grace(" + config.graceMillis() + ")";
        try {
            sink.route(dlqTopic, event, reason);
        } catch (RuntimeException ex) {
            // Sink failure must not break the agent's main path; log and continue.
            log.warn("LateEventRouter sink failed for agent={}, topic={}: {}", agentId, dlqTopic, ex.toString());
        }
        // The counter is bumped even when the sink threw, so it counts events classified late, not
        // successful DLQ writes. The method also returns true in that case.
        lateCounters.computeIfAbsent(agentId, k -> new AtomicLong()).incrementAndGet();
        return true;
    }

    /** Cumulative late-event count for {@code agentId} since construction. */
    public long lateRoutedCount(String agentId) {
        // ConcurrentHashMap rejects null keys, so a null agentId throws here rather than returning
        // 0.
        AtomicLong c = lateCounters.get(agentId);
        return c == null ? 0L : c.get();
    }

    /** Cumulative late-event count across every agent. */
    public long totalLateRoutedCount() {
        long sum = 0L;
        // This is not an atomic snapshot: increments landing during the loop may or may not be
        // included.
        for (AtomicLong c : lateCounters.values()) {
            sum += c.get();
        }
        return sum;
    }

    /** Resets all per-agent counters. */
    public void resetCounters() {
        // Routing that races with the clear can recreate a counter, so a total read right
        // afterwards may be nonzero.
        lateCounters.clear();
    }
}
