/*
 * Checks the late-event router. An event whose timestamp falls before the watermark minus a grace
 * period is sent to a per-agent dead-letter topic and counted, and the call returns true. An
 * on-time event returns false and goes nowhere. A second test covers a sink that throws and a
 * grace of zero.
 */
package com.cydato.agent.stream.dlq;

import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LateEventRouterTest {

    private static StreamEvent at(long ts) {
        return StreamEvent.builder().id("e" + ts).topic("orders").timestampEpochMillis(ts).build();
    }

    @Test
    void lateEventsGoToThePerAgentDlqTopicOnTimeOnesStay() {
        List<String> dlq = new ArrayList<>();
        LateEventRouter router = new LateEventRouter((topic, e, reason) -> dlq.add(topic + " " + e.getId()));

        // With watermark 100_000 the default cutoff is 70_000, so 69_999 is late while 70_000
        // itself is on time.
        assertTrue(router.classifyAndRoute("agent-1", at(69_999), 100_000));
        assertFalse(router.classifyAndRoute("agent-1", at(70_000), 100_000));
        assertTrue(router.classifyAndRoute("agent-2", at(10), 100_000));
        // No watermark seeded yet: nothing can be late.
        assertFalse(router.classifyAndRoute("agent-1", at(1_000), Long.MIN_VALUE));

        assertEquals(List.of("__pulse.dlq.late.agent-1 e69999", "__pulse.dlq.late.agent-2 e10"), dlq);
        assertEquals(1, router.lateRoutedCount("agent-1"));
        assertEquals(2, router.totalLateRoutedCount());
        // A blank agent id is only rejected once the event is late.
        assertFalse(router.classifyAndRoute(" ", at(99_000), 100_000));
        assertThrows(IllegalArgumentException.class, () -> router.classifyAndRoute(" ", at(1), 100_000));
    }

    @Test
    void sinkFailureStillCountsAndZeroGraceMakesTheWatermarkTheCutoff() {
        LateEventRouter router = new LateEventRouter((t, e, r) -> { throw new IllegalStateException("down"); },
                new LateEventRouterConfig(Duration.ZERO, Duration.ofDays(1)));
        // The sink throws, yet the call still returns true and the count still rises, so a sink
        // failure never reaches the caller.
        assertTrue(router.classifyAndRoute("a", at(99), 100));
        // With zero grace the cutoff is the watermark 100 itself, and an event at exactly 100 is
        // on time.
        assertFalse(router.classifyAndRoute("a", at(100), 100));
        assertEquals(1, router.lateRoutedCount("a"));
        // A negative grace is rejected when the config is built.
        assertThrows(IllegalArgumentException.class,
                () -> new LateEventRouterConfig(Duration.ofSeconds(-1), Duration.ofDays(1)));
    }
}
