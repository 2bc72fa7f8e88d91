/*
 * Checks that the journal keeps only the newest entries for each agent up to its capacity, filters
 * them by time window, clears one agent without touching others, and rejects a capacity of zero.
 */
package com.cydato.agent.replay;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EventJournalTest {

    @Test
    void keepsNewestEntriesPerAgentWithinTimeWindow() {
        EventJournal journal = new EventJournal(3);
        Instant from = Instant.now();
        // Five entries go into a capacity of 3, so e1 and e2 are dropped and e3 to e5 remain in
        // insertion order.
        for (int i = 1; i <= 5; i++) {
            journal.record("a", "e" + i, "order", "orders", Map.of("n", i));
        }
        journal.record("b", "x1", "order", "orders", Map.of());
        Instant to = Instant.now();

        assertEquals(List.of("e3", "e4", "e5"),
                journal.getEntries("a").stream().map(EventJournal.JournalEntry::eventId).toList());
        assertEquals(3, journal.getEntries("a", from, to).size());
        // A window that starts one second after the last write holds no entries.
        assertTrue(journal.getEntries("a", to.plusSeconds(1), to.plusSeconds(2)).isEmpty());
        journal.clear("a");
        assertEquals(0, journal.size("a"));
        assertEquals(1, journal.size("b"));
        assertThrows(IllegalArgumentException.class, () -> new EventJournal(0));
    }
}
