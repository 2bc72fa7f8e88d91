package com.cydato.agent.reasoning;

/**
 * Thrown when an agent attempts to use a reasoning engine it is not authorized for.
 */
public class ReasoningAuthorizationException extends RuntimeException {

    private final String agentName;
    private final String engineType;

    /**
     * agentName and engineType are kept as fields so handlers need not parse them out of the
     * formatted message.
     */
    public ReasoningAuthorizationException(String agentName, String engineType, String reason) {
        super("Agent '%s' is not authorized to use engine '%s': %s"
                .formatted(agentName, engineType, reason));
        this.agentName = agentName;
        this.engineType = engineType;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getEngineType() {
        return engineType;
    }
}
