package com.cydato.agent.stream.triggers;

import java.time.Duration;
import java.util.Objects;

/**
 * Trigger that fires LATE results once the watermark has moved past
 * {@code windowEnd} within an allowed grace window. Built as a standalone
 * {@link WindowTrigger} so it composes cleanly with {@link ComposedTrigger}.
 *
 * <p>Behaviour:
 * <ul>
 *   <li>No watermark yet, no event, or watermark {@code < windowEnd} →
 *       {@code CONTINUE}.</li>
 *   <li>Watermark {@code >= windowEnd} and an event matching the
 *       window's assigned {@code [windowStart, windowEnd)} range
 *       arrives AND {@code watermark - windowEnd <= graceMs} →
 *       {@code FIRE} (a late pane). Subsequent events also fire.</li>
 *   <li>Such an event arriving when watermark {@code > windowEnd + graceMs}
 *       → {@code FIRE_AND_PURGE}; the window is past grace and the late
 *       path has closed for this window.</li>
 * </ul>
 *
 * <p>The trigger keeps no state; it uses only the watermark and event
 * on the {@link WindowContext}.
 */
public final class LateTrigger implements WindowTrigger {

    /** Grace used by the no-argument constructor. */
    public static final Duration DEFAULT_GRACE = Duration.ofSeconds(30);

    private final long graceMs;

    public LateTrigger(Duration grace) {
        Objects.requireNonNull(grace, "grace");
        long ms = grace.toMillis();
        // Zero grace is allowed: a late event then gets FIRE only when the watermark exactly
        // equals windowEnd.
        if (ms < 0) {
            throw new IllegalArgumentException(
                    "LateTrigger grace must be >= 0ms, got " + ms);
        }
        this.graceMs = ms;
    }

    public LateTrigger() {
        this(DEFAULT_GRACE);
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        // No watermark seeded yet → nothing can be late.
        if (ctx.watermark() == Long.MIN_VALUE) {
            return TriggerResult.CONTINUE;
        }
        // No event in this ctx (watermark-only evaluation) — the late
        // trigger contributes nothing here.
        if (ctx.event() == null) {
            return TriggerResult.CONTINUE;
        }

        long eventTs = ctx.event().getTimestampEpochMillis();
        // Half-open range: an event stamped exactly windowEnd belongs to the next window.
        boolean belongsToWindow = eventTs >= ctx.windowStart() && eventTs < ctx.windowEnd();
        boolean afterClose = ctx.watermark() >= ctx.windowEnd();

        if (belongsToWindow && afterClose) {
            // windowEnd 10000, grace 30000: watermark 35000 gives lateness 25000 and FIRE;
            // watermark 41000 gives 31000 and FIRE_AND_PURGE.
            long lateness = ctx.watermark() - ctx.windowEnd();
            if (lateness <= graceMs) {
                return TriggerResult.FIRE;
            }
            // Past grace — close the late path for good. This event is
            // still emitted (FIRE_AND_PURGE means "this is the final
            // pane").
            return TriggerResult.FIRE_AND_PURGE;
        }

        // On-time events and events outside this window yield CONTINUE; this trigger never emits
        // the on-time pane.
        return TriggerResult.CONTINUE;
    }

    @Override
    public String name() {
        return "Late(grace=" + graceMs + "ms)";
    }

    public long graceMs() {
        return graceMs;
    }
}
