/*
 * Checks window triggers, each of which returns CONTINUE, FIRE or FIRE_AND_PURGE for a window
 * context. Every case uses the window [0, 1000) of key k, and a watermark of Long.MIN_VALUE means
 * none has been seeded yet. The triggers covered are on-time, count, late with a grace, early on a
 * wall-clock period, and either/both compositions, including how a purge resets state inside a
 * composition.
 */
package com.cydato.agent.stream.triggers;

import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static com.cydato.agent.stream.triggers.TriggerResult.*;
import static org.junit.jupiter.api.Assertions.*;

class WindowTriggersTest {

    private static final long NONE = Long.MIN_VALUE;

    /** Window [0, 1000) of key "k". */
    private static WindowContext ctx(Long eventTs, long count, long watermark, long now) {
        StreamEvent e = eventTs == null ? null : StreamEvent.builder().timestampEpochMillis(eventTs).build();
        // The window starts at 0 and ends at 1000; a null eventTs leaves the context without an
        // event.
        return new WindowContext(e, "k", 0, 1000, count, watermark, now, 0);
    }

    @Test
    void onTimeCountAndLateRules() {
        WindowTrigger onTime = OnTimeTrigger.INSTANCE;
        // Without a watermark the event time decides: 500 is inside the window, while 1000 reaches
        // its exclusive end, so the window fires and purges.
        assertEquals(CONTINUE, onTime.shouldFire(ctx(500L, 1, NONE, 0)));
        assertEquals(FIRE_AND_PURGE, onTime.shouldFire(ctx(1000L, 1, NONE, 0)));
        // Once seeded, only the watermark decides.
        assertEquals(CONTINUE, onTime.shouldFire(ctx(5000L, 1, 999, 0)));
        assertEquals(FIRE_AND_PURGE, onTime.shouldFire(ctx(null, 1, 1000, 0)));

        CountTrigger count = CountTrigger.of(3);
        // A count of 2 is below 3 and continues; 6 exceeds 3 and fires with a purge.
        assertEquals(CONTINUE, count.shouldFire(ctx(1L, 2, NONE, 0)));
        assertEquals(FIRE_AND_PURGE, count.shouldFire(ctx(1L, 6, NONE, 0)));
        // Once a watermark is seeded the count no longer matters: 6 at watermark 999 continues,
        // and 1 at watermark 1000 fires and purges.
        assertEquals(CONTINUE, count.shouldFire(ctx(null, 6, 999, 0)));
        assertEquals(FIRE_AND_PURGE, count.shouldFire(ctx(null, 1, 1000, 0)));
        assertThrows(IllegalArgumentException.class, () -> CountTrigger.of(0));

        LateTrigger late = new LateTrigger(Duration.ofMillis(500));
        // With grace 500 and end 1000, watermark 999 is before the end; 1500 is within end plus
        // grace, so the window fires but keeps its state; 1501 is past the grace and purges; an
        // event at 1000 is outside this window; and without a watermark nothing fires.
        assertEquals(CONTINUE, late.shouldFire(ctx(900L, 1, 999, 0)));
        assertEquals(FIRE, late.shouldFire(ctx(900L, 1, 1500, 0)));
        assertEquals(FIRE_AND_PURGE, late.shouldFire(ctx(900L, 1, 1501, 0)));
        assertEquals(CONTINUE, late.shouldFire(ctx(1000L, 1, 1200, 0)));
        assertEquals(CONTINUE, late.shouldFire(ctx(900L, 1, NONE, 0)));
    }

    @Test
    void earlyTriggerFiresPerPeriodAndForgetsPurgedWindows() {
        EarlyTrigger early = EarlyTrigger.every(Duration.ofMillis(100));
        // The first call starts the window's clock at 5000, it fires once 100 ms have passed at
        // 5100, and the clock then restarts, so 5150 continues.
        assertEquals(CONTINUE, early.shouldFire(ctx(null, 1, NONE, 5000)));
        assertEquals(CONTINUE, early.shouldFire(ctx(null, 1, NONE, 5099)));
        assertEquals(FIRE, early.shouldFire(ctx(null, 1, NONE, 5100)));
        assertEquals(CONTINUE, early.shouldFire(ctx(null, 1, NONE, 5150)));
        early.onPurge("k", 0, 1000);
        // After a purge the window's clock starts over.
        assertEquals(CONTINUE, early.shouldFire(ctx(null, 1, NONE, 9000)));
        // The watermark reaching the window end still purges, whatever the early period says.
        assertEquals(FIRE_AND_PURGE, early.shouldFire(ctx(null, 1, 1000, 9000)));
        assertEquals(100, early.wallClockPeriodMs());
        // A 10 ns period, below one millisecond, is rejected.
        assertThrows(IllegalArgumentException.class, () -> EarlyTrigger.every(Duration.ofNanos(10)));
    }

    @Test
    void composedTriggersCombineResultsPurgeBothSidesAndKeepTheWallClockNeed() {
        EarlyTrigger early = EarlyTrigger.every(Duration.ofMillis(100));
        ComposedTrigger either = ComposedTrigger.either(early, OnTimeTrigger.INSTANCE);
        // either exposes the early part's 100 ms period, while a composition with no wall-clock
        // part reports 0.
        assertEquals(100, either.wallClockPeriodMs());
        assertEquals(0, ComposedTrigger.both(CountTrigger.of(2), OnTimeTrigger.INSTANCE).wallClockPeriodMs());
        assertEquals(CONTINUE, either.shouldFire(ctx(null, 1, NONE, 0)));
        // either passes on the stronger result: early's FIRE at 100 ms, then on-time's
        // FIRE_AND_PURGE once the watermark reaches 1000.
        assertEquals(FIRE, either.shouldFire(ctx(null, 1, NONE, 100)));
        assertEquals(FIRE_AND_PURGE, either.shouldFire(ctx(null, 1, 1000, 150)));
        either.onPurge("k", 0, 1000);
        // onPurge reaches the early trigger inside the composition, so at 1000 its clock restarts
        // and nothing fires.
        assertEquals(CONTINUE, either.shouldFire(ctx(null, 1, NONE, 1000)));

        ComposedTrigger both = ComposedTrigger.both(CountTrigger.of(2), new LateTrigger(Duration.ZERO));
        // Count is met at 2, but late is still waiting at watermark 999, so both continues.
        assertEquals(CONTINUE, both.shouldFire(ctx(900L, 2, 999, 0)));
        // Count purges, Late only fires at watermark == windowEnd: the weaker FIRE wins.
        assertEquals(FIRE, both.shouldFire(ctx(900L, 2, 1000, 0)));
        // Past the end plus zero grace, both parts purge.
        assertEquals(FIRE_AND_PURGE, both.shouldFire(ctx(900L, 2, 1001, 0)));
        // name lists each part with its setting.
        assertEquals("both(Count(N=2),Late(grace=0ms))", both.name());
    }
}
