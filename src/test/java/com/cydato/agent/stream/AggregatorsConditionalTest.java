/*
 * Checks conditional aggregator specs parsed from text. sumWhere and countWhere must add only
 * events whose condition holds, their state must survive a toMap/fromMap round trip, and malformed
 * conditions must be rejected with IllegalArgumentException.
 */
package com.cydato.agent.stream;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AggregatorsConditionalTest {

    @Test
    void conditionalSpecsFilterEventsAndSurviveCheckpoint() {
        Aggregators.Aggregator sum = Aggregators.parse("sumWhere(amount, (x > 5))");
        Aggregators.Aggregator count = Aggregators.parse("countWhere(kind in ('a','b') or x >= 100)");
        for (Map<String, Object> e : new Map[] {
                Map.of("x", 6, "amount", 10, "kind", "a"),
                Map.of("x", 5, "amount", 20, "kind", "c"),
                Map.of("x", "n/a", "amount", 40, "kind", "b"),
                Map.of("amount", 80, "kind", "z")}) {
            sum.addEvent(e);
            count.addEvent(e);
        }
        // Only the first event passes x > 5, so the sum is 10.0; x = 5, the string x and the
        // missing x all fail it. countWhere counts kinds a and b, giving 2, since x >= 100 never
        // holds here.
        assertEquals(10.0, sum.result());
        assertEquals(2L, count.result());

        // The restored sum keeps both its 10.0 and its condition, so x = 7.5 adds amount 1 and
        // gives 11.0.
        Aggregators.Aggregator restored = Aggregators.fromMap(sum.toMap());
        restored.addEvent(Map.of("x", 7.5, "amount", 1));
        assertEquals(11.0, restored.result());

        assertThrows(IllegalArgumentException.class, () -> Aggregators.parse("sumWhere(amount, x >)"));
        assertThrows(IllegalArgumentException.class, () -> Aggregators.validateSpec("countWhere(x in (1,)"));
    }
}
