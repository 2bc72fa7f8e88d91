/*
 * Holds the four runtime settings (reasoning engine, state store type, concurrency limit,
 * processing timeout), each starting at a default that passes validation. Every setter checks its
 * value at once and throws IllegalArgumentException on bad input. validate() applies the same
 * rules to the current field values but throws IllegalStateException instead. The engine and store
 * names are lowercased before they are checked and stored, so input in any letter case is accepted
 * and kept in one canonical form.
 */
package com.cydato.agent.config;

import java.util.Set;

/**
 * Configuration bean for the agent runtime: reasoning engine, state store
 * type, concurrency limit and processing timeout.
 *
 * Setters reject invalid values; {@link #validate()} checks the whole
 * configuration.
 */
public class AgentRuntimeConfig {

    /**
     * All allowed names are lowercase, so membership checks only succeed on lowercased input and
     * validate() can compare the stored fields by exact match.
     */
    private static final Set<String> VALID_ENGINES = Set.of("rule-based", "llm", "mcp");
    private static final Set<String> VALID_STATE_STORES = Set.of("memory", "distributed");

    private String reasoningEngine = "rule-based";
    private String stateStoreType = "memory";
    private int maxConcurrentAgents = 100;
    /**
     * The default is thirty seconds, well above the 100 ms floor the setter and validate()
     * enforce.
     */
    private long processingTimeoutMs = 30_000;

    public String getReasoningEngine() { return reasoningEngine; }
    public void setReasoningEngine(String reasoningEngine) {
        if (reasoningEngine == null || reasoningEngine.isBlank()) {
            throw new IllegalArgumentException("reasoningEngine must not be null or blank");
        }
        // A null or blank name was already rejected above. For example, "LLM" lowercases to "llm",
        // passes this check and is stored as "llm".
        if (!VALID_ENGINES.contains(reasoningEngine.toLowerCase())) {
            throw new IllegalArgumentException(
                "reasoningEngine must be one of " + VALID_ENGINES + ", got: " + reasoningEngine);
        }
        this.reasoningEngine = reasoningEngine.toLowerCase();
    }

    public String getStateStoreType() { return stateStoreType; }
    public void setStateStoreType(String stateStoreType) {
        if (stateStoreType == null || stateStoreType.isBlank()) {
            throw new IllegalArgumentException("stateStoreType must not be null or blank");
        }
        if (!VALID_STATE_STORES.contains(stateStoreType.toLowerCase())) {
            throw new IllegalArgumentException(
                "stateStoreType must be one of " + VALID_STATE_STORES + ", got: " + stateStoreType);
        }
        this.stateStoreType = stateStoreType.toLowerCase();
    }

    public int getMaxConcurrentAgents() { return maxConcurrentAgents; }
    public void setMaxConcurrentAgents(int maxConcurrentAgents) {
        // Zero and negative values are rejected, so at least one agent is always allowed.
        if (maxConcurrentAgents < 1) {
            throw new IllegalArgumentException(
                "maxConcurrentAgents must be >= 1, got: " + maxConcurrentAgents);
        }
        this.maxConcurrentAgents = maxConcurrentAgents;
    }

    public long getProcessingTimeoutMs() { return processingTimeoutMs; }
    public void setProcessingTimeoutMs(long processingTimeoutMs) {
        // The bound is inclusive: 100 is accepted and 99 throws.
        if (processingTimeoutMs < 100) {
            throw new IllegalArgumentException(
                "processingTimeoutMs must be >= 100ms, got: " + processingTimeoutMs);
        }
        this.processingTimeoutMs = processingTimeoutMs;
    }

    /**
     * Validates all configuration values.
     */
    public void validate() {
        // This rechecks the stored values with the same sets and bounds as the setters.
        if (!VALID_ENGINES.contains(reasoningEngine)) {
            throw new IllegalStateException("Invalid reasoningEngine: " + reasoningEngine);
        }
        if (!VALID_STATE_STORES.contains(stateStoreType)) {
            throw new IllegalStateException("Invalid stateStoreType: " + stateStoreType);
        }
        if (maxConcurrentAgents < 1) {
            throw new IllegalStateException("maxConcurrentAgents must be >= 1");
        }
        if (processingTimeoutMs < 100) {
            throw new IllegalStateException("processingTimeoutMs must be >= 100ms");
        }
    }
}
