/*
 * Checks that AgentRuntimeConfig lowercases accepted engine names and rejects unknown engines,
 * blank store types and out-of-range limits with IllegalArgumentException.
 */
package com.cydato.agent.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AgentRuntimeConfigTest {

    @Test
    void acceptsKnownEnginesInAnyCaseAndRejectsInvalidSettings() {
        AgentRuntimeConfig config = new AgentRuntimeConfig();
        config.setReasoningEngine("LLM");
        config.setStateStoreType("Distributed");
        config.validate();
        // "LLM" is stored lowercased as "llm".
        assertEquals("llm", config.getReasoningEngine());

        assertThrows(IllegalArgumentException.class, () -> config.setReasoningEngine("gpt"));
        assertThrows(IllegalArgumentException.class, () -> config.setStateStoreType(" "));
        assertThrows(IllegalArgumentException.class, () -> config.setMaxConcurrentAgents(0));
        assertThrows(IllegalArgumentException.class, () -> config.setProcessingTimeoutMs(99));
        // A rejected setter call leaves the earlier value in place, so the config stays valid
        // after failures.
        assertEquals("llm", config.getReasoningEngine());
    }
}
