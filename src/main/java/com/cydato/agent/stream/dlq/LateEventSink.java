package com.cydato.agent.stream.dlq;

import com.cydato.common.event.StreamEvent;

/**
 * Pluggable destination for late / dead-letter events.
 *
 * <p>The destination topic is passed per call, built by
 * {@link LateEventRouter} as {@code "__pulse.dlq.late." + agentId}, so a
 * single sink can serve several agents. Implementations must be thread-safe
 * if shared across threads.</p>
 */
@FunctionalInterface
public interface LateEventSink {

    /**
     * Routes a single late event to the dead-letter destination.
     *
     * @param dlqTopic the {@code __pulse.dlq.late.<agentId>} topic
     * @param event    the offending event
     * @param reason   one-line human-readable reason (eventTime + watermark
     *                 + grace)
     * @throws RuntimeException if the underlying transport refuses the write;
     *         the router logs failures and continues
     */
    void route(String dlqTopic, StreamEvent event, String reason);
}
