package com.cydato.agent.reasoning;

import com.cydato.agent.lifecycle.AgentAction;

import java.util.List;
import java.util.Map;

/**
 * Result of a reasoning invocation.
 *
 * <p>Contains the agent's reasoning statement, any tool calls
 * recommended for invocation, and any actions to execute.
 */
public class ReasoningResult {

    private final String reasoning;
    private final List<ToolCall> toolCalls;
    private final List<AgentAction> actions;
    private final double confidence;

    public ReasoningResult(String reasoning,
                           List<ToolCall> toolCalls,
                           List<AgentAction> actions,
                           double confidence) {
        this.reasoning = reasoning;
        // Null lists become empty. The copies are unmodifiable and unaffected by later changes to
        // the caller's lists, and List.copyOf rejects null elements.
        this.toolCalls = toolCalls != null ? List.copyOf(toolCalls) : List.of();
        this.actions = actions != null ? List.copyOf(actions) : List.of();
        // Neither reasoning nor confidence is checked: reasoning may be null and confidence may be
        // any value.
        this.confidence = confidence;
    }

    public String getReasoning() { return reasoning; }

    public List<ToolCall> getToolCalls() { return toolCalls; }

    public List<AgentAction> getActions() { return actions; }

    public double getConfidence() { return confidence; }

    /**
     * A recommended tool call by the reasoning engine.
     *
     * @param toolName the MCP tool name
     * @param input    the tool input parameters
     */
    public record ToolCall(String toolName, Map<String, Object> input) {}
}
