/*
 * Tests a stream agent that runs events through key-by-user, a 10 s tumbling window that fires on
 * every second event, and a CEP pattern matching each window result. Matches become actions aimed
 * at the out target. It checks the checkpoint and processed count in the store, and the skipping
 * of unassigned partitions when shard ownership is enforced. It also checks that open windows pass
 * to a successor through revoke and assign, that fired windows do not come back, and that memory
 * is recovered from state events.
 */
package com.cydato.agent.stream;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.PartitionStateManager.TopicPartition;
import com.cydato.agent.stream.triggers.CountTrigger;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class StreamAgentInstanceTest {

    /** Key by user, count every two events per 10 s window, and report each fired window as a pattern. */
    static StreamAgentInstance agent(InMemoryStateStore store) {
        CEPEngine cep = new CEPEngine();
        cep.addPattern(CEPEngine.Pattern.begin("burst")
                .where(e -> WindowEngine.RESULT_TYPE.equals(e.getType())).build());
        StreamOperators.StreamPipeline pipeline = StreamOperators.StreamPipeline.of(
                new StreamOperators.KeyByOperator(e -> e.getHeaders().get("user")),
                new StreamOperators.WindowOperator(new WindowEngine(Duration.ofSeconds(10),
                        Duration.ofSeconds(10), Aggregators::count, CountTrigger.of(2))),
                new StreamOperators.CEPOperator(cep));
        return new StreamAgentInstance(new AgentDefinition("agent", null, null, null, null),
                pipeline, store, new ToolGateway(Map.of(), Map.of()), "out");
    }

    static StreamEvent ev(long ts, int partition) {
        return StreamEvent.builder().topic("in").partition(partition).type("click")
                .header("user", "u1").timestampEpochMillis(ts).build();
    }

    @Test
    void pipelineTurnsEventsIntoActionsCheckpointsGatesShardsAndRecoversState() {
        InMemoryStateStore store = new InMemoryStateStore();
        StreamAgentInstance agent = agent(store);
        // The first click opens window 0..10000, but the count trigger needs two events.
        assertTrue(agent.processEvent(ev(1_000, 0)).isEmpty());
        assertEquals(1, agent.getActiveWindowCount());

        StreamEvent second = ev(2_000, 0);
        List<AgentAction> actions = agent.processEvent(second);
        assertEquals(1, actions.size());
        assertEquals("out", actions.get(0).target());
        // event_type is pattern_match because the CEP stage matched the window's result event.
        assertEquals("pattern_match", actions.get(0).parameters().get("event_type"));
        assertEquals(1, agent.getPatternsMatched());
        // Each processed event checkpoints its id. The agent's statistics sit in memory under
        // __agent/agent/state, with totalProcessed at 2 after two events.
        assertEquals(second.getId(), store.getCheckpoint("agent").orElseThrow().lastEventId());
        assertEquals(2L, ((Map<?, ?>) store.getMemory("agent").get("__agent/agent/state")).get("totalProcessed"));

        agent.setEnforceShardOwnership(true);
        // With enforcement on, partition 5 was never assigned here, so its event is skipped and
        // counted.
        assertTrue(agent.processEvent(ev(3_000, 5)).isEmpty(), "partition 5 is not owned");
        assertEquals(1, agent.getForeignShardSkips());

        // The earlier window fired and was purged, so this event opens it again with a count of 1.
        // The revoke stores that state where a successor sharing the store can restore it.
        agent.processEvent(ev(4_000, 0));
        List<TopicPartition> in0 = List.of(new TopicPartition("in", 0));
        agent.onPartitionsRevoked(in0);
        StreamAgentInstance successor = agent(store);
        successor.onPartitionsAssigned(in0);
        assertEquals(1, successor.getActiveWindowCount());
        List<AgentAction> full = successor.processEventFull(ev(5_000, 0));
        assertEquals("pattern_match", full.get(0).parameters().get("event_type"), "restored count reaches 2");

        // One window's events on partitions 0 and 1: after a revoke and reassign no stale copy fires again.
        InMemoryStateStore fresh = new InMemoryStateStore();
        StreamAgentInstance first = agent(fresh);
        first.processEvent(ev(1_000, 0));
        // The event on partition 1 joins the same user's window, which brings the count to 2 and
        // fires once.
        assertEquals(1, first.processEvent(ev(2_000, 1)).size());
        List<TopicPartition> both = List.of(new TopicPartition("in", 0), new TopicPartition("in", 1));
        first.onPartitionsRevoked(both);
        StreamAgentInstance next = agent(fresh);
        next.onPartitionsAssigned(both);
        // 21000 is past window 0..10000, which has already fired and been purged, so nothing may
        // restore it and fire it again.
        assertTrue(next.processEvent(ev(21_000, 0)).isEmpty(), "the fired window does not fire again");

        // recoverState applies a state event's JSON payload to the agent's memory, so greeting
        // lands in the shared store.
        successor.recoverState(List.of(StreamEvent.builder()
                .payload("{\"greeting\":\"hi\"}".getBytes(StandardCharsets.UTF_8)).build()));
        assertEquals("hi", store.getMemory("agent").get("greeting"));
    }
}
