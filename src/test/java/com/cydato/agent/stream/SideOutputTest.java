/*
 * Tests side outputs. A routing operator sends each event to every tag whose predicate matches and
 * passes it on only when none match. A collector holds the routed events per tag. A late-data
 * output classifies events against a window end and a watermark with 5 s of allowed lateness, and
 * keeps those beyond it.
 */
package com.cydato.agent.stream;

import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SideOutputTest {

    @Test
    void routesMatchesToSideOutputsAndLateEventsBeyondLateness() {
        SideOutput.SideOutputCollector collector = SideOutput.collector();
        var high = SideOutput.tag("high");
        var fraud = SideOutput.tag("fraud");
        var op = new SideOutput.SideOutputOperator(List.of(
                new SideOutput.SideOutputOperator.Route(high, e -> e.getType().startsWith("high")),
                new SideOutput.SideOutputOperator.Route(fraud, e -> e.getType().endsWith("fraud"))), collector);
        StreamEvent both = StreamEvent.builder().type("high-fraud").build();
        StreamEvent plain = StreamEvent.builder().type("low").build();
        // high-fraud matches both routes, so it goes to both tags and nothing passes through; low
        // matches neither and comes straight back.
        assertTrue(op.process(both).isEmpty());
        assertEquals(List.of(plain), op.process(plain));
        assertEquals(Set.of("high", "fraud"), collector.activeTagIds());
        assertEquals(List.of(both), collector.drain(fraud));
        // drain removes what it returns, so a second drain is empty. peek on high still returns
        // the event routed there.
        assertTrue(collector.drain(fraud).isEmpty());
        assertEquals(List.of(both), collector.peek(high));

        var late = SideOutput.lateDataOutput(collector, Duration.ofSeconds(5));
        StreamEvent event = StreamEvent.builder().timestampEpochMillis(9_500).build();
        // With window end 10000: watermark 9000 is before the end, 12000 is within the 5 s
        // lateness, and 15000 reaches end plus lateness, which already counts as beyond.
        assertEquals(SideOutput.LateStatus.WITHIN_WINDOW, late.classify(event, 10_000, 9_000));
        assertEquals(SideOutput.LateStatus.WITHIN_LATENESS, late.classify(event, 10_000, 12_000));
        assertEquals(SideOutput.LateStatus.BEYOND_LATENESS, late.classify(event, 10_000, 15_000));
        // Only the event classified beyond lateness was kept for draining.
        assertEquals(List.of(event), late.drainLateEvents());
        assertThrows(IllegalArgumentException.class, () -> SideOutput.allowedLateness(Duration.ofSeconds(-1)));
    }
}
