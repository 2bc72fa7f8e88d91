/*
 * Exercises AgentInstance end to end against a stub MCP tool server. One event passes through
 * reasoning, tool calls, action and checkpoint. Pause, standby and redelivery produce nothing.
 * Timeouts and engine failures go to a file-backed DLQ that a new instance over the same directory
 * can read, edit and clear. The tests also cover a timed-out event whose work runs on, DLQ failure
 * reasons past 65535 bytes, and the rule that an unreadable DLQ file is never overwritten.
 */
package com.cydato.agent.lifecycle;

import com.cydato.agent.reasoning.ReasoningAuthorizationException;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.reasoning.mcp.McpReasoningEngine;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TestAgents;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.stubs.mcp.McpToolServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class AgentInstanceTest {

    /**
     * The shared gateway lets "_system" call the reasoning tool and "orders" call only the stats
     * tool. It is closed once after all tests.
     */
    static final ToolGateway gateway = McpToolServerStub.gateway(
            Map.of("_system", Set.of("stub.reason"), "orders", Set.of("stub.stats")));
    /**
     * The agent may use the stub.stats tool and the emit_event action.
     */
    static final AgentDefinition AGENT = new AgentDefinition("orders", "watches orders",
            List.of("stub.stats"), List.of("emit_event"), null);

    @AfterAll
    static void stopServer() {
        gateway.close();
    }

    static StreamEvent event(String id, long offset, String payload) {
        return StreamEvent.builder().id(id).topic("orders").type("order.created").offset(offset)
                .payload(payload.getBytes(StandardCharsets.UTF_8)).build();
    }

    @Test
    void processesAnEventThroughReasoningToolsActionsAndCheckpoint() {
        InMemoryStateStore store = new InMemoryStateStore();
        AgentInstance agent = new AgentInstance(AGENT, new McpReasoningEngine(gateway, "stub.reason"), gateway, store);

        agent.pause();
        assertEquals(List.of(), agent.processEvent(event("e1", 5, "{\"values\":[1,2]}")));
        agent.resume();
        agent.setRole(AgentInstance.Role.STANDBY);
        assertEquals(List.of(), agent.processEvent(event("e1", 5, "{\"values\":[1,2]}")));
        agent.setRole(AgentInstance.Role.ACTIVE);
        assertEquals(0, agent.getTotalProcessed());

        // Once active, the same event yields an action and checkpoints its offset, 5.
        List<AgentAction> actions = agent.processEvent(event("e1", 5, "{\"values\":[1,2]}"));
        assertEquals("orders.decisions", actions.getFirst().target());
        assertEquals(5, store.getCheckpoint("orders").orElseThrow().lastOffset());
        AgentInstance.ProcessingTrace trace = agent.getRecentTraces().getFirst();
        assertEquals("e1", trace.eventId());
        // The trace records one tool call, the stats lookup, and the chosen action as "emit_event:
        // orders.decisions".
        assertEquals(1, trace.toolCallCount());
        assertEquals("emit_event: orders.decisions", trace.action());

        // The same id at the same offset is treated as already handled: no actions and no second
        // count.
        assertEquals(List.of(), agent.processEvent(event("e1", 5, "{\"values\":[1,2]}")), "redelivered");
        assertEquals(1, agent.getTotalProcessed());
    }

    /** A timeout and a failing engine put events in the file DLQ, which a restarted agent lists, removes and clears. */
    @Test
    void failedEventsGoToTheFileDlqAndOutliveARestart(@TempDir Path dir) {
        McpReasoningEngine engine = new McpReasoningEngine(gateway, "stub.reason");
        // A 1500 ms processing timeout and a FileAgentDlqStore over the temp directory.
        AgentInstance agent = new AgentInstance(AGENT, engine, gateway, new InMemoryStateStore(), 1500,
                new FileAgentDlqStore(dir));
        // The stub's 5000 ms delay exceeds the 1500 ms timeout, so "slow" is dead-lettered.
        agent.processEvent(event("slow", 1, "{\"delay_ms\":5000}"));
        // From here on the authorizer rejects every call, so e2 and e3 fail too.
        engine.setAuthorizer((name, type) -> { throw new ReasoningAuthorizationException(name, type, "suspended"); });
        agent.processEvent(event("e2", 2, "{\"n\":2}"));
        agent.processEvent(event("e3", 3, "{\"n\":3}"));
        assertEquals(List.of("slow", "e2", "e3"),
                agent.getDeadLetterQueue().stream().map(AgentInstance.FailedEvent::eventId).toList());
        assertEquals("Timeout after 1500ms", agent.getDeadLetterQueue().getFirst().failureReason());
        assertEquals(3, agent.getTotalErrors());

        // A new instance over the same directory sees entries the first one wrote.
        AgentInstance restarted = new AgentInstance(AGENT, engine, gateway, new InMemoryStateStore(), 1500,
                new FileAgentDlqStore(dir));
        assertTrue(restarted.removeDlqEntry("slow"));
        List<AgentDlqStore.StoredDlqEntry> left = restarted.getPersistedDlqEntries();
        assertEquals(List.of("e2", "e3"), left.stream().map(e -> e.entry().eventId()).toList());
        // The stored payload keeps the original event bytes.
        assertEquals("{\"n\":2}", new String(left.getFirst().payload(), StandardCharsets.UTF_8));

        AgentInstance again = new AgentInstance(AGENT, engine, gateway, new InMemoryStateStore(), 1500,
                new FileAgentDlqStore(dir));
        // clearDlq returns how many entries it removed (2), and the file store is then empty.
        assertEquals(2, again.clearDlq());
        assertEquals(0, new FileAgentDlqStore(dir).size("orders"));
    }

    /** A timed-out event whose work ignores the interrupt stays in flight, and when it ends it is neither checkpointed nor counted. */
    @Test
    void aTimedOutEventIsNeitherCheckpointedNorCountedWhenItsWorkEnds() throws Exception {
        CompletableFuture<Boolean> slowLookup = new CompletableFuture<>();
        RuleBasedReasoningEngine engine = new RuleBasedReasoningEngine();
        // The rule's condition blocks until slowLookup completes, so work outlives the 200 ms
        // timeout.
        engine.addRule("orders", new RuleBasedReasoningEngine.Rule("r", ctx -> slowLookup.join(), List.of(),
                List.of(AgentAction.emitEvent("alerts", "alert", Map.of(), "matched"))));
        InMemoryStateStore store = new InMemoryStateStore();
        AgentInstance agent = new AgentInstance(AGENT, engine, gateway, store, 200);
        // The timeout returns no actions while the work is still running.
        assertEquals(List.of(), agent.processEvent(event("e1", 1, "{}")));
        assertEquals(1, agent.getInFlightCount());
        // Releasing the lookup lets the abandoned work finish. Its result must then be discarded.
        slowLookup.complete(true);
        TestAgents.await(() -> agent.getInFlightCount() == 0);
        assertTrue(store.getCheckpoint("orders").isEmpty());
        assertEquals(0, agent.getTotalProcessed());
        assertEquals(1, agent.getDeadLetterQueueSize());
    }

    /** A failure reason past 65535 UTF-8 bytes reads back whole; a DLQ file that fails to load is not overwritten. */
    @Test
    void longReasonsRoundTripAndAnUnreadableDlqFileIsKept(@TempDir Path dir) throws Exception {
        // 70,000 bytes exceeds 65535, the limit of a single length-prefixed modified-UTF-8 string.
        String reason = "x".repeat(70_000);
        new FileAgentDlqStore(dir).save("orders", new AgentInstance.FailedEvent("e1", "t", null, reason, 1), null);
        assertEquals(reason, new FileAgentDlqStore(dir).load("orders").getFirst().entry().failureReason());

        Path file = dir.resolve("orders.dlq");
        // Cutting the file to 20 bytes makes it unreadable.
        byte[] truncated = Arrays.copyOf(Files.readAllBytes(file), 20);
        Files.write(file, truncated);
        FileAgentDlqStore store = new FileAgentDlqStore(dir);
        // save loads the existing file first; the load fails, so save throws and leaves the
        // truncated bytes as they were.
        assertThrows(UncheckedIOException.class,
                () -> store.save("orders", new AgentInstance.FailedEvent("e2", "t", null, "r", 2), null));
        assertArrayEquals(truncated, Files.readAllBytes(file));
    }
}
