/*
 * Checks that the durable store keeps memory, checkpoints and committed transactions across
 * reopen, and that a restored snapshot is what a later reopen loads. Each reopen builds a new
 * store on the same directory, so every assertion after it reads persisted data. A last test
 * checks the transaction rules on the in-memory store.
 */
package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DurableAgentStateStoreTest {

    /**
     * JUnit supplies a new empty directory for each test.
     */
    @TempDir
    Path dir;

    @Test
    void memoryCheckpointsAndTransactionsSurviveReopen() {
        StreamEvent event = StreamEvent.builder().topic("orders").offset(42).build();
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            store.putMemory("a1", "count", 3);
            store.putMemory("a1", "name", "x");
            store.putMemory("a2", "tags", List.of("p", "q"));
            store.checkpoint("a1", event, List.of(AgentAction.apiCall("svc", Map.of("id", 7), "enrich")));
            // The commit applies the put and the remove together, so the reopen sees "done" added
            // and "name" gone.
            try (StateTransaction tx = store.beginTransaction("a1")) {
                tx.putMemory("done", true);
                tx.removeMemory("name");
                tx.commit();
            }
            try (StateTransaction tx = store.beginTransaction("a1")) {
                tx.putMemory("discarded", 1); // closed without commit: rolled back
            }
        }
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            assertEquals(Map.of("count", 3, "done", true), store.getMemory("a1"));
            assertEquals(List.of("p", "q"), store.getMemory("a2").get("tags"));
            AgentCheckpoint cp = store.getCheckpoint("a1").orElseThrow();
            assertEquals(event.getId(), cp.lastEventId());
            assertEquals(42, cp.lastOffset());
            // The action built with apiCall comes back equal to one with type "api_call" and the
            // same target, parameters and reason.
            assertEquals(new AgentAction("api_call", "svc", Map.of("id", 7), "enrich"), cp.lastActions().getFirst());
            store.clearMemory("a2");
        }
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            assertNull(store.getMemory("a2"));
            // Zero persist failures means every write above reached the store's files.
            assertEquals(0, store.getTotalPersistFailures());
        }
    }

    @Test
    void restoredSnapshotIsWhatAReopenSees() {
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            store.putMemory("keep", "k", 1);
            AgentStateSnapshot snapshot = store.snapshot();
            store.putMemory("later", "k", 2);
            store.checkpoint("later", StreamEvent.builder().offset(1).build(), List.of());
            // The restore drops both the later memory and the later checkpoint, and the reopen
            // must show the same state.
            store.restore(snapshot);
        }
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            assertEquals(Map.of("k", 1), store.getMemory("keep"));
            assertNull(store.getMemory("later"));
            assertTrue(store.getCheckpoint("later").isEmpty());
        }
    }

    @Test
    void transactionRules() {
        InMemoryStateStore store = new InMemoryStateStore();
        store.putMemory("a", "k", 1);
        StateTransaction tx = store.beginTransaction("a");
        // Calling begin on a transaction that is already open throws.
        assertThrows(IllegalStateException.class, tx::begin);
        tx.putMemory("k", 2);
        tx.putMemory("gone", 1);
        tx.removeMemory("gone");
        // Removing a key that is absent is allowed.
        tx.removeMemory("absent");
        // The rollback discards all staged changes, leaving k=1, and a later commit throws.
        tx.rollback();
        assertEquals(Map.of("k", 1), store.getMemory("a"));
        assertThrows(IllegalStateException.class, tx::commit);

        StateTransaction fresh = StateTransaction.begin(store, "b");
        fresh.putAllMemory(Map.of("x", 1, "y", 2));
        // putAllMemory stages both keys, then the removal leaves only y=2.
        fresh.removeMemory("x");
        fresh.commit();
        // Closing after a commit keeps the committed changes, and one commit is counted.
        fresh.close();
        assertEquals(Map.of("y", 2), store.getMemory("b"));
        assertEquals(1, fresh.getTotalCommits());
    }
}
