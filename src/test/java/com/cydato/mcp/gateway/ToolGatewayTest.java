package com.cydato.mcp.gateway;

import com.cydato.common.model.ToolResult;
import com.cydato.stubs.mcp.McpToolServerStub;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ToolGatewayTest {

    /** One result per call, in order: a tool's answer, a tool's own error, a denied tool, an unknown server. */
    @Test
    void batchGivesOneResultPerCallInOrderWithFailuresAsResults() {
        try (ToolGateway gateway = new ToolGateway(Map.of("stub", McpToolServerStub.launch()),
                Map.of("a", Set.of("stub.stats", "nowhere.x")))) {
            List<ToolResult> results = gateway.executeBatchAsync("a", List.of(
                    new ToolGateway.ToolCall("stub.stats", Map.of("values", List.of(1, 2, 6))),
                    new ToolGateway.ToolCall("stub.stats", Map.of("fail", "disk full")),
                    new ToolGateway.ToolCall("stub.reason", Map.of()),
                    new ToolGateway.ToolCall("nowhere.x", Map.of()))).join();

            assertTrue(results.get(0).success(), results.get(0).errorMessage());
            assertTrue(results.get(0).data().toString().contains("\"mean\":3.0"), results.get(0).data().toString());
            assertEquals("disk full", results.get(1).errorMessage());
            assertFalse(results.get(2).success());
            assertTrue(results.get(2).errorMessage().contains("not allowed"));
            assertFalse(results.get(3).success());
        }
    }
}
