package com.cydato.agent.stream.triggers;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Processing-time interval that emits intermediate window results before the
 * watermark closes the window.
 *
 * State is per-(key, windowStart, windowEnd) and stored in an in-memory
 * ConcurrentHashMap. The first evaluation of a window only records the
 * processing time; later evaluations fire once at least one period has
 * passed since the last recorded time.
 *
 * <p>The state is held in memory only; entries are evicted when the
 * watermark passes the window end and in {@link #onPurge}.
 */
public final class EarlyTrigger implements WindowTrigger {

    private final long periodMs;

    /**
     * In-memory clock keyed by (key, windowStart, windowEnd). We use a
     * {@link WindowKey} record so Java equality composes correctly.
     */
    private final ConcurrentHashMap<WindowKey, Long> lastEarlyFire = new ConcurrentHashMap<>();

    public EarlyTrigger(Duration period) {
        Objects.requireNonNull(period, "period");
        // toMillis truncates, so a sub-millisecond period becomes 0 and is rejected.
        long ms = period.toMillis();
        if (ms <= 0) {
            throw new IllegalArgumentException(
                    "EarlyTrigger period must be > 0ms, got " + ms);
        }
        this.periodMs = ms;
    }

    public static EarlyTrigger every(Duration period) {
        return new EarlyTrigger(period);
    }

    @Override
    public TriggerResult shouldFire(WindowContext ctx) {
        // Once the watermark has crossed the window end, drop the early
        // timer and close the window.
        if (ctx.watermark() != Long.MIN_VALUE && ctx.watermark() >= ctx.windowEnd()) {
            // Drop the entry on close so closed windows do not stay in the map.
            lastEarlyFire.remove(new WindowKey(
                    ctx.key(), ctx.windowStart(), ctx.windowEnd()));
            return TriggerResult.FIRE_AND_PURGE;
        }

        WindowKey wk = new WindowKey(ctx.key(), ctx.windowStart(), ctx.windowEnd());
        long now = ctx.processingTime();
        Long last = lastEarlyFire.get(wk);
        // The first evaluation of a window only arms the timer and never fires.
        if (last == null) {
            lastEarlyFire.put(wk, now);
            return TriggerResult.CONTINUE;
        }
        // Period 1000: first seen at 5000, the window fires at 6000 or later, and the base moves
        // to the fire time. If processing time goes backwards, the difference is negative and
        // nothing fires.
        if (now - last >= periodMs) {
            lastEarlyFire.put(wk, now);
            return TriggerResult.FIRE;
        }
        return TriggerResult.CONTINUE;
    }

    @Override
    public void onPurge(String key, long windowStart, long windowEnd) {
        // The per-window clock is dead state once the window is purged.
        lastEarlyFire.remove(new WindowKey(key, windowStart, windowEnd));
    }

    @Override
    public String name() {
        return "Early(period=" + periodMs + "ms)";
    }

    public long periodMs() {
        return periodMs;
    }

    @Override
    public long wallClockPeriodMs() {
        // A nonzero value tells the caller this trigger needs processing-time evaluations at this
        // interval.
        return periodMs;
    }

    /** Tuple used as the map key; record gives structural equality for free. */
    private record WindowKey(String key, long start, long end) { }
}
