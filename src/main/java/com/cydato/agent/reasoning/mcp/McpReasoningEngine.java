package com.cydato.agent.reasoning.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningAuthorizer;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.model.AgentDefinition;
import com.cydato.common.model.ToolResult;
import com.cydato.mcp.gateway.ToolGateway;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCP-backed reasoning engine that delegates the agent's brain to an
 * external MCP tool via the {@link ToolGateway}.
 *
 * <p>When the MCP tool times out, fails, or returns an unparsable response,
 * the engine returns a zero-confidence result with no tool calls or actions.</p>
 *
 * <h3>Protocol Contract</h3>
 * <p>The MCP tool receives input via the standard tool invocation protocol
 * and must return a JSON response with this structure:</p>
 *
 * <pre>{@code
 * {
 *   "reasoning": "Human-readable explanation of the decision",
 *   "tool_calls": [
 *     {"tool": "tool_name", "input": {"key": "value"}}
 *   ],
 *   "actions": [
 *     {"type": "emit_event", "target": "topic", "parameters": {}, "reason": "..."}
 *   ],
 *   "confidence": 0.9
 * }
 * }</pre>
 *
 * @see ReasoningEngine
 * @see ToolGateway
 */
public class McpReasoningEngine implements ReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(McpReasoningEngine.class);

    /**
     * Shared by every instance; an ObjectMapper is safe to share across threads once it has been
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Default agent name used when invoking the reasoning tool from the system. */
    public static final String DEFAULT_MCP_AGENT = "_system";

    /** Default timeout for the reasoning tool invocation. */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    private final ToolGateway toolGateway;
    private final String mcpToolName;
    private final String mcpAgent;
    private final Duration timeout;
    /**
     * Volatile so that a setAuthorizer call on another thread is seen by later reason calls. It is
     * never null.
     */
    private volatile ReasoningAuthorizer authorizer = ReasoningAuthorizer.PERMIT_ALL;

    /**
     * Creates a new MCP-backed reasoning engine.
     *
     * @param toolGateway the gateway through which the reasoning tool is invoked
     * @param mcpToolName the fully qualified tool name (e.g., "external-llm.reason")
     * @param mcpAgent    the agent name to use for gateway access checks (null → "_system")
     * @param timeout     maximum time to wait for the MCP tool response (null → 30s)
     */
    public McpReasoningEngine(ToolGateway toolGateway, String mcpToolName,
                               String mcpAgent, Duration timeout) {
        this.toolGateway = Objects.requireNonNull(toolGateway, "toolGateway");
        this.mcpToolName = Objects.requireNonNull(mcpToolName, "mcpToolName");
        this.mcpAgent = mcpAgent != null ? mcpAgent : DEFAULT_MCP_AGENT;
        this.timeout = timeout != null ? timeout : DEFAULT_TIMEOUT;
    }

    public McpReasoningEngine(ToolGateway toolGateway, String mcpToolName, String mcpAgent) {
        this(toolGateway, mcpToolName, mcpAgent, DEFAULT_TIMEOUT);
    }

    public McpReasoningEngine(ToolGateway toolGateway, String mcpToolName) {
        this(toolGateway, mcpToolName, DEFAULT_MCP_AGENT, DEFAULT_TIMEOUT);
    }

    public void setAuthorizer(ReasoningAuthorizer authorizer) {
        // A null authorizer restores PERMIT_ALL, so reason never has to check for null.
        this.authorizer = authorizer != null ? authorizer : ReasoningAuthorizer.PERMIT_ALL;
    }

    @Override
    public ReasoningResult reason(AgentDefinition definition, Map<String, Object> context) {
        String agentName = definition.getName();
        log.debug("Agent '{}' delegating reasoning to MCP tool '{}'", agentName, mcpToolName);

        // This sits outside the try, so an exception from the authorizer reaches the caller
        // instead of becoming a fallback result.
        authorizer.authorize(agentName, "mcp");

        try {
            Map<String, Object> toolInput = buildToolInput(definition, context);

            // The gateway access check runs as mcpAgent, not as the reasoning agent.
            CompletableFuture<ToolResult> future =
                    toolGateway.executeAsync(mcpAgent, mcpToolName, toolInput);

            ToolResult result;
            try {
                // The wait is bounded by the configured timeout, which is 30s by default. Failures
                // inside the future arrive as ExecutionException.
                result = future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Cancels the pending future before returning the zero-confidence fallback. On a
                // plain CompletableFuture the interrupt flag has no effect.
                future.cancel(true);
                log.error("Agent '{}' MCP reasoning tool '{}' timed out after {}ms",
                        agentName, mcpToolName, timeout.toMillis());
                return fallbackResult(agentName,
                        "MCP tool '%s' timed out after %dms"
                                .formatted(mcpToolName, timeout.toMillis()));
            }

            // A result with success false is not parsed. Its error message goes into the fallback
            // reasoning text.
            if (!result.success()) {
                log.error("Agent '{}' MCP reasoning tool '{}' failed: {}",
                        agentName, mcpToolName, result.errorMessage());
                return fallbackResult(agentName,
                        "MCP tool '%s' failed: %s"
                                .formatted(mcpToolName, result.errorMessage()));
            }

            log.debug("Agent '{}' MCP reasoning tool '{}' returned successfully ({}ms)",
                    agentName, mcpToolName, result.executionTime().toMillis());

            return parseToolResult(result);

        } catch (InterruptedException e) {
            // Restores the interrupt flag so that code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return fallbackResult(agentName, "Interrupted during MCP tool execution");
        } catch (ExecutionException e) {
            // Unwraps to the gateway's own exception so the message is useful. If there is no
            // cause, the wrapper itself is used.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("Agent '{}' MCP reasoning error: {}", agentName, cause.getMessage(), cause);
            return fallbackResult(agentName, cause.getMessage());
        } catch (Exception e) {
            log.error("Agent '{}' MCP reasoning error: {}", agentName, e.getMessage(), e);
            return fallbackResult(agentName, e.getMessage());
        }
    }

    // ---- input construction ----

    /**
     * Builds the input map for the MCP reasoning tool.
     * Follows the protocol contract: {@code {agent_name, agent_description,
     * available_tools, available_actions, context}}, plus {@code tool_schemas}
     * when the definition has any.
     */
    Map<String, Object> buildToolInput(AgentDefinition definition,
                                        Map<String, Object> context) {
        // A LinkedHashMap keeps the protocol key order and accepts null values, such as a missing
        // description or context. Map.of would reject nulls.
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("agent_name", definition.getName());
        input.put("agent_description", definition.getDescription());
        input.put("available_tools", definition.getTools());
        input.put("available_actions", definition.getActions());
        // tool_schemas is left out entirely when it is null or empty. It is never sent as an empty
        // value.
        if (definition.getToolSchemas() != null && !definition.getToolSchemas().isEmpty()) {
            input.put("tool_schemas", definition.getToolSchemas());
        }
        input.put("context", context);
        return input;
    }

    // ---- response parsing ----

    /**
     * Parses the ToolResult into a ReasoningResult.
     *
     * <p>The MCP tool's data payload is expected to be either a
     * {@code Map<String, Object>} (already parsed) or a raw JSON string
     * that Jackson can convert.</p>
     */
    @SuppressWarnings("unchecked")
    ReasoningResult parseToolResult(ToolResult result) {
        Object data = result.data();
        // Null data is not treated as a parse error, but it gets the same zero confidence.
        if (data == null) {
            return new ReasoningResult("MCP tool returned no data", List.of(), List.of(), 0.0);
        }

        try {
            Map<String, Object> parsed;
            // A Map payload is used as it is. Any other type is turned into JSON text through
            // toString, so a non-JSON value ends in the parse-failure result.
            if (data instanceof Map) {
                parsed = (Map<String, Object>) data;
            } else {
                parsed = MAPPER.readValue(data.toString(),
                        new TypeReference<Map<String, Object>>() {});
            }

            // A present but null "reasoning" value throws here and falls through to the
            // parse-failure result.
            String reasoning = parsed.getOrDefault("reasoning", "").toString();

            // Confidence is 0.8 when the key is absent. A present value must be a Number, so
            // {"confidence":"high"} or null ends in the parse-failure result with 0.0.
            double confidence = 0.8;
            if (parsed.containsKey("confidence")) {
                confidence = ((Number) parsed.get("confidence")).doubleValue();
            }

            List<ReasoningResult.ToolCall> toolCalls = new ArrayList<>();
            if (parsed.containsKey("tool_calls")) {
                List<Map<String, Object>> tcList = (List<Map<String, Object>>) parsed.get("tool_calls");
                for (Map<String, Object> tc : tcList) {
                    String toolName = (String) tc.get("tool");
                    // Entries with a missing or blank tool name are dropped one by one, and the
                    // rest are kept.
                    if (toolName == null || toolName.isBlank()) {
                        log.warn("Skipping tool_call with null/blank tool name in MCP response");
                        continue;
                    }
                    // Input is an empty map only when the key is absent. An explicit null input is
                    // passed through.
                    Map<String, Object> input = tc.containsKey("input")
                            ? (Map<String, Object>) tc.get("input") : Map.of();
                    toolCalls.add(new ReasoningResult.ToolCall(toolName, input));
                }
            }

            List<AgentAction> actions = new ArrayList<>();
            if (parsed.containsKey("actions")) {
                List<Map<String, Object>> actionList = (List<Map<String, Object>>) parsed.get("actions");
                for (Map<String, Object> actionMap : actionList) {
                    // Action defaults are type emit_event, target "", no parameters and reason
                    // "MCP decision". For example, {} gives emit_event to "".
                    String type = (String) actionMap.getOrDefault("type", "emit_event");
                    String target = (String) actionMap.getOrDefault("target", "");
                    Map<String, Object> params = actionMap.containsKey("parameters")
                            ? (Map<String, Object>) actionMap.get("parameters") : Map.of();
                    String reason = (String) actionMap.getOrDefault("reason", "MCP decision");
                    actions.add(new AgentAction(type, target, params, reason));
                }
            }

            return new ReasoningResult(reasoning, toolCalls, actions, confidence);

        } catch (Exception e) {
            // Any cast or JSON error in the payload gives one zero-confidence result, so no
            // partial tool calls or actions are returned.
            log.warn("Failed to parse MCP tool response: {}", e.getMessage());
            return new ReasoningResult(
                    "MCP tool response parsing failed: " + e.getMessage(),
                    List.of(), List.of(), 0.0);
        }
    }

    private ReasoningResult fallbackResult(String agentName, String error) {
        return new ReasoningResult(
                "MCP reasoning failed for agent '" + agentName + "': " + error,
                List.of(), List.of(), 0.0);
    }

    // ---- accessors ----

    public String getMcpToolName() { return mcpToolName; }
    public String getMcpAgent() { return mcpAgent; }
    public Duration getTimeout() { return timeout; }
}
