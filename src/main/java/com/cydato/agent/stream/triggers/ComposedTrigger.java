package com.cydato.agent.stream.triggers;

import java.util.Objects;

/**
 * Combines two {@link WindowTrigger}s under one of two modes:
 *
 * <ul>
 *   <li>{@link #either(WindowTrigger, WindowTrigger)} – fire as soon as
 *       either side returns non-CONTINUE.</li>
 *   <li>{@link #both(WindowTrigger, WindowTrigger)} – fire only when both
 *       sides fire; if only one of them returns {@code FIRE_AND_PURGE},
 *       the result is {@code FIRE}.</li>
 * </ul>
 *
 * Combined result rules:
 * <pre>
 *   either:  any FIRE_AND_PURGE → FIRE_AND_PURGE
 *            else any FIRE       → FIRE
 *            else                → CONTINUE
 *   both:    if both  FIRE_AND_PURGE → FIRE_AND_PURGE
 *            else if both fire      → FIRE
 *            else                   → CONTINUE
 * </pre>
 */
public final class ComposedTrigger implements WindowTrigger {

    private enum Mode { EITHER, BOTH }

    private final WindowTrigger left;
    private final WindowTrigger right;
    private final Mode mode;

    private ComposedTrigger(WindowTrigger left, WindowTrigger right, Mode mode) {
        this.left = Objects.requireNonNull(left, "left");
        this.right = Objects.requireNonNull(right, "right");
        // mode is set only by the two factories below, so it is never null.
        this.mode = mode;
    }

    public static ComposedTrigger either(WindowTrigger a, WindowTrigger b) {
        return new ComposedTrigger(a, b, Mode.EITHER);
    }

    public static ComposedTrigger both(WindowTrigger a, WindowTrigger b) {
        return new ComposedTrigger(a, b, Mode.BOTH);
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        // Both sides are always evaluated, with no short-circuit, so a stateful side such as
        // EarlyTrigger still records its time when the other side alone would decide.
        TriggerResult l = left.shouldFire(ctx);
        TriggerResult r = right.shouldFire(ctx);
        return switch (mode) {
            case EITHER -> stronger(l, r);
            // In BOTH, a CONTINUE on either side vetoes. Otherwise the weaker result wins, so FIRE
            // with FIRE_AND_PURGE gives FIRE and the window stays open until both sides ask for a
            // purge.
            case BOTH   -> (l == TriggerResult.CONTINUE || r == TriggerResult.CONTINUE)
                           ? TriggerResult.CONTINUE
                           : weaker(l, r);
        };
    }

    @Override
    public void onPurge(String key, long windowStart, long windowEnd) {
        // Both sides clean up their private state on purge.
        left.onPurge(key, windowStart, windowEnd);
        // Each side may keep its own per-window state, so both must be told.
        right.onPurge(key, windowStart, windowEnd);
    }

    @Override
    public String name() {
        // Example: "either(Early(period=1000ms),OnTime)".
        return mode.name().toLowerCase() + "(" + left.name() + "," + right.name() + ")";
    }

    @Override
    public long wallClockPeriodMs() {
        // A side that needs processing-time evaluations needs them in the composition too; the
        // shorter positive period serves both.
        long l = left.wallClockPeriodMs();
        long r = right.wallClockPeriodMs();
        return l <= 0 ? Math.max(r, 0L) : r <= 0 ? l : Math.min(l, r);
    }

    /**
     * Return the stronger of two results. {@code FIRE_AND_PURGE}
     * dominates {@code FIRE} dominates {@code CONTINUE}.
     */
    private static TriggerResult stronger(TriggerResult a, TriggerResult b) {
        if (a == TriggerResult.FIRE_AND_PURGE || b == TriggerResult.FIRE_AND_PURGE) {
            return TriggerResult.FIRE_AND_PURGE;
        }
        if (a == TriggerResult.FIRE || b == TriggerResult.FIRE) {
            return TriggerResult.FIRE;
        }
        return TriggerResult.CONTINUE;
    }

    /**
     * Return the weaker of two results — used only in {@link Mode#BOTH}
     * after the CONTINUE short-circuit. {@code CONTINUE} dominates
     * {@code FIRE} dominates {@code FIRE_AND_PURGE}.
     */
    private static TriggerResult weaker(TriggerResult a, TriggerResult b) {
        if (a == TriggerResult.CONTINUE || b == TriggerResult.CONTINUE) {
            return TriggerResult.CONTINUE;
        }
        if (a == TriggerResult.FIRE || b == TriggerResult.FIRE) {
            return TriggerResult.FIRE;
        }
        return TriggerResult.FIRE_AND_PURGE;
    }

    public WindowTrigger left() {
        return left;
    }

    public WindowTrigger right() {
        return right;
    }
}
