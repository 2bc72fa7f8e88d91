package com.cydato.agent.lifecycle;

import java.util.List;

/**
 * Functional callback that executes the actions an agent decided on.
 */
public interface EventActionExecutor {
    /**
     * Discards all actions, for when no dispatcher is configured.
     */
    EventActionExecutor NOOP = (agentName, actions) -> {};
    void execute(String agentName, List<AgentAction> actions);
}
