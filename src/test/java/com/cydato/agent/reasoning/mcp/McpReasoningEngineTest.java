package com.cydato.agent.reasoning.mcp;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import com.cydato.stubs.mcp.McpToolServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class McpReasoningEngineTest {

    static ToolGateway gateway;
    static final AgentDefinition AGENT = new AgentDefinition("orders", "watches orders",
            List.of("stub.stats"), List.of("emit_event"), null);

    @BeforeAll
    static void startServer() {
        gateway = new ToolGateway(Map.of("stub", McpToolServerStub.launch()),
                Map.of(McpReasoningEngine.DEFAULT_MCP_AGENT, Set.of("stub.reason")));
    }

    @AfterAll
    static void stopServer() {
        gateway.close();
    }

    static Map<String, Object> context(String payload) {
        return Map.of("event_type", "order.created", "event_topic", "orders", "payload", payload);
    }

    @Test
    void reasonsThroughTheGatewayAndTheMcpTool() {
        ReasoningResult result = new McpReasoningEngine(gateway, "stub.reason")
                .reason(AGENT, context("{\"values\":[2,4]}"));

        assertEquals(0.6, result.getConfidence(), 1e-9);
        assertEquals(List.of(new ReasoningResult.ToolCall("stub.stats", Map.of("values", List.of(2, 4)))),
                result.getToolCalls());
        AgentAction action = result.getActions().getFirst();
        assertEquals("emit_event", action.type());
        assertEquals("orders.decisions", action.target());
        assertEquals("order.created", action.parameters().get("event_type"));
        assertTrue(result.getReasoning().contains("orders"), result.getReasoning());
    }

    /** A timeout, a failing tool and an unparsable answer each give the zero-confidence result. */
    @Test
    void timeoutFailureAndUnparsableAnswerGiveZeroConfidence() {
        McpReasoningEngine engine = new McpReasoningEngine(gateway, "stub.reason", null, Duration.ofSeconds(20));
        engine.reason(AGENT, context("{}")); // the server is up before the short timeout below
        McpReasoningEngine impatient = new McpReasoningEngine(gateway, "stub.reason", null, Duration.ofMillis(300));

        ReasoningResult timedOut = impatient.reason(AGENT, context("{\"delay_ms\":3000}"));
        ReasoningResult failed = engine.reason(AGENT, context("{\"fail\":\"model offline\"}"));
        ReasoningResult garbled = engine.reason(AGENT, context("{\"garble\":\"words\"}"));

        assertTrue(timedOut.getReasoning().contains("timed out"), timedOut.getReasoning());
        assertTrue(failed.getReasoning().contains("model offline"), failed.getReasoning());
        assertTrue(garbled.getReasoning().contains("parsing failed"), garbled.getReasoning());
        for (ReasoningResult r : List.of(timedOut, failed, garbled)) {
            assertEquals(0.0, r.getConfidence());
            assertTrue(r.getToolCalls().isEmpty() && r.getActions().isEmpty());
        }
    }
}
