package com.cydato.agent.stream.triggers;

/**
 * Trigger that emits and purges the window result once the watermark
 * has reached {@code windowEnd}.
 *
 * <ul>
 *   <li><b>Watermark seeded.</b> Fire iff the watermark is at or past
 *       the window end.</li>
 *   <li><b>No watermark yet.</b> Fall back to the event's own timestamp:
 *       fire if the event is at or past the window end.</li>
 * </ul>
 *
 * <p>Stateless: everything it needs is on the {@link WindowContext},
 * which keeps the trigger reusable across keys.
 */
public final class OnTimeTrigger implements WindowTrigger {

    /** Stateless singleton. */
    public static final OnTimeTrigger INSTANCE = new OnTimeTrigger();

    /**
     * No fields, so the one INSTANCE can be shared across keys and compositions.
     */
    private OnTimeTrigger() {
        // Singleton — use INSTANCE.
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        // Watermark seeded: fire iff it has crossed the window end.
        if (ctx.watermark() != Long.MIN_VALUE) {
            // Once a watermark is seeded, event timestamps are ignored, so an event past windowEnd
            // does not close the window early.
            return ctx.watermark() >= ctx.windowEnd()
                    ? TriggerResult.FIRE_AND_PURGE
                    : TriggerResult.CONTINUE;
        }
        // No watermark yet — the event's own timestamp decides: an event
        // timestamped at-or-after windowEnd closes the window.
        if (ctx.event() != null && ctx.event().getTimestampEpochMillis() >= ctx.windowEnd()) {
            return TriggerResult.FIRE_AND_PURGE;
        }
        return TriggerResult.CONTINUE;
    }

    @Override
    public String name() {
        return "OnTime";
    }
}
