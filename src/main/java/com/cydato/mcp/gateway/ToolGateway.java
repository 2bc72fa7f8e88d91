package com.cydato.mcp.gateway;

import com.cydato.common.model.ToolResult;

import io.modelcontextprotocol.client.McpAsyncClient;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.spec.McpClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway from agents to the tools of MCP servers.
 *
 * <p>Tool names are qualified by the server that offers them: {@code "server.tool"} calls the tool
 * {@code tool} on the server configured under the name {@code server}. Each server is reached
 * through an MCP client on its own transport (for example a stdio transport that launches the
 * server's command); the connection is opened on the first call.
 *
 * <p>An agent may call only the tools granted to it by name. A denied call, an unknown server, a
 * tool that reports an error and a failed request all complete with a {@link ToolResult} whose
 * {@code success} is false and whose {@code errorMessage} says why; the future itself never fails.
 */
public class ToolGateway implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ToolGateway.class);

    /**
     * One tool invocation of a batch.
     *
     * @param toolName the qualified tool name ({@code server.tool})
     * @param input    the tool's arguments
     */
    public record ToolCall(String toolName, Map<String, Object> input) {}

    private final Map<String, McpAsyncClient> clients = new LinkedHashMap<>();
    private final Map<String, Set<String>> toolAccess;

    /**
     * @param servers    server name → transport to that MCP server
     * @param toolAccess agent name → qualified tool names the agent may call
     */
    public ToolGateway(Map<String, ? extends McpClientTransport> servers, Map<String, Set<String>> toolAccess) {
        servers.forEach((name, transport) -> clients.put(name, McpClient.async(transport).build()));
        this.toolAccess = Map.copyOf(toolAccess);
    }

    /**
     * Runs one tool for the calling agent.
     *
     * @param agentName the calling agent, checked against its granted tools
     * @param toolName  the qualified tool name ({@code server.tool})
     * @param input     the tool's arguments (null → none)
     * @return a future completed with the tool's result
     */
    public CompletableFuture<ToolResult> executeAsync(String agentName, String toolName, Map<String, Object> input) {
        long startNanos = System.nanoTime();
        if (!toolAccess.getOrDefault(agentName, Set.of()).contains(toolName)) {
            log.warn("Agent '{}' denied access to tool '{}'", agentName, toolName);
            return CompletableFuture.completedFuture(failure(
                    "Agent '" + agentName + "' is not allowed to call tool '" + toolName + "'", startNanos));
        }
        int dot = toolName.indexOf('.');
        McpAsyncClient client = dot > 0 ? clients.get(toolName.substring(0, dot)) : null;
        if (client == null) {
            return CompletableFuture.completedFuture(failure("No MCP server for tool '" + toolName + "'", startNanos));
        }
        McpSchema.CallToolRequest request = new McpSchema.CallToolRequest(
                toolName.substring(dot + 1), input != null ? input : Map.of());
        return client.callTool(request).toFuture()
                .handle((result, error) -> error != null
                        ? failure(describe(error), startNanos)
                        : toToolResult(result, startNanos));
    }

    /**
     * Runs several tools for the calling agent at once.
     *
     * @return a future completed with one result per call, in the order of {@code calls}
     */
    public CompletableFuture<List<ToolResult>> executeBatchAsync(String agentName, List<ToolCall> calls) {
        List<CompletableFuture<ToolResult>> futures = calls.stream()
                .map(call -> executeAsync(agentName, call.toolName(), call.input()))
                .toList();
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(done -> futures.stream().map(CompletableFuture::join).toList());
    }

    /** Closes every server connection (a launched server process is stopped). */
    @Override
    public void close() {
        for (Map.Entry<String, McpAsyncClient> e : clients.entrySet()) {
            try {
                e.getValue().closeGracefully().block(Duration.ofSeconds(5));
            } catch (RuntimeException ex) {
                log.warn("Closing MCP server '{}' failed: {}", e.getKey(), ex.getMessage());
            }
        }
    }

    /** Text content becomes the data (a tool's JSON answer stays a string); an error result becomes a failure. */
    private static ToolResult toToolResult(McpSchema.CallToolResult result, long startNanos) {
        String text = result.content() == null ? "" : result.content().stream()
                .filter(McpSchema.TextContent.class::isInstance)
                .map(c -> ((McpSchema.TextContent) c).text())
                .collect(Collectors.joining("\n"));
        if (Boolean.TRUE.equals(result.isError())) {
            return failure(text, startNanos);
        }
        Object data = result.structuredContent() != null ? result.structuredContent() : text.isEmpty() ? null : text;
        return new ToolResult(true, data, null, Duration.ofNanos(System.nanoTime() - startNanos));
    }

    private static ToolResult failure(String message, long startNanos) {
        return new ToolResult(false, null, message, Duration.ofNanos(System.nanoTime() - startNanos));
    }

    private static String describe(Throwable error) {
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
