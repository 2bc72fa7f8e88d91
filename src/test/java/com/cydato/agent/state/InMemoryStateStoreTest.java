/*
 * Checks that an in-memory store keeps a per-agent checkpoint and memory map. A snapshot of one
 * store must restore both into a fresh store, and clearing an agent's memory must leave no map
 * behind.
 */
package com.cydato.agent.state;

import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class InMemoryStateStoreTest {

    @Test
    void checkpointsMemoryAndSnapshotRestore() {
        InMemoryStateStore store = new InMemoryStateStore();
        StreamEvent event = StreamEvent.builder().topic("orders").offset(7).build();
        store.checkpoint("agent", event, List.of());
        store.putMemory("agent", "count", 3);

        AgentStateSnapshot snapshot = store.snapshot();
        InMemoryStateStore restored = new InMemoryStateStore();
        restored.restore(snapshot);

        // The restored checkpoint still holds the event's id and the offset 7 set on the builder.
        AgentCheckpoint cp = restored.getCheckpoint("agent").orElseThrow();
        assertEquals(event.getId(), cp.lastEventId());
        assertEquals(7, cp.lastOffset());
        assertEquals(3, restored.getMemory("agent").get("count"));
        restored.clearMemory("agent");
        assertNull(restored.getMemory("agent"));
    }
}
