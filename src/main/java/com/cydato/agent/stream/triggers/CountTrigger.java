package com.cydato.agent.stream.triggers;

/**
 * Counter-based trigger — fires and purges the window whenever the
 * event count in the context reaches a multiple of N, and also once the
 * watermark has passed the window end.
 *
 * <p>The trigger keeps no state of its own; it relies on the
 * {@code eventCount} the caller puts on the {@link WindowContext}.
 */
public final class CountTrigger implements WindowTrigger {

    private final long threshold;

    public CountTrigger(long threshold) {
        // threshold is the divisor below, so zero or negative values are rejected here.
        if (threshold <= 0) {
            throw new IllegalArgumentException(
                    "CountTrigger threshold must be > 0, got " + threshold);
        }
        this.threshold = threshold;
    }

    public static CountTrigger of(long threshold) {
        return new CountTrigger(threshold);
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        // A watermark past the window end closes the window.
        if (ctx.watermark() != Long.MIN_VALUE && ctx.watermark() >= ctx.windowEnd()) {
            return TriggerResult.FIRE_AND_PURGE;
        }
        if (ctx.event() == null) {
            return TriggerResult.CONTINUE;
        }
        // Fire and purge on every threshold-th event.
        if (ctx.eventCount() > 0 && (ctx.eventCount() % threshold) == 0) {
            return TriggerResult.FIRE_AND_PURGE;
        }
        return TriggerResult.CONTINUE;
    }

    @Override
    public String name() {
        return "Count(N=" + threshold + ")";
    }

    public long threshold() {
        return threshold;
    }
}
