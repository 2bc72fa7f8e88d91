/*
 * Checks the broadcast-state operator over a durable store. Broadcast events change a shared map
 * through the read-write context, while ordinary events only read it through the read-only
 * context. The map is kept under the agent's memory, so a store reopened on the same directory
 * gives a new operator the same entries. Clearing the state must also leave the agent with no
 * memory in the store.
 */
package com.cydato.agent.stream;

import com.cydato.agent.state.DurableAgentStateStore;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class BroadcastStateTest {

    /**
     * String keys map event types to Object values, which here hold alert names.
     */
    private static final BroadcastState.BroadcastStateDescriptor<String, Object> RULES =
            BroadcastState.descriptor("rules");

    /** Broadcast events map event type to an alert name (key "-" removes it); others look it up. */
    private static final BroadcastState.BroadcastProcessFunction ALERTS = new BroadcastState.BroadcastProcessFunction() {
        @Override
        public List<StreamEvent> processElement(StreamEvent event, BroadcastState.ReadOnlyContext ctx) {
            Object alert = ctx.getBroadcastState(RULES).get(event.getType());
            return alert == null ? List.of()
                    : List.of(StreamEvent.builder().topic("alerts").type(alert.toString()).build());
        }

        @Override
        public void processBroadcastElement(StreamEvent event, BroadcastState.ReadWriteContext ctx) {
            var rules = ctx.getBroadcastState(RULES);
            if (event.getKey().equals("-")) rules.remove(event.getType());
            else rules.put(event.getType(), event.getKey());
        }
    };

    private static StreamEvent ev(String topic, String key, String type) {
        return StreamEvent.builder().topic(topic).key(key).type(type).build();
    }

    @Test
    void rulesApplyToEventsAndSurviveReopen(@TempDir Path dir) {
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            // In this test, events on topic rules behave as broadcast events and events on topic
            // events are looked up, as the results below show.
            var op = new BroadcastState.BroadcastOperator("rules", ALERTS, store, "agent", List.of(RULES));
            // A broadcast event updates the map but emits nothing itself.
            assertTrue(op.process(ev("rules", "fraud", "pay")).isEmpty());
            op.process(ev("rules", "audit", "login"));
            op.process(ev("rules", "mail", "logout"));
            assertEquals("fraud", op.process(ev("events", "u", "pay")).getFirst().getType());
            assertTrue(op.process(ev("events", "u", "view")).isEmpty());
            // Removing login leaves only pay and logout, which the entries comparison below
            // checks.
            op.process(ev("rules", "-", "login"));
            assertTrue(op.process(ev("events", "u", "login")).isEmpty());
            assertEquals(Map.of("pay", "fraud", "logout", "mail"), op.getStates().get("rules").entries());
        }
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            var op = new BroadcastState.BroadcastOperator("rules", ALERTS, store, "agent", List.of(RULES));
            // These entries come from the files under dir, written by the first operator before
            // its store closed.
            assertEquals(Map.of("pay", "fraud", "logout", "mail"), op.getStates().get("rules").entries());
            op.getStates().get("rules").clear();
            assertTrue(op.process(ev("events", "u", "pay")).isEmpty());
            assertNull(store.getMemory("agent"));
        }
    }
}
