package com.cydato.agent.metrics;

import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.state.DistributedAgentStateStore;
import com.cydato.agent.trigger.TriggerManager;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * OpenTelemetry metrics for the agent runtime: LLM call counts, token usage,
 * circuit breaker state, trigger queue depth, and Raft leadership.
 *
 * <p>This class registers observable gauges and counters on the global
 * OpenTelemetry meter.</p>
 *
 * <h3>Exported Metrics</h3>
 * <ul>
 *   <li>{@code agent.llm.requests} — total LLM reasoning requests (counter)</li>
 *   <li>{@code agent.llm.errors} — total LLM errors (counter)</li>
 *   <li>{@code agent.llm.tokens.input} — total input tokens (counter)</li>
 *   <li>{@code agent.llm.tokens.output} — total output tokens (counter)</li>
 *   <li>{@code agent.llm.circuit_breaker.open} — circuit breaker state (gauge, 0/1)</li>
 *   <li>{@code agent.llm.consecutive_failures} — failure count (gauge)</li>
 *   <li>{@code agent.llm.latency.p50/p95/p99} — LLM call latency percentiles (gauge)</li>
 *   <li>{@code agent.events.processed} — total events processed (counter)</li>
 *   <li>{@code agent.events.errors} — total event processing errors (counter)</li>
 *   <li>{@code agent.queue.size} — event queue depth per agent (gauge)</li>
 *   <li>{@code agent.trigger.dlq.size} — dead-letter queue size (gauge)</li>
 *   <li>{@code agent.trigger.dropped} — events dropped due to saturation (counter)</li>
 *   <li>{@code agent.raft.leader} — whether this node is the Raft leader (gauge, 0/1)</li>
 *   <li>{@code agent.raft.term} — current Raft term (gauge)</li>
 *   <li>{@code agent.raft.commands.proposed} — proposals made (counter)</li>
 *   <li>{@code agent.raft.commands.committed} — commands committed (counter)</li>
 * </ul>
 */
public class AgentRuntimeMetrics implements AutoCloseable {

    private static final String INSTRUMENTATION_NAME = "com.cydato.agent";
    private static final long DEFAULT_SYNC_INTERVAL_SECONDS = 10;

    /**
     * Taken from the global instance at construction. If none is installed yet, this is the no-op
     * meter.
     */
    private final Meter meter;

    // Scheduler for periodic counter sync
    private volatile ScheduledExecutorService syncScheduler;

    // LLM counters — synced from LlmReasoningEngine's statistics
    private final LongCounter llmRequestsCounter;
    private final LongCounter llmErrorsCounter;
    private final LongCounter llmInputTokensCounter;
    private final LongCounter llmOutputTokensCounter;

    // Agent processing counters
    private final LongCounter agentEventsProcessedCounter;
    private final LongCounter agentEventsErrorsCounter;
    private final LongCounter triggerDroppedEventsCounter;

    // Raft counters
    private final LongCounter raftCommandsProposedCounter;
    private final LongCounter raftCommandsCommittedCounter;

    // Registered sources for gauge callbacks and counter sync
    private final List<LlmReasoningEngine> llmEngines = new CopyOnWriteArrayList<>();
    private final List<TriggerManager> triggerManagers = new CopyOnWriteArrayList<>();
    private final List<DistributedAgentStateStore> stateStores = new CopyOnWriteArrayList<>();

    // Previous synced values for delta computation: [engine] -> [requests, errors, input, output]
    private final Map<LlmReasoningEngine, long[]> prevValues = new ConcurrentHashMap<>();
    private static final int IDX_REQUESTS = 0;
    private static final int IDX_ERRORS = 1;
    private static final int IDX_INPUT = 2;
    private static final int IDX_OUTPUT = 3;
    // Previous synced totals of trigger managers [dropped] and state stores [proposed, committed]
    private final Map<Object, long[]> prevTotals = new ConcurrentHashMap<>();

    public AgentRuntimeMetrics() {
        this.meter = GlobalOpenTelemetry.getMeter(INSTRUMENTATION_NAME);

        this.llmRequestsCounter = meter.counterBuilder("agent.llm.requests")
                .setDescription("Total LLM reasoning requests").build();
        this.llmErrorsCounter = meter.counterBuilder("agent.llm.errors")
                .setDescription("Total LLM reasoning errors").build();
        this.llmInputTokensCounter = meter.counterBuilder("agent.llm.tokens.input")
                .setDescription("Total input tokens sent to LLM").build();
        this.llmOutputTokensCounter = meter.counterBuilder("agent.llm.tokens.output")
                .setDescription("Total output tokens received from LLM").build();
        this.agentEventsProcessedCounter = meter.counterBuilder("agent.events.processed")
                .setDescription("Total events processed by agents").build();
        this.agentEventsErrorsCounter = meter.counterBuilder("agent.events.errors")
                .setDescription("Total event processing errors").build();
        this.triggerDroppedEventsCounter = meter.counterBuilder("agent.trigger.dropped")
                .setDescription("Total events dropped due to queue saturation").build();
        this.raftCommandsProposedCounter = meter.counterBuilder("agent.raft.commands.proposed")
                .setDescription("Total Raft commands proposed").build();
        this.raftCommandsCommittedCounter = meter.counterBuilder("agent.raft.commands.committed")
                .setDescription("Total Raft commands committed").build();
    }

    /**
     * Register an LLM reasoning engine for metrics collection.
     */
    public void registerLlmEngine(LlmReasoningEngine engine) {
        llmEngines.add(engine);

        // Each gauge callback reads the shared list, so engines registered later are reported too.
        // Series are told apart only by the "model" attribute.
        meter.gaugeBuilder("agent.llm.circuit_breaker.open")
                .ofLongs()
                .setDescription("Whether the LLM circuit breaker is open (1=open, 0=closed)")
                .buildWithCallback(measurement -> {
                    for (LlmReasoningEngine e : llmEngines) {
                        measurement.record(e.isCircuitBreakerOpen() ? 1 : 0,
                                Attributes.of(AttributeKey.stringKey("model"), e.getModel()));
                    }
                });

        meter.gaugeBuilder("agent.llm.consecutive_failures")
                .ofLongs()
                .setDescription("Consecutive LLM failures (circuit breaker state)")
                .buildWithCallback(measurement -> {
                    for (LlmReasoningEngine e : llmEngines) {
                        measurement.record(e.getConsecutiveFailures(),
                                Attributes.of(AttributeKey.stringKey("model"), e.getModel()));
                    }
                });

        meter.gaugeBuilder("agent.llm.latency.p50")
                .ofLongs()
                .setUnit("ms")
                .setDescription("LLM call latency p50 (ms)")
                .buildWithCallback(measurement -> {
                    for (LlmReasoningEngine e : llmEngines) {
                        measurement.record(e.getLatencyPercentile(0.50),
                                Attributes.of(AttributeKey.stringKey("model"), e.getModel()));
                    }
                });

        meter.gaugeBuilder("agent.llm.latency.p95")
                .ofLongs()
                .setUnit("ms")
                .setDescription("LLM call latency p95 (ms)")
                .buildWithCallback(measurement -> {
                    for (LlmReasoningEngine e : llmEngines) {
                        measurement.record(e.getLatencyPercentile(0.95),
                                Attributes.of(AttributeKey.stringKey("model"), e.getModel()));
                    }
                });

        meter.gaugeBuilder("agent.llm.latency.p99")
                .ofLongs()
                .setUnit("ms")
                .setDescription("LLM call latency p99 (ms)")
                .buildWithCallback(measurement -> {
                    for (LlmReasoningEngine e : llmEngines) {
                        measurement.record(e.getLatencyPercentile(0.99),
                                Attributes.of(AttributeKey.stringKey("model"), e.getModel()));
                    }
                });
    }

    /**
     * Register a trigger manager for metrics collection.
     */
    public void registerTriggerManager(TriggerManager manager) {
        triggerManagers.add(manager);

        // One value per manager, told apart by its registration index in the "manager" attribute.
        meter.gaugeBuilder("agent.trigger.dlq.size")
                .ofLongs()
                .setDescription("Dead-letter queue size")
                .buildWithCallback(measurement -> {
                    for (TriggerManager tm : triggerManagers) {
                        measurement.record(tm.getDeadLetterQueueSize(),
                                Attributes.of(AttributeKey.longKey("manager"), (long) triggerManagers.indexOf(tm)));
                    }
                });

        meter.gaugeBuilder("agent.queue.size")
                .ofLongs()
                .setDescription("Event queue size per agent")
                .buildWithCallback(measurement -> {
                    // Agent names are read on every collection, so agents added or removed after
                    // registration are reflected.
                    for (TriggerManager tm : triggerManagers) {
                        for (String agentName : tm.getRegisteredAgentNames()) {
                            measurement.record(tm.getQueueSize(agentName),
                                    Attributes.of(AttributeKey.stringKey("agent"), agentName,
                                            AttributeKey.longKey("manager"), (long) triggerManagers.indexOf(tm)));
                        }
                    }
                });
    }

    /**
     * Register a Raft state store for metrics collection.
     */
    public void registerStateStore(DistributedAgentStateStore store) {
        stateStores.add(store);

        meter.gaugeBuilder("agent.raft.leader")
                .ofLongs()
                .setDescription("Whether this node is the Raft leader (1=leader, 0=follower)")
                .buildWithCallback(measurement -> {
                    // Each store is told apart by its registration index in the "store" attribute.
                    for (DistributedAgentStateStore s : stateStores) {
                        measurement.record(s.isLeader() ? 1 : 0,
                                Attributes.of(AttributeKey.longKey("store"), (long) stateStores.indexOf(s)));
                    }
                });

        meter.gaugeBuilder("agent.raft.term")
                .ofLongs()
                .setDescription("Current Raft term")
                .buildWithCallback(measurement -> {
                    for (DistributedAgentStateStore s : stateStores) {
                        measurement.record(s.getCurrentTerm(),
                                Attributes.of(AttributeKey.longKey("store"), (long) stateStores.indexOf(s)));
                    }
                });
    }

    /**
     * Record that an agent processed an event.
     */
    public void recordAgentProcessing(String agentName, boolean success) {
        var attrs = Attributes.of(AttributeKey.stringKey("agent"), agentName);
        // A failure increments only the error counter, not the processed counter.
        if (success) {
            agentEventsProcessedCounter.add(1, attrs);
        } else {
            agentEventsErrorsCounter.add(1, attrs);
        }
    }

    /**
     * Synchronize delta-based LLM metrics from the statistics of registered engines, and the
     * dropped-event and Raft command counters from registered trigger managers and state stores.
     *
     * <p>Call this periodically (e.g., every 10 seconds) from a scheduled task or
     * lifecycle hook to keep OTel counters in sync with engine statistics.</p>
     */
    public void syncLlmCounters() {
        for (LlmReasoningEngine engine : llmEngines) {
            var attrs = Attributes.of(AttributeKey.stringKey("model"), engine.getModel());
            // The first sync for an engine starts from zeros, so its whole running total is
            // exported as the first delta.
            long[] prev = prevValues.computeIfAbsent(engine, k -> new long[4]);

            long requests = engine.getTotalRequests();
            long errors = engine.getTotalErrors();
            long input = engine.getTotalInputTokens();
            long output = engine.getTotalOutputTokens();

            // Only growth is added, because OTel counters must not decrease. If an engine's total
            // drops, nothing is added and prev keeps the old value. For example, with prev 100, a
            // total of 40 adds nothing, and a later total of 130 adds 30.
            if (requests > prev[IDX_REQUESTS]) {
                llmRequestsCounter.add(requests - prev[IDX_REQUESTS], attrs);
                prev[IDX_REQUESTS] = requests;
            }
            if (errors > prev[IDX_ERRORS]) {
                llmErrorsCounter.add(errors - prev[IDX_ERRORS], attrs);
                prev[IDX_ERRORS] = errors;
            }
            if (input > prev[IDX_INPUT]) {
                llmInputTokensCounter.add(input - prev[IDX_INPUT], attrs);
                prev[IDX_INPUT] = input;
            }
            if (output > prev[IDX_OUTPUT]) {
                llmOutputTokensCounter.add(output - prev[IDX_OUTPUT], attrs);
                prev[IDX_OUTPUT] = output;
            }
        }
        // Trigger drops and Raft commands are running totals too, synced the same way.
        for (TriggerManager tm : triggerManagers) {
            addGrowth(triggerDroppedEventsCounter, prevTotals.computeIfAbsent(tm, k -> new long[1]), 0,
                    tm.getDroppedEventCount(), Attributes.empty());
        }
        for (DistributedAgentStateStore s : stateStores) {
            long[] prev = prevTotals.computeIfAbsent(s, k -> new long[2]);
            addGrowth(raftCommandsProposedCounter, prev, 0, s.getTotalCommandsProposed(), Attributes.empty());
            addGrowth(raftCommandsCommittedCounter, prev, 1, s.getTotalCommandsCommitted(), Attributes.empty());
        }
    }

    private static void addGrowth(LongCounter counter, long[] prev, int idx, long total, Attributes attrs) {
        if (total > prev[idx]) {
            counter.add(total - prev[idx], attrs);
            prev[idx] = total;
        }
    }

    /**
     * Start a daemon scheduler that periodically syncs LLM counters.
     *
     * @param intervalSeconds sync interval in seconds (non-positive values fall back to {@code 10})
     */
    public void startAutoSync(long intervalSeconds) {
        // A second start is ignored while a scheduler exists. After close, it can be started
        // again.
        if (syncScheduler != null) return;
        // For example, 0 or -5 becomes 10 seconds.
        long interval = intervalSeconds > 0 ? intervalSeconds : DEFAULT_SYNC_INTERVAL_SECONDS;

        syncScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-metrics-sync");
            // Daemon, so the sync thread never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });

        // The first sync runs one interval after start. If syncLlmCounters throws, the executor
        // suppresses all later runs.
        syncScheduler.scheduleAtFixedRate(
                this::syncLlmCounters,
                interval,
                interval,
                TimeUnit.SECONDS
        );
    }

    /**
     * Start a daemon scheduler with the default 10-second sync interval.
     */
    public void startAutoSync() {
        startAutoSync(DEFAULT_SYNC_INTERVAL_SECONDS);
    }

    /**
     * Shut down the periodic sync scheduler, if running.
     */
    @Override
    public void close() {
        ScheduledExecutorService scheduler = this.syncScheduler;
        if (scheduler != null) {
            // No further syncs run, and close does no final sync. Growth since the last run is
            // exported only if syncLlmCounters is called again. Gauges stay registered.
            scheduler.shutdown();
            syncScheduler = null;
        }
    }
}
