/*
 * Builds a point-in-time health report by polling the trigger manager, the optional LLM engine,
 * the optional state store and each configured agent in turn. Each component yields a status plus
 * a details map. The overall status is the worst of these statuses. The DLQ-size, dropped-event
 * and queue-size thresholds decide when a component counts as DEGRADED, using strict greater-than
 * comparisons. A missing trigger manager marks the manager itself and every listed agent DOWN,
 * because agents are looked up through it.
 */
package com.cydato.agent.health;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.state.DistributedAgentStateStore;
import com.cydato.agent.trigger.TriggerManager;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Health check aggregator for the agent runtime.
 *
 * Checks:
 * - Trigger Manager health (dropped events, dead letter queue size)
 * - LLM Reasoning Engine (circuit breaker state, token usage, consecutive failures)
 * - State Store health (leader status, term, proposed/committed commands, checkpointed agents)
 * - Per-agent health (state, queue depth, drops, processed and error counts)
 *
 * The overall status is the worst status of all components.
 */
public class AgentRuntimeHealthCheck {

    /**
     * The LLM engine and state store may be null and are then left out of the report. The trigger
     * manager may also be null, but it is always reported.
     */
    private final TriggerManager triggerManager;
    private final DistributedAgentStateStore stateStore;
    private final LlmReasoningEngine llmEngine;
    private final List<String> agentNames;

    // Health thresholds
    private final HealthThresholds thresholds;

    public AgentRuntimeHealthCheck(
            TriggerManager triggerManager,
            DistributedAgentStateStore stateStore,
            LlmReasoningEngine llmEngine,
            List<String> agentNames) {
        this(triggerManager, stateStore, llmEngine, agentNames, HealthThresholds.defaults());
    }

    public AgentRuntimeHealthCheck(
            TriggerManager triggerManager,
            DistributedAgentStateStore stateStore,
            LlmReasoningEngine llmEngine,
            List<String> agentNames,
            HealthThresholds thresholds) {
        this.triggerManager = triggerManager;
        this.stateStore = stateStore;
        this.llmEngine = llmEngine;
        // A null agent list becomes empty, so check() reports no per-agent entries rather than
        // failing.
        this.agentNames = agentNames != null ? agentNames : List.of();
        // A null thresholds argument falls back to the same defaults as the four-argument
        // constructor.
        this.thresholds = thresholds != null ? thresholds : HealthThresholds.defaults();
    }

    /**
     * Full health check result.
     */
    public HealthReport check() {
        // Insertion order is kept, so the report lists the trigger manager, then the LLM engine,
        // then the state store, then agents in list order.
        Map<String, ComponentHealth> components = new LinkedHashMap<>();

        // Trigger Manager health
        components.put("trigger_manager", checkTriggerManager());

        // LLM Engine health (if present)
        if (llmEngine != null) {
            components.put("llm_engine", checkLlmEngine());
        }

        // State Store health (if present)
        if (stateStore != null) {
            components.put("state_store", checkStateStore());
        }

        // Per-agent health
        for (String agentName : agentNames) {
            // Agent keys carry an "agent:" prefix. A name that appears twice in the list
            // overwrites its own entry, so each agent appears once.
            components.put("agent:" + agentName, checkAgent(agentName));
        }

        // Overall status: worst of all components
        Status overall = components.values().stream()
            .anyMatch(c -> c.status == Status.DOWN) ? Status.DOWN
            : components.values().stream()
                .anyMatch(c -> c.status == Status.DEGRADED) ? Status.DEGRADED
                : Status.UP;

        // The overall status is DOWN if any component is DOWN, else DEGRADED if any is DEGRADED,
        // else UP. For example, one degraded agent plus an open circuit breaker gives DOWN.
        return new HealthReport(overall, Instant.now(), components);
    }

    private ComponentHealth checkTriggerManager() {
        if (triggerManager == null) {
            // With no manager, every agent check also returns DOWN, so the overall report is DOWN.
            return new ComponentHealth(Status.DOWN, Map.of("error", "TriggerManager is null"));
        }

        long totalDropped = triggerManager.getDroppedEventCount();
        int dlqSize = triggerManager.getDeadLetterQueueSize();

        Status status = Status.UP;
        // Either condition alone degrades the manager. With the defaults, a DLQ of exactly 100
        // stays UP and 101 degrades.
        if (dlqSize > thresholds.dlqSizeDegraded()
                || totalDropped > thresholds.droppedEventsDegraded()) {
            status = Status.DEGRADED;
        }

        // Map.of rejects null values, so every detail value here must be non-null for check() to
        // return.
        return new ComponentHealth(status, Map.of(
            "droppedEventsTotal", totalDropped,
            "deadLetterQueueSize", dlqSize,
            "perAgentDrops", triggerManager.getPerAgentDropCounts()
        ));
    }

    private ComponentHealth checkLlmEngine() {
        boolean circuitOpen = llmEngine.isCircuitBreakerOpen();
        // Only the circuit breaker decides this status. Error and failure counts are reported but
        // not judged.
        Status status = circuitOpen ? Status.DOWN : Status.UP;

        return new ComponentHealth(status, Map.of(
            "model", llmEngine.getModel(),
            "totalRequests", llmEngine.getTotalRequests(),
            "totalErrors", llmEngine.getTotalErrors(),
            "totalInputTokens", llmEngine.getTotalInputTokens(),
            "totalOutputTokens", llmEngine.getTotalOutputTokens(),
            "consecutiveFailures", llmEngine.getConsecutiveFailures(),
            "circuitBreakerOpen", circuitOpen
        ));
    }

    private ComponentHealth checkStateStore() {
        // The state store is always reported UP. Its leader, term and command figures are
        // informational only.
        return new ComponentHealth(Status.UP, Map.of(
            "isLeader", stateStore.isLeader(),
            "currentTerm", stateStore.getCurrentTerm(),
            "commandsProposed", stateStore.getTotalCommandsProposed(),
            "commandsCommitted", stateStore.getTotalCommandsCommitted(),
            "checkpointedAgents", stateStore.getCheckpointedAgents().size()
        ));
    }

    private ComponentHealth checkAgent(String agentName) {
        // An unknown name or a null trigger manager both end in the DOWN result below.
        AgentInstance agent = triggerManager != null ? triggerManager.getAgent(agentName) : null;
        if (agent == null) {
            return new ComponentHealth(Status.DOWN, Map.of("error", "Agent not found"));
        }

        int queueSize = triggerManager.getQueueSize(agentName);
        long agentDrops = triggerManager.getDroppedEventCount(agentName);

        Status status = Status.UP;
        // With the defaults, a queue of 8,001 or more than 1,000 drops for this agent marks it
        // DEGRADED.
        if (queueSize > thresholds.agentQueueDegraded()
                || agentDrops > thresholds.agentDropsDegraded()) {
            status = Status.DEGRADED;
        }

        return new ComponentHealth(status, Map.of(
            "state", agent.getCurrentState().name(),
            "queueSize", queueSize,
            "droppedEvents", agentDrops,
            "totalProcessed", agent.getTotalProcessed(),
            "totalErrors", agent.getTotalErrors(),
            "dlqSize", agent.getDeadLetterQueueSize()
        ));
    }

    // --- Records & Enums ---

    public enum Status { UP, DEGRADED, DOWN }

    public record HealthReport(
        Status status,
        Instant timestamp,
        Map<String, ComponentHealth> components
    ) {}

    public record ComponentHealth(
        Status status,
        Map<String, Object> details
    ) {}

    /**
     * Configurable thresholds for health status determination.
     */
    public record HealthThresholds(
        int dlqSizeDegraded,
        long droppedEventsDegraded,
        int agentQueueDegraded,
        long agentDropsDegraded
    ) {
        public static HealthThresholds defaults() {
            // The arguments are, in order: DLQ size 100, total dropped events 10,000, per-agent
            // queue 8,000, and per-agent drops 1,000.
            return new HealthThresholds(100, 10_000, 8_000, 1_000);
        }
    }
}
