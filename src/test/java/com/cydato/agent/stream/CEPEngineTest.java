/*
 * Tests the complex event processing engine. Patterns built with begin, where, followedBy,
 * followedByAny, notFollowedBy, times and within are matched separately for each event key.
 * Partial matches expire once their within window has passed. A partition state manager, when set,
 * tracks the open match count under the current PartitionContext. The run helper feeds one key's
 * types and collects the stage names of each completed match.
 */
package com.cydato.agent.stream;

import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.CEPEngine.Pattern;
import com.cydato.agent.stream.CEPEngine.PatternCondition;
import com.cydato.agent.stream.CEPEngine.PatternMatch;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CEPEngineTest {

    private static StreamEvent ev(String key, String type, long ts) {
        return StreamEvent.builder().topic("t").key(key).type(type).timestampEpochMillis(ts).build();
    }

    private static PatternCondition is(String type) {
        return e -> type.equals(e.getType());
    }

    /** Feeds the types for one key and returns the stage names of each match. */
    private static List<Set<String>> run(Pattern pattern, String... types) {
        CEPEngine engine = new CEPEngine();
        engine.addPattern(pattern);
        List<Set<String>> out = new ArrayList<>();
        // Timestamps rise by 10 ms from 1010, and none of the patterns passed to run use within.
        long ts = 1_000;
        for (String type : types) {
            for (PatternMatch m : engine.processEvent(ev("u", type, ts += 10))) {
                out.add(m.matchedEvents().keySet());
            }
        }
        return out;
    }

    @Test
    void sequencePerKeyWithinTimeout() {
        CEPEngine engine = new CEPEngine();
        engine.addPattern(Pattern.begin("login").where(is("LOGIN"))
                .followedBy("pay").where(is("PAY")).within(Duration.ofSeconds(5)).build());
        engine.processEvent(ev("u1", "LOGIN", 1_000));
        engine.processEvent(ev("u2", "LOGIN", 1_000));
        // PAY for u3 has no open LOGIN, so nothing starts or completes. u1 and u2 each hold one
        // partial match, which gives the count of 2.
        assertTrue(engine.processEvent(ev("u3", "PAY", 2_000)).isEmpty());
        assertTrue(engine.processEvent(ev("u1", "VIEW", 2_000)).isEmpty());
        assertEquals(2, engine.activeMatchCount());
        List<PatternMatch> matches = engine.processEvent(ev("u1", "PAY", 3_000));
        assertEquals(1, matches.size());
        assertEquals("login", matches.getFirst().patternName());
        assertEquals("PAY", matches.getFirst().matchedEvents().get("pay").getType());
        // u2 logged in at 1000, so 7000 is 6 s later and past the 5 s within window.
        assertTrue(engine.processEvent(ev("u2", "PAY", 7_000)).isEmpty(), "u2 expired");
        assertThrows(NullPointerException.class, () -> engine.processEvent(null));
    }

    @Test
    void stageKindsMatchAsDeclared() {
        Pattern any = Pattern.begin("a").where(is("A")).followedByAny("b").where(is("B")).build();
        // With followedByAny, each of the two B events after the A completes its own match, giving
        // 2.
        assertEquals(2, run(any, "A", "B", "B").size());

        Pattern neg = Pattern.begin("a").where(is("A")).notFollowedBy("b").where(is("B"))
                .followedBy("c").where(is("C")).build();
        // X is neither B nor C, so the negation holds. The negated stage adds no entry, which
        // leaves only a and c.
        assertEquals(List.of(Set.of("a", "c")), run(neg, "A", "X", "C"));
        assertTrue(run(neg, "A", "B", "C").isEmpty());

        Pattern repeat = Pattern.begin("tx").times(3).where(is("T")).build();
        // Repeated stages are named tx, tx[2] and tx[3], and the X between the T events does not
        // reset the count.
        assertEquals(List.of(Set.of("tx", "tx[2]", "tx[3]")), run(repeat, "T", "X", "T", "T"));

        Pattern twoRepeats = Pattern.begin("a").times(1).where(is("A"))
                .followedBy("b").times(2).where(is("B")).build();
        assertTrue(run(twoRepeats, "A", "B").isEmpty());
        // A later repeated stage names its entries b[1] and b[2], while a single-time stage keeps
        // its plain name. One B alone completes nothing.
        assertEquals(List.of(Set.of("a", "b[1]", "b[2]")), run(twoRepeats, "A", "B", "B"));
    }

    @Test
    void trailingNotFollowedByMatchesOnceTimeoutPassesWithoutNegatedEvent() {
        CEPEngine engine = new CEPEngine();
        engine.addPattern(Pattern.begin("a").where(is("A")).notFollowedBy("b").where(is("B"))
                .within(Duration.ofSeconds(5)).build());
        engine.processEvent(ev("u1", "A", 1_000));
        engine.processEvent(ev("u2", "A", 1_000));
        engine.processEvent(ev("u2", "B", 2_000));
        // u1's A at 1000 plus 5 s ends at 6000, and the X at 7000 moves past it. The trailing
        // negation then completes with stage a alone.
        List<PatternMatch> matches = engine.processEvent(ev("u1", "X", 7_000));
        assertEquals(List.of(Set.of("a")), matches.stream().map(m -> m.matchedEvents().keySet()).toList());
        assertTrue(engine.processEvent(ev("u2", "X", 7_000)).isEmpty(), "u2 saw the negated event");
    }

    @Test
    void partitionStateTracksActiveMatches() {
        PartitionStateManager psm = new PartitionStateManager("agent", new InMemoryStateStore());
        CEPEngine engine = new CEPEngine();
        engine.setPartitionStateManager(psm);
        engine.addPattern(Pattern.begin("p").where(is("A")).followedBy("b").where(is("B")).build());
        // The engine's state goes under partition t/0 set here, as the lookups below show. It is
        // cleared in finally so later tests start without a context.
        PartitionContext.set("t", 0);
        try {
            engine.processEvent(ev("u", "A", 1));
            // cep/__total_active holds the number of open partial matches. When B completes the
            // match, the key is removed and no keys remain.
            assertEquals(1, (int) psm.getState("t", 0, "cep/__total_active"));
            engine.processEvent(ev("u", "B", 2));
            assertEquals(0, engine.activeMatchCount());
            assertEquals(Set.of(), psm.stateKeys("t", 0));
        } finally {
            PartitionContext.clear();
        }
    }
}
