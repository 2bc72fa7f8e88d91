package com.cydato.agent.reasoning;

/**
 * Authorization check for agent reasoning engine usage.
 *
 * <p>Implementations may enforce policies based on agent name, engine type,
 * or other contextual factors. Throwing an exception prevents the
 * reasoning call from proceeding.
 *
 * <p>Default: permit all agents to use any engine.
 *
 * @see ReasoningEngine
 */
@FunctionalInterface
public interface ReasoningAuthorizer {

    /**
     * Authorize an agent to use a reasoning engine.
     *
     * @param agentName  the agent requesting reasoning
     * @param engineType the engine type ("llm", "mcp", "rule-based")
     * @throws ReasoningAuthorizationException if not authorized
     */
    void authorize(String agentName, String engineType);

    /**
     * Default authorizer that permits all agents to use all engines.
     */
    ReasoningAuthorizer PERMIT_ALL = (agentName, engineType) -> {};
}
