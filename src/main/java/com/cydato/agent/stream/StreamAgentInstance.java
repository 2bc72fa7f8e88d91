package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.LocalKeyPartitioner;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime incarnation of a stream-processing agent.
 *
 * <p>Wraps an {@link AgentInstance} and a user-defined {@link StreamOperators.StreamPipeline},
 * providing a data-plane event path that runs each event directly through the
 * pipeline instead of the delegate agent.
 *
 * <p>Each event is processed through the pipeline operators synchronously, producing
 * output events that are emitted as {@link AgentAction}s. State changes are
 * written via the underlying AgentStateStore.
 *
 * <p><b>Partition-aware processing:</b> Each instance can be assigned a {@link KeyPartitioner}
 * that determines which partitions this instance is responsible for. When shard ownership
 * enforcement is enabled, events from foreign partitions are silently skipped. Window and
 * CEP engines use the partition-namespaced {@link PartitionStateManager}.
 */
public final class StreamAgentInstance {

    private static final Logger log = LoggerFactory.getLogger(StreamAgentInstance.class);

    private final AgentInstance delegate;
    private final StreamOperators.StreamPipeline pipeline;
    private final StreamReasoningEngine streamEngine;
    private final String outputTopic;
    private final String agentName;
    private final AgentStateStore stateStore;
    /**
     * Filled by discoverEngines in the constructor and by the register methods. Used for metrics,
     * partition restore and close.
     */
    private final List<WindowEngine> windowEngines = new ArrayList<>();
    private final List<CEPEngine> cepEngines = new ArrayList<>();
    private final PartitionStateManager partitionStateManager;

    // Throughput counters
    private final AtomicLong eventsIn = new AtomicLong(0);
    private final AtomicLong eventsOut = new AtomicLong(0);
    private final AtomicLong patternsMatched = new AtomicLong(0);
    private final AtomicLong totalProcessingNanos = new AtomicLong(0);
    /**
     * Skipped events are still counted in eventsIn, and their elapsed time goes into
     * totalProcessingNanos, so they lower the average latency.
     */
    private final AtomicLong foreignShardSkips = new AtomicLong(0);

    // Stateful field tracking
    private final Map<String, AtomicLong> stateChanges = new ConcurrentHashMap<>();

    // KeyPartitioner — determines which partitions this instance owns
    private volatile KeyPartitioner keyPartitioner = new LocalKeyPartitioner();

    // When true, events from foreign partitions are skipped
    private final AtomicBoolean enforceShardOwnership = new AtomicBoolean(false);

    /**
     * Order matters here. The StreamReasoningEngine must exist before the delegate that receives
     * it. partitionStateManager must be assigned before discoverEngines hands it to each engine.
     */
    public StreamAgentInstance(AgentDefinition definition,
                                StreamOperators.StreamPipeline pipeline,
                                AgentStateStore stateStore,
                                ToolGateway toolGateway,
                                String outputTopic) {
        this.agentName = definition.getName();
        this.outputTopic = outputTopic;
        this.stateStore = stateStore;
        this.pipeline = Objects.requireNonNull(pipeline);

        // Build the underlying StreamReasoningEngine with this agent's pipeline
        this.streamEngine = new StreamReasoningEngine();
        this.streamEngine.registerPipeline(agentName, pipeline, outputTopic);

        // Build the underlying AgentInstance for state management and tool execution
        this.delegate = new AgentInstance(definition, streamEngine, toolGateway, stateStore);

        // Create the partition-aware state manager
        this.partitionStateManager = new PartitionStateManager(agentName, stateStore);

        // Discover window/CEP engines from pipeline and wire them to the manager
        discoverEngines();

        log.info("StreamAgentInstance '{}' created: {} operators, outputTopic='{}'",
                agentName, pipeline.size(), outputTopic);
    }

    /**
     * Processes a single event through the pipeline.
     *
     * <p>If {@code enforceShardOwnership} is enabled, checks whether the event's
     * partition is owned by this instance before processing. Foreign-partition
     * events are silently skipped.
     *
     * @param event the input stream event
     * @return list of AgentActions to emit (one per pipeline output)
     */
    public List<AgentAction> processEvent(StreamEvent event) {
        // The clock starts before the ownership gate, so skipped events also add their elapsed
        // time.
        long startNanos = System.nanoTime();
        eventsIn.incrementAndGet();

        // --- Shard ownership gate ---
        if (enforceShardOwnership.get()) {
            String topic = event.getTopic();
            int partition = event.getPartition();
            // Events with no topic or a negative partition are never gated and are always
            // processed.
            if (topic != null && partition >= 0) {
                // The volatile partitioner is read per event, so a setKeyPartitioner call applies
                // from the next event.
                Set<Integer> owned = keyPartitioner.shardsForThisNode(topic);
                if (!owned.contains(partition)) {
                    foreignShardSkips.incrementAndGet();
                    totalProcessingNanos.addAndGet(System.nanoTime() - startNanos);
                    return List.of();
                }
            }
        }

        // Set partition context for window engines and PartitionStateManager
        PartitionContext.set(event.getTopic(), event.getPartition());
        // PartitionContext is set just before the try so that the finally block always clears it,
        // even when the pipeline throws.
        try {
            // Run event through the pipeline
            List<StreamEvent> outputs = pipeline.execute(event);

            // Convert outputs to AgentActions
            List<AgentAction> actions = new ArrayList<>();
            for (StreamEvent output : outputs) {
                // An output's own topic takes precedence; outputTopic is only the fallback for
                // outputs without one.
                String topic = output.getTopic() != null ? output.getTopic() : outputTopic;
                Map<String, Object> data = buildActionData(output);

                actions.add(AgentAction.emitEvent(topic, output.getType(), data,
                        "Stream pipeline output"));

                // Counted as each action is built. If a later step throws, these increments remain
                // even though an empty list is returned.
                eventsOut.incrementAndGet();

                // Track pattern matches
                if (StreamOperators.PATTERN_MATCH_TYPE.equals(output.getType())) {
                    // Pattern matches are recognised only by the exact type string
                    // "pattern_match".
                    patternsMatched.incrementAndGet();
                }
            }

            // The changelog write and checkpoint run only after every output has been converted,
            // and the checkpoint receives the input event with its full action list.
            writeStateChangelog(event, outputs.size());
            stateStore.checkpoint(agentName, event, actions);

            return actions;

        } catch (Exception e) {
            // Any exception, including one from the state store, is logged and swallowed. The
            // caller gets no actions and cannot tell a failure from an event that produced no
            // output.
            log.error("StreamAgentInstance '{}' failed to process event {}", agentName, event.getId(), e);
            // Return empty actions on failure
            return List.of();
        } finally {
            PartitionContext.clear();
            // Elapsed time is added on both success and failure.
            totalProcessingNanos.addAndGet(System.nanoTime() - startNanos);
        }
    }

    /**
     * Processes an event through the delegate agent instance (full ReasoningEngine path).
     * This is NOT the default path.
     */
    public List<AgentAction> processEventFull(StreamEvent event) {
        // Bypasses the ownership gate, PartitionContext and timing, yet still increments eventsIn,
        // which is the divisor for average latency.
        eventsIn.incrementAndGet();
        return delegate.processEvent(event);
    }

    /**
     * Recovers state from changelog events.
     *
     * @param changelogEvents the changelog events to replay for state restoration
     */
    public void recoverState(List<StreamEvent> changelogEvents) {
        // Null and empty are both treated as nothing to recover.
        if (changelogEvents == null || changelogEvents.isEmpty()) {
            log.info("StreamAgentInstance '{}': no changelog events for recovery", agentName);
            return;
        }

        int recovered = 0;
        for (StreamEvent event : changelogEvents) {
            // Events with an empty payload are skipped without a log entry and are not counted.
            if (event.payloadLength() > 0) {
                try {
                    // Parse state update from changelog payload
                    String payload = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                    // JSON object parsing for state restoration
                    var mapper = new ObjectMapper();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> state = mapper.readValue(payload, Map.class);
                    for (var entry : state.entrySet()) {
                        // Events are applied in list order, so a later changelog event overwrites
                        // earlier values for the same key.
                        stateStore.putMemory(agentName, entry.getKey(), entry.getValue());
                    }
                    // Counts changelog events applied, not individual keys.
                    recovered++;
                } catch (Exception e) {
                    log.warn("Failed to restore state from changelog event {}", event.getId(), e);
                }
            }
        }

        log.info("StreamAgentInstance '{}': recovered {} state entries from changelog",
                agentName, recovered);
    }

    /** Returns the {@link PartitionStateManager} for this agent instance. */
    public PartitionStateManager partitionStateManager() {
        return partitionStateManager;
    }

    /**
     * Called when partitions are assigned.
     * Triggers state recovery for each assigned partition.
     */
    public void onPartitionsAssigned(List<PartitionStateManager.TopicPartition> assigned) {
        // The manager handles the assignment before any window engine restores state for those
        // partitions.
        partitionStateManager.onPartitionsAssigned(assigned);

        // Restore window state per partition
        for (var tp : assigned) {
            for (WindowEngine we : windowEngines) {
                we.restoreWindowsFromPartition(tp.topic(), tp.partition());
            }
        }

        log.info("Agent '{}': {} partitions assigned, {} total state entries restored",
                agentName, assigned.size(), partitionStateManager.totalStateEntries());
    }

    /**
     * Called when partitions are revoked.
     * Flushes state to changelog.
     */
    public void onPartitionsRevoked(List<PartitionStateManager.TopicPartition> revoked) {
        partitionStateManager.onPartitionsRevoked(revoked);
        log.info("Agent '{}': {} partitions revoked, state flushed to changelog",
                agentName, revoked.size());
    }

    /**
     * Called when partitions are lost.
     * Local state is discarded.
     */
    public void onPartitionsLost(List<PartitionStateManager.TopicPartition> lost) {
        partitionStateManager.onPartitionsLost(lost);
        log.warn("Agent '{}': {} partitions lost, local state discarded", agentName, lost.size());
    }

    /**
     * Pauses the delegate agent instance.
     */
    public void pause() {
        delegate.pause();
    }

    /**
     * Resumes the agent instance.
     */
    public void resume() {
        delegate.resume();
    }

    /**
     * Returns whether the agent is paused.
     */
    public boolean isPaused() {
        return delegate.isPaused();
    }

    /**
     * Closes the agent instance and all its window engines.
     */
    public void close() {
        for (WindowEngine we : windowEngines) {
            we.close();
        }
        log.info("StreamAgentInstance '{}' closed", agentName);
    }

    // --- Metrics ---

    public long getEventsIn() { return eventsIn.get(); }
    public long getEventsOut() { return eventsOut.get(); }
    public long getPatternsMatched() { return patternsMatched.get(); }

    public int getActiveWindowCount() {
        int total = 0;
        for (WindowEngine we : windowEngines) {
            total += we.activeWindowCount();
        }
        return total;
    }

    public int getActivePatternMatchCount() {
        int total = 0;
        for (CEPEngine ce : cepEngines) {
            total += ce.activeMatchCount();
        }
        return total;
    }

    public double getAvgProcessingLatencyMs() {
        long in = eventsIn.get();
        // The guard avoids 0/0 producing NaN before any event arrives.
        if (in == 0) return 0.0;
        // Example: 3 events totalling 4,500,000 ns gives 4.5 ms / 3 = 1.5 ms.
        return (totalProcessingNanos.get() / 1_000_000.0) / in;
    }

    public Map<String, Object> getMetrics() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("eventsIn", eventsIn.get());
        metrics.put("eventsOut", eventsOut.get());
        metrics.put("activeWindows", getActiveWindowCount());
        metrics.put("patternsMatched", patternsMatched.get());
        metrics.put("activePatternMatches", getActivePatternMatchCount());
        metrics.put("avgProcessingLatencyMs", getAvgProcessingLatencyMs());
        metrics.put("foreignShardSkips", foreignShardSkips.get());
        metrics.put("partitioner", keyPartitioner.name());
        metrics.put("enforceShardOwnership", enforceShardOwnership.get());
        return metrics;
    }

    // --- Accessors ---

    public AgentInstance getDelegate() { return delegate; }
    public AgentDefinition getDefinition() { return delegate.getDefinition(); }
    public String getAgentName() { return agentName; }
    public String getOutputTopic() { return outputTopic; }
    public StreamOperators.StreamPipeline getPipeline() { return pipeline; }

    // --- Private helpers ---

    /**
     * Discovers and registers window and CEP engines from the pipeline
     * so they can be partition-namespaced and managed by the
     * {@link PartitionStateManager}.
     */
    private void discoverEngines() {
        for (var op : pipeline.getOperators()) {
            // The two checks are independent, so an operator matching both types is registered as
            // both a window and a CEP engine.
            if (op instanceof StreamOperators.WindowOperator wop) {
                WindowEngine we = wop.engine();
                windowEngines.add(we);
                // Wire the partition state manager so window state is namespaced
                we.setPartitionStateManager(partitionStateManager);
            }
            if (op instanceof StreamOperators.CEPOperator cop) {
                CEPEngine ce = cop.engine();
                cepEngines.add(ce);
                ce.setPartitionStateManager(partitionStateManager);
            }
        }
        if (!windowEngines.isEmpty() || !cepEngines.isEmpty()) {
            log.info("Agent '{}': discovered {} window engines, {} CEP engines — partition state wired",
                    agentName, windowEngines.size(), cepEngines.size());
        }
    }

    static Map<String, Object> buildActionData(StreamEvent output) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("event_id", output.getId());
        data.put("event_type", output.getType());
        data.put("event_key", output.getKey());
        data.put("timestamp", output.getTimestampEpochMillis());
        if (output.payloadLength() > 0) {
            // The payload is decoded as UTF-8 and omitted entirely when it is empty.
            data.put("payload", new String(output.payloadDirect(), StandardCharsets.UTF_8));
        }
        return data;
    }

    private void writeStateChangelog(StreamEvent inputEvent, int outputCount) {
        // Track state changes for this event
        stateChanges.computeIfAbsent("processed", k -> new AtomicLong(0)).incrementAndGet();
        stateChanges.computeIfAbsent("emitted", k -> new AtomicLong(0)).addAndGet(outputCount);

        // Write compact state snapshot to the state store
        String changelogKey = "__agent/" + agentName + "/state";
        Map<String, Object> stateEntry = new LinkedHashMap<>();
        stateEntry.put("lastEventId", inputEvent.getId());
        stateEntry.put("lastEventOffset", inputEvent.getOffset());
        stateEntry.put("lastEventTimestamp", inputEvent.getTimestampEpochMillis());
        // These totals come from the instance-wide counters, so they include skipped events and
        // processEventFull calls.
        stateEntry.put("totalProcessed", eventsIn.get());
        stateEntry.put("totalEmitted", eventsOut.get());

        stateStore.putMemory(agentName, changelogKey, stateEntry);
    }

    // --- KeyPartitioner ---

    /**
     * Sets the KeyPartitioner for this agent instance and propagates it
     * to all KeyByOperator instances in the pipeline.
     *
     * @param partitioner the partitioner to use
     */
    public void setKeyPartitioner(KeyPartitioner partitioner) {
        this.keyPartitioner = Objects.requireNonNull(partitioner, "partitioner");
        // Every KeyByOperator receives the same partitioner instance that the ownership gate uses.
        for (StreamOperators.StreamOperator op : pipeline.getOperators()) {
            if (op instanceof StreamOperators.KeyByOperator kop) {
                kop.setPartitioner(partitioner);
            }
        }
    }

    /** Returns the current KeyPartitioner. */
    public KeyPartitioner getKeyPartitioner() {
        return keyPartitioner;
    }

    /**
     * Enables or disables shard ownership enforcement.
     * When true, events from partitions not owned by this instance are skipped.
     */
    public void setEnforceShardOwnership(boolean enforce) {
        // Applies from the next processEvent call; events already past the gate are unaffected.
        this.enforceShardOwnership.set(enforce);
    }

    /** Returns the count of events skipped due to foreign shard ownership. */
    public long getForeignShardSkips() {
        return foreignShardSkips.get();
    }

    /** Register a WindowEngine (for partition-scoped state). */
    public void registerWindowEngine(WindowEngine engine) {
        // Unlike discovered engines, engines registered here are not given the
        // PartitionStateManager by this class.
        windowEngines.add(Objects.requireNonNull(engine));
    }

    /** Register a CEPEngine (for partition-scoped state). */
    public void registerCEPEngine(CEPEngine engine) {
        cepEngines.add(Objects.requireNonNull(engine));
    }
}
