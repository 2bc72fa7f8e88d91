package com.cydato.agent.stream.triggers;

import com.cydato.common.event.StreamEvent;

import java.util.Objects;

/**
 * Immutable snapshot of the operator's view of a window at the moment the
 * trigger is evaluated.
 *
 * @param event     the event currently being processed, or {@code null} on a
 *                  watermark-only evaluation
 * @param key       the partition key; must not be null
 * @param windowStart inclusive
 * @param windowEnd exclusive
 * @param eventCount how many events have been seen for (key, windowStart, windowEnd)
 * @param watermark  current watermark (event-time ms), {@code Long.MIN_VALUE} if none yet
 * @param processingTime current wall-clock ms
 * @param lastFireTime ms of the previous fire for THIS (key, windowStart, windowEnd)
 */
public record WindowContext(
        StreamEvent event,
        String key,
        long windowStart,
        long windowEnd,
        long eventCount,
        long watermark,
        long processingTime,
        long lastFireTime
) {

    public WindowContext {
        // Only key is checked; event stays nullable for watermark-only evaluations.
        Objects.requireNonNull(key, "key");
    }

    /** True if this context carries no event. */
    public boolean isWatermarkOnly() {
        return event == null;
    }

    /** True if a watermark is set and has reached windowEnd. */
    public boolean watermarkPassedWindowEnd() {
        // The sentinel is excluded explicitly, so an unseeded watermark never counts as passed,
        // even for a window ending at Long.MIN_VALUE.
        return watermark != Long.MIN_VALUE && watermark >= windowEnd;
    }
}
