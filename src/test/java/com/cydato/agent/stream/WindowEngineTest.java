/*
 * Tests the window engine. Events are assigned to tumbling or sliding windows by timestamp and
 * aggregated either through an aggregator factory or a process window function. Each result is
 * emitted as a RESULT_TYPE event whose JSON payload holds the result, windowStart and a final
 * flag. With no trigger, a window fires once the watermark passes its end; count, late, early and
 * composed triggers change that. Window state can be saved in a partition state manager and
 * restored from it.
 */
package com.cydato.agent.stream;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.triggers.ComposedTrigger;
import com.cydato.agent.stream.triggers.CountTrigger;
import com.cydato.agent.stream.triggers.EarlyTrigger;
import com.cydato.agent.stream.triggers.LateTrigger;
import com.cydato.agent.stream.triggers.OnTimeTrigger;
import com.cydato.agent.stream.triggers.WindowTrigger;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WindowEngineTest {

    private static final Duration TEN_S = Duration.ofSeconds(10);

    /**
     * Every event has key k and a JSON payload with a single amount field.
     */
    static StreamEvent ev(long ts, double amount) {
        return StreamEvent.builder().key("k").timestampEpochMillis(ts)
                .payload(("{\"amount\":" + amount + "}").getBytes(StandardCharsets.UTF_8)).build();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> payload(StreamEvent e) throws Exception {
        return new ObjectMapper().readValue(e.payloadDirect(), Map.class);
    }

    /**
     * Tumbling 10 s windows that only count events, fired by the given trigger.
     */
    static WindowEngine counting(WindowTrigger trigger) {
        return new WindowEngine(TEN_S, TEN_S, Aggregators::count, trigger);
    }

    /**
     * Some tests set the partition context, so it is cleared after each test to keep it from
     * reaching the next one.
     */
    @AfterEach
    void clearContext() {
        PartitionContext.clear();
    }

    @Test
    void aggregatesWindowAndFiresOnTimeWhenWatermarkPassesItsEnd() throws Exception {
        WindowEngine engine = new WindowEngine(TEN_S, TEN_S, () -> Aggregators.composite()
                .add("count", Aggregators.count())
                .add("sum", Aggregators.sum("amount"))
                .add("avg", Aggregators.avg("amount"))
                .add("big", Aggregators.sumWhere("amount", "amount > 5")), null);
        assertTrue(engine.process(ev(1_000, 4)).isEmpty());
        assertTrue(engine.process(ev(2_000, 8)).isEmpty());

        // Amounts 4 and 8 at 1000 and 2000 fall in window 0..10000. The event at 10500 moves the
        // watermark past 10000, so the window fires with count 2, sum 12, avg 6 and big 8, since
        // only 8 exceeds 5. Whole numbers read back from the JSON as Integer.
        List<StreamEvent> out = engine.process(ev(10_500, 1));
        assertEquals(1, out.size());
        assertEquals(WindowEngine.RESULT_TYPE, out.get(0).getType());
        Map<String, Object> p = payload(out.get(0));
        assertEquals(Map.of("count", 2, "sum", 12.0, "avg", 6.0, "big", 8.0), p.get("result"));
        assertEquals(0, p.get("windowStart"));
        assertEquals(true, p.get("final"));
        assertEquals(1, engine.activeWindowCount(), "only the window of the last event stays open");
    }

    @Test
    void collectListKeepsNullValuesInResultAndSnapshot() {
        Aggregators.Aggregator agg = Aggregators.collectList("note");
        // Map.of rejects null values, so a singleton map carries the null note, which must still
        // appear in the list.
        agg.addEvent(java.util.Collections.singletonMap("note", null));
        agg.add("note", "x");
        assertEquals(java.util.Arrays.asList(null, "x"), agg.result());
        assertEquals(agg.result(), Aggregators.fromMap(agg.toMap()).result());
    }

    @Test
    void processWindowFunctionGetsTheWindowsEventsAndContextAndGivesItsResult() throws Exception {
        // The function gets the key, a context with the window bounds and event count, and the
        // window's events.
        WindowEngine engine = new WindowEngine(TEN_S, TEN_S, (key, ctx, events) -> {
            List<Long> times = new ArrayList<>();
            events.forEach(e -> times.add(e.getTimestampEpochMillis()));
            return Map.of("window", List.of(key, ctx.windowStart(), ctx.windowEnd(), ctx.eventCount()), "times", times);
        }, null);
        engine.process(ev(1_000, 4));
        engine.process(ev(2_000, 8));
        Map<String, Object> p = payload(engine.process(ev(10_500, 1)).get(0));
        // Key k, window 0..10000 with 2 events, at times 1000 and 2000.
        assertEquals(Map.of("window", List.of("k", 0, 10_000, 2), "times", List.of(1_000, 2_000)), p.get("result"));
    }

    @Test
    void slidingWindowsEachTakeTheEventAndFireSeparately() throws Exception {
        // Size 10 s with a 5 s slide: the event at 7000 falls in the windows starting at 0 and at
        // 5000.
        WindowEngine engine = new WindowEngine(TEN_S, Duration.ofSeconds(5), Aggregators::count, null);
        engine.process(ev(7_000, 1));
        assertEquals(2, engine.activeWindowCount());
        // The watermark at 15000 passes both ends, 10000 and 15000, so both windows fire in start
        // order.
        List<StreamEvent> out = engine.process(ev(15_000, 1));
        assertEquals(List.of(0, 5_000), out.stream().map(e -> {
            try { return payload(e).get("windowStart"); } catch (Exception x) { throw new AssertionError(x); }
        }).toList());
    }

    @Test
    void countTriggerFiresAndPurgesStateWhichRestoresFromThePartition() throws Exception {
        PartitionStateManager psm = new PartitionStateManager("agent", new InMemoryStateStore());
        WindowEngine engine = counting(CountTrigger.of(2));
        engine.setPartitionStateManager(psm);
        // The window state goes under partition in/0 because of this context.
        PartitionContext.set("in", 0);

        assertTrue(engine.process(ev(1_000, 1)).isEmpty());
        assertEquals(1, psm.stateKeys("in", 0).size());

        WindowEngine restored = counting(CountTrigger.of(2));
        restored.setPartitionStateManager(psm);
        // A new engine sharing the manager reloads the window with its count of 1. One more event
        // brings the count to 2, which fires the trigger and purges the stored key.
        restored.restoreWindowsFromPartition("in", 0);
        assertEquals(1, restored.activeWindowCount());
        List<StreamEvent> out = restored.process(ev(2_000, 1));
        assertEquals(2, payload(out.get(0)).get("count"), "count carried over from the restored state");
        assertEquals(0, restored.activeWindowCount());
        assertTrue(psm.stateKeys("in", 0).isEmpty(), "purge removes the stored window");
    }

    @Test
    void lateTriggerFiresWithinGraceKeepingStateThenPurgesPastGrace() throws Exception {
        WindowEngine engine = counting(new LateTrigger(Duration.ofSeconds(5)));
        engine.process(ev(1_000, 1));
        // The watermark moves past window 0..10000 without closing it, and its 5 s grace lasts
        // until 15000.
        assertTrue(engine.process(ev(12_000, 1)).isEmpty(), "late trigger never emits the on-time pane");

        // A late event within grace fires a non-final pane with count 2 and keeps the window's
        // state.
        List<StreamEvent> late = engine.process(ev(3_000, 1));
        assertEquals(List.of(2, false), List.of(payload(late.get(0)).get("count"), payload(late.get(0)).get("final")));

        // 16000 moves the watermark past the grace, so the next late event fires a final pane with
        // count 3 and purges the window. Only window 10000..20000, holding 12000 and 16000, stays
        // open.
        engine.process(ev(16_000, 1));
        List<StreamEvent> tooLate = engine.process(ev(4_000, 1));
        assertEquals(List.of(3, true), List.of(payload(tooLate.get(0)).get("count"), payload(tooLate.get(0)).get("final")));
        assertEquals(1, engine.activeWindowCount());
    }

    @Test
    void earlyTriggerFiresOnProcessingTimeUntilClosed() throws Exception {
        // Either trigger may fire: the early trigger every 20 ms of processing time, and on-time
        // once the watermark passes 10000.
        WindowEngine engine = counting(ComposedTrigger.either(EarlyTrigger.every(Duration.ofMillis(20)), OnTimeTrigger.INSTANCE));
        try {
            engine.process(ev(1_000, 1));
            // The sleep lets the timer run while the window holds one event, so the first pane
            // returned has count 1 and is not final.
            Thread.sleep(200);
            List<StreamEvent> out = engine.process(ev(2_000, 1));
            assertFalse(out.isEmpty(), "timer evaluations fired early panes");
            assertEquals(List.of(1, false), List.of(payload(out.get(0)).get("count"), payload(out.get(0)).get("final")));
        } finally {
            // close is called in finally so it runs even if an assertion fails.
            engine.close();
        }
        assertEquals(1, engine.activeWindowCount(), "early panes keep the window open");
    }
}
