package com.cydato.agent.reasoning;

import com.cydato.common.model.AgentDefinition;

import java.util.Map;

/**
 * Reasoning engine interface — the brain of a StreamFlow agent.
 *
 * <p>A reasoning engine takes an agent and its current state
 * and produces a {@link ReasoningResult} with recommended tool calls
 * and actions.
 *
 * @see RuleBasedReasoningEngine
 */
public interface ReasoningEngine {

    /**
     * Reason about the current state and produce actions.
     *
     * @param agent  the agent definition
     * @param state  the agent's current state key-value map
     * @return reasoning result with recommended actions
     */
    ReasoningResult reason(AgentDefinition agent, Map<String, Object> state);
}
