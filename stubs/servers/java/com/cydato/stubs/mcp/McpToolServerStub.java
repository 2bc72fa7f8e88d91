package com.cydato.stubs.mcp;

import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * STAND-IN for an outside MCP tool server (not part of the library). It speaks MCP over stdio
 * (one JSON-RPC message per line) on the MCP Java SDK and offers two tools whose answers are
 * computed from their input:
 * <ul>
 *   <li>{@code reason}: takes the input McpReasoningEngine sends ({@code agent_name},
 *       {@code available_tools}, {@code available_actions}, {@code context}) and answers
 *       {@code {reasoning, tool_calls, actions, confidence}} derived from the event in the context:
 *       the event payload (a JSON object) becomes the input of a call to each available tool and
 *       the data of one action of each available action type, targeted at
 *       {@code <event topic>.decisions}; confidence rises with the payload's field count.</li>
 *   <li>{@code stats}: count, sum, min, max and mean of the numbers in {@code values}.</li>
 * </ul>
 * Driven from the input, for error paths: a {@code fail} field makes a tool answer an error with
 * that text; in the event payload given to {@code reason}, {@code delay_ms} delays the answer and
 * {@code garble} makes the answer plain text instead of JSON.
 * Started with: {@code mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.cydato.stubs.mcp.McpToolServerStub}
 */
public final class McpToolServerStub {

    private static final McpJsonMapper JSON = McpJsonDefaults.getMapper();
    private static final TypeRef<Map<String, Object>> MAP = new TypeRef<>() {};

    private McpToolServerStub() {}

    public static void main(String[] args) throws InterruptedException {
        // The SDK's threads are daemons: main stays until stdin ends (the client went away).
        CountDownLatch stdinClosed = new CountDownLatch(1);
        InputStream in = new FilterInputStream(System.in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n < 0) stdinClosed.countDown();
                return n;
            }
        };
        McpSyncServer server = McpServer.sync(new StdioServerTransportProvider(JSON, in, System.out))
                .serverInfo("cydato-stub-tools", "1.0.0")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(false).build())
                .toolCall(tool("reason", "Decides tool calls and actions for an agent's event"),
                        (exchange, request) -> answer(request.arguments(), McpToolServerStub::reason))
                .toolCall(tool("stats", "Count, sum, min, max and mean of 'values'"),
                        (exchange, request) -> answer(request.arguments(), McpToolServerStub::stats))
                .build();
        stdinClosed.await();
        server.close();
    }

    /** A client transport that launches this stand-in in a new JVM on the current class path. */
    public static StdioClientTransport launch() {
        ServerParameters command = ServerParameters.builder(Path.of(System.getProperty("java.home"), "bin", "java").toString())
                .args("-cp", System.getProperty("java.class.path"), McpToolServerStub.class.getName()).build();
        return new StdioClientTransport(command, JSON);
    }

    private static McpSchema.Tool tool(String name, String description) {
        return McpSchema.Tool.builder().name(name).description(description)
                .inputSchema(new McpSchema.JsonSchema("object", Map.of(), List.of(), true, null, null)).build();
    }

    private interface Handler {
        Object apply(Map<String, Object> input) throws Exception;
    }

    /** Runs a handler; a {@code fail} field or a thrown exception becomes an error result. */
    private static McpSchema.CallToolResult answer(Map<String, Object> input, Handler handler) {
        try {
            if (input.get("fail") != null) throw new IllegalArgumentException(input.get("fail").toString());
            Object out = handler.apply(input);
            String text = out instanceof String s ? s : JSON.writeValueAsString(out);
            return McpSchema.CallToolResult.builder().addTextContent(text).build();
        } catch (Exception e) {
            return McpSchema.CallToolResult.builder().addTextContent(e.getMessage()).isError(true).build();
        }
    }

    @SuppressWarnings("unchecked")
    private static Object reason(Map<String, Object> input) throws Exception {
        Map<String, Object> context = input.get("context") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        Map<String, Object> event = new LinkedHashMap<>();
        try {
            event.putAll(JSON.readValue(String.valueOf(context.get("payload")), MAP));
        } catch (Exception notJson) {
            // A payload that is not a JSON object leaves the event data empty.
        }
        if (event.get("fail") != null) throw new IllegalStateException(event.get("fail").toString());
        if (event.get("delay_ms") instanceof Number delay) Thread.sleep(delay.longValue());
        if (event.get("garble") != null) return "no JSON here, only " + event.get("garble");

        String type = String.valueOf(context.get("event_type"));
        List<Map<String, Object>> toolCalls = new ArrayList<>();
        for (Object t : (List<Object>) input.getOrDefault("available_tools", List.of())) {
            toolCalls.add(Map.of("tool", t, "input", event));
        }
        List<Map<String, Object>> actions = new ArrayList<>();
        for (Object a : (List<Object>) input.getOrDefault("available_actions", List.of())) {
            actions.add(Map.of("type", a, "target", context.get("event_topic") + ".decisions",
                    "parameters", Map.of("event_type", type, "data", event),
                    "reason", "event " + type + " with fields " + event.keySet()));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("reasoning", "Agent '" + input.get("agent_name") + "' saw " + type + " with "
                + event.size() + " field(s): " + toolCalls.size() + " tool call(s), " + actions.size() + " action(s)");
        out.put("tool_calls", toolCalls);
        out.put("actions", actions);
        out.put("confidence", Math.min(1.0, 0.5 + 0.1 * event.size()));
        return out;
    }

    private static Object stats(Map<String, Object> input) {
        if (!(input.get("values") instanceof List<?> values) || values.isEmpty()) {
            throw new IllegalArgumentException("'values' must be a non-empty list of numbers");
        }
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Object v : values) {
            double d = ((Number) v).doubleValue();
            sum += d;
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return Map.of("count", values.size(), "sum", sum, "min", min, "max", max, "mean", sum / values.size());
    }
}
