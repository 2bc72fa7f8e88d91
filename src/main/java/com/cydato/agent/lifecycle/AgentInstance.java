package com.cydato.agent.lifecycle;

import com.cydato.agent.reasoning.LlmCallResilience;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.agent.state.AgentCheckpoint;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.common.model.AgentState;
import com.cydato.common.model.ToolResult;
import com.cydato.mcp.gateway.ToolGateway;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Runtime instance of an agent. Encapsulates the agent state machine:
 *
 * <pre>
 * IDLE → EVENT_RECEIVED → CONTEXT_LOADING → REASONING → TOOL_CALLS → DECISION → ACTION → IDLE
 * </pre>
 *
 * <p>Every processed event records a processing trace with a timing breakdown.
 *
 * <p>Failed events are routed to a per-agent dead-letter queue (DLQ) with a bounded size.
 *
 * <p>Role-based gating: standby agents do NOT process events. Only the active (primary)
 * agent processes and checkpoints.
 */
public class AgentInstance {

    private static final Logger log = LoggerFactory.getLogger(AgentInstance.class);

    /** Default maximum time to wait for an agent to process a single event. */
    private static final long DEFAULT_PROCESSING_TIMEOUT_MS = 30_000;

    /** OpenTelemetry tracer for agent processing spans. */
    private static final Tracer TRACER = GlobalOpenTelemetry.getTracer("com.cydato.agent", "1.0.0");

    /** Maximum number of entries in the dead-letter queue per agent. */
    private static final int MAX_DLQ_SIZE = 10_000;

    private final AgentDefinition definition;
    private final ReasoningEngine reasoningEngine;
    private final LlmCallResilience llmResilience;
    private final ToolGateway toolGateway;
    private final AgentStateStore stateStore;
    private final AgentDlqStore dlqStore;
    private final long processingTimeoutMs;
    /**
     * The worker thread (via transition) and pause/resume/promote/demote all write this. The last
     * write wins, so it is a best-effort view of progress.
     */
    private final AtomicReference<AgentState> currentState = new AtomicReference<>(AgentState.IDLE);
    private final AtomicLong totalProcessed = new AtomicLong(0);
    private final AtomicLong totalErrors = new AtomicLong(0);
    /**
     * Single calls are synchronized by the wrapper. Compound steps (check-then-evict, removeIf,
     * copy) still lock this list explicitly.
     */
    private final List<FailedEvent> deadLetterQueue = Collections.synchronizedList(new LinkedList<>());

    /** Whether this agent is paused and should not process events. */
    private volatile boolean paused = false;

    // ---- Role-based gating ----

    /** Role: ACTIVE processes events, STANDBY does not. */
    public enum Role { ACTIVE, STANDBY }

    /** Current role of this agent instance. */
    private volatile Role role = Role.ACTIVE;

    /** Timestamp (epoch ms) of the last heartbeat emitted or received. */
    private volatile long lastHeartbeatMs = System.currentTimeMillis();

    /** Last committed checkpoint offset (or received via heartbeat). */
    private volatile long lastCheckpointOffset = -1;

    /** Tracks how many events are currently being processed (for drain-before-demote). */
    private final AtomicLong inFlightCount = new AtomicLong(0);

    // ---- Latency tracking ----

    /** Circular buffer for latency measurements (last 1024 events). */
    private static final int LATENCY_BUFFER_SIZE = 1024;
    /**
     * Slot is index % 1024. For example, the 1025th event overwrites slot 0.
     */
    private final long[] latencyBuffer = new long[LATENCY_BUFFER_SIZE];
    private final AtomicLong latencyIndex = new AtomicLong(0);

    // ---- Recent processing traces (ring buffer for UI display) ----

    /** Last N processing traces for UI display. */
    private static final int TRACE_BUFFER_SIZE = 50;
    private final ProcessingTrace[] traceBuffer = new ProcessingTrace[TRACE_BUFFER_SIZE];
    private final AtomicLong traceIndex = new AtomicLong(0);

    /**
     * Create a new agent instance without persistent DLQ storage.
     *
     * @param definition      the agent definition
     * @param reasoningEngine the LLM reasoning engine
     * @param toolGateway     the tool execution gateway
     * @param stateStore      the agent state store (used for memory + checkpoints)
     */
    public AgentInstance(AgentDefinition definition, ReasoningEngine reasoningEngine,
                         ToolGateway toolGateway, AgentStateStore stateStore) {
        this(definition, reasoningEngine, toolGateway, stateStore, DEFAULT_PROCESSING_TIMEOUT_MS, AgentDlqStore.NOOP);
    }

    /**
     * Create a new agent instance with a configurable timeout and no persistent DLQ storage.
     *
     * @param definition         the agent definition
     * @param reasoningEngine    the LLM reasoning engine
     * @param toolGateway        the tool execution gateway
     * @param stateStore         the agent state store (used for memory + checkpoints)
     * @param processingTimeoutMs maximum time (ms) to allow event processing before timeout
     */
    public AgentInstance(AgentDefinition definition, ReasoningEngine reasoningEngine,
                         ToolGateway toolGateway, AgentStateStore stateStore,
                         long processingTimeoutMs) {
        this(definition, reasoningEngine, toolGateway, stateStore, processingTimeoutMs, AgentDlqStore.NOOP);
    }

    /**
     * Create a new agent instance with an explicit DLQ store.
     */
    public AgentInstance(AgentDefinition definition, ReasoningEngine reasoningEngine,
                         ToolGateway toolGateway, AgentStateStore stateStore,
                         long processingTimeoutMs, AgentDlqStore dlqStore) {
        this.definition = Objects.requireNonNull(definition, "definition");
        this.reasoningEngine = Objects.requireNonNull(reasoningEngine, "reasoningEngine");
        this.toolGateway = Objects.requireNonNull(toolGateway, "toolGateway");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.dlqStore = Objects.requireNonNull(dlqStore, "dlqStore");
        // A non-positive timeout falls back to the default. For example, 0 or -5 becomes 30_000
        // ms.
        this.processingTimeoutMs = processingTimeoutMs > 0 ? processingTimeoutMs : DEFAULT_PROCESSING_TIMEOUT_MS;
        this.llmResilience = new LlmCallResilience();
    }

    // ---- Pause / Resume ----

    /** Pause this agent. Paused agents ignore incoming events. */
    public void pause() {
        this.paused = true;
        // A running event keeps calling transition, so its later states can replace PAUSED.
        this.currentState.set(AgentState.PAUSED);
        log.info("Agent '{}' PAUSED", definition.getName());
    }

    /** Resume this agent. Resumed agents will process incoming events again. */
    public void resume() {
        this.paused = false;
        this.currentState.set(AgentState.IDLE);
        log.info("Agent '{}' RESUMED", definition.getName());
    }

    /** @return true if this agent is currently paused. */
    public boolean isPaused() {
        return paused;
    }

    // ---- Event processing (auto-checkpoint) ----

    /**
     * Process a streaming event through the full agent lifecycle, including checkpoint.
     *
     * @param event the streaming event
     * @return list of actions decided by the agent
     */
    public List<AgentAction> processEvent(StreamEvent event) {
        return processEvent(event, false);
    }

    /**
     * Process a streaming event through the full agent lifecycle.
     *
     * <p>Standby agents skip processing entirely (they only absorb heartbeats).
     * Paused agents also skip processing.
     *
     * <p>If {@code deferCheckpoint=true}, the caller is responsible for invoking
     * {@link #commitCheckpoint(StreamEvent, List)} once the actions have been dispatched.
     *
     * @param event              the streaming event
     * @param deferCheckpoint    true to skip auto-checkpoint (caller will checkpoint after dispatch)
     * @return list of actions decided by the agent
     */
    public List<AgentAction> processEvent(StreamEvent event, boolean deferCheckpoint) {
        // Standby agents do not process events (role gating)
        if (role == Role.STANDBY) {
            // Standby is checked before pause. Skipped events touch no counter, DLQ, span or
            // in-flight count.
            return List.of();
        }
        // Paused agents do not process events
        if (paused) {
            return List.of();
        }
        // A redelivered event, at or before the checkpointed offset, was processed already.
        if (event.getOffset() >= 0 && stateStore.getCheckpoint(definition.getName())
                .map(cp -> event.getOffset() <= cp.lastOffset()).orElse(false)) {
            log.debug("Agent '{}' skipping already processed event {}", definition.getName(), event.getId());
            return List.of();
        }
        // Incremented only after gating, so skipped events never hold up demoteToStandby's drain.
        inFlightCount.incrementAndGet();
        // Checked again after the increment: a demote that read no event in flight has already set
        // paused, so this event stops here.
        if (paused) {
            inFlightCount.decrementAndGet();
            return List.of();
        }
        String agentName = definition.getName();

        // Set MDC for structured logging
        MDC.put("agentName", agentName);
        // MDC is per thread, so these keys apply to log lines written on this calling thread.
        MDC.put("eventId", event.getId());
        MDC.put("eventType", event.getType());

        log.info("Agent '{}' processing event: {}", agentName, event.getType());

        // OTel span for agent processing
        Span span = TRACER.spanBuilder("agent.processEvent")
                .setSpanKind(SpanKind.INTERNAL)
                .setAttribute(AttributeKey.stringKey("agent.name"), agentName)
                .setAttribute(AttributeKey.stringKey("event.type"), event.getType())
                .setAttribute(AttributeKey.stringKey("event.id"), event.getId())
                .setAttribute(AttributeKey.stringKey("event.topic"), event.getTopic() != null ? event.getTopic() : "")
                .startSpan();

        // Whichever of the task (before it checkpoints) and this thread (when it gives up) sets
        // settled first decides the event's outcome.
        AtomicBoolean settled = new AtomicBoolean(false);
        FutureTask<List<AgentAction>> future = new FutureTask<>(
                () -> doProcessEvent(agentName, event, deferCheckpoint, settled)
        );
        try {
            long startNanos = System.nanoTime();

            // Bound processing time so a poison-pill event cannot block indefinitely.
            // A thread of its own, so cancel(true) interrupts this event's work; the event stays in
            // flight until that thread ends.
            Thread.ofVirtual().start(() -> {
                try {
                    future.run();
                } finally {
                    inFlightCount.decrementAndGet();
                }
            });

            // Exceptions thrown in doProcessEvent arrive here wrapped in ExecutionException.
            List<AgentAction> result;
            try {
                result = future.get(processingTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                if (settled.compareAndSet(false, true)) {
                    future.cancel(true);
                    throw e;
                }
                result = future.get(); // the task settled first and is already checkpointing
            }

            // Measured on the caller thread, so it includes starting the task's thread. Integer
            // division truncates: 2_900_000 ns gives 2 ms.
            long latencyMs = (System.nanoTime() - startNanos) / 1_000_000;
            latencyBuffer[(int) (latencyIndex.getAndIncrement() % LATENCY_BUFFER_SIZE)] = latencyMs;

            // OTel span enrichment
            span.setAttribute(AttributeKey.longKey("agent.actions.count"), result.size());
            span.setAttribute(AttributeKey.longKey("agent.latency.ms"), latencyMs);
            span.setStatus(StatusCode.OK);

            return result;
        } catch (TimeoutException e) {
            totalErrors.incrementAndGet();
            log.error("Agent '{}' processing TIMEOUT after {}ms for event {}", agentName, processingTimeoutMs, event.getId());
            span.setStatus(StatusCode.ERROR, "Timeout after " + processingTimeoutMs + "ms");
            // ERROR is immediately followed by IDLE, so callers polling the state will rarely see
            // ERROR.
            transition(AgentState.ERROR);
            transition(AgentState.IDLE);
            addToDeadLetterQueue(event, "Timeout after " + processingTimeoutMs + "ms");
            return List.of();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. An interrupted event is counted as an error but not
            // added to the DLQ.
            Thread.currentThread().interrupt();
            if (settled.compareAndSet(false, true)) {
                future.cancel(true);
            }
            totalErrors.incrementAndGet();
            span.setStatus(StatusCode.ERROR, "Interrupted");
            transition(AgentState.IDLE);
            return List.of();
        } catch (ExecutionException e) {
            totalErrors.incrementAndGet();
            // The cause message may be null, and then the DLQ reason is null too.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("Agent '{}' error processing event: {}", agentName, cause.getMessage(), cause);
            span.setStatus(StatusCode.ERROR, cause.getMessage());
            transition(AgentState.ERROR);
            transition(AgentState.IDLE);
            addToDeadLetterQueue(event, cause.getMessage());
            return List.of();
        } finally {
            // The in-flight count is released by the task's thread when it ends. The MDC keys are
            // cleared so a reused caller thread does not carry them into the next event.
            span.end();
            MDC.remove("agentName");
            MDC.remove("eventId");
            MDC.remove("eventType");
        }
    }

    /**
     * Internal event processing implementation.
     */
    private List<AgentAction> doProcessEvent(String agentName, StreamEvent event, boolean deferCheckpoint,
                                             AtomicBoolean settled) {
        // Timestamps t0..t5 mark phase boundaries. Each phase time is the nanosecond difference /
        // 1_000_000, truncated.
        long t0 = System.nanoTime();

        // 1. Event received
        transition(AgentState.EVENT_RECEIVED);
        Map<String, Object> eventContext = extractMetadata(event);
        long t1 = System.nanoTime();

        // 2. Context loading
        transition(AgentState.CONTEXT_LOADING);
        Map<String, Object> fullContext = loadContext(agentName, eventContext);
        long t2 = System.nanoTime();

        // 3. Reasoning (through the resilience wrapper)
        transition(AgentState.REASONING);
        ReasoningResult reasoning = llmResilience.execute(
                "LLM.reason[" + agentName + "]",
                () -> reasoningEngine.reason(definition, fullContext)
        );
        long t3 = System.nanoTime();

        // 4. Tool calls
        transition(AgentState.TOOL_CALLS);
        List<ToolResult> toolResults = llmResilience.execute(
                "tools[" + agentName + "]",
                () -> executeTools(agentName, reasoning.getToolCalls())
        );
        long t4 = System.nanoTime();

        // 5. Decision
        transition(AgentState.DECISION);
        fullContext.put("tool_results", toolResults);
        // Actions are taken as reasoning returned them; tool results do not change them.
        List<AgentAction> actions = reasoning.getActions();

        // 6. Action
        transition(AgentState.ACTION);
        log.info("Agent '{}' decided on {} action(s)", agentName, actions.size());
        long t5 = System.nanoTime();

        // A timed-out or interrupted caller gave up on this event: neither checkpoint nor count it.
        if (!settled.compareAndSet(false, true)) {
            throw new CancellationException("Agent '" + agentName + "' gave up on event " + event.getId());
        }

        // 7. Checkpoint — only auto-checkpoint when deferCheckpoint=false;
        // otherwise the caller calls commitCheckpoint() itself.
        if (!deferCheckpoint) {
            // An exception from the checkpoint surfaces as ExecutionException in processEvent. The
            // event then goes to the DLQ and is not counted as processed.
            commitCheckpoint(event, actions);
        }

        // Counted only after every stage, and the checkpoint when not deferred, has succeeded.
        totalProcessed.incrementAndGet();

        // t5 is taken before the checkpoint, so totalMs and the per-phase times exclude checkpoint
        // time.
        long totalMs = (t5 - t0) / 1_000_000;
        // Only the first action is summarised; the count is recorded separately.
        String actionSummary = actions.isEmpty() ? "no-action" : actions.get(0).type() + ": " + actions.get(0).target();

        // Record processing trace for UI display
        traceBuffer[(int) (traceIndex.getAndIncrement() % TRACE_BUFFER_SIZE)] = new ProcessingTrace(
            event.getId(), event.getType(), event.getTopic(), agentName,
            System.currentTimeMillis(), totalMs,
            (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000,
            (t3 - t2) / 1_000_000, (t4 - t3) / 1_000_000,
            (t5 - t4) / 1_000_000,
            reasoning.getReasoning(), actionSummary,
            actions.size(), toolResults.size(), "success"
        );

        transition(AgentState.IDLE);
        return actions;
    }

    /**
     * Commit a checkpoint for a successfully processed event.
     *
     * <p>Invoked either from {@link #processEvent(StreamEvent, boolean)} (when
     * {@code deferCheckpoint=false}) or directly by the caller after dispatch.
     *
     * @param event   the source event whose offset becomes the new checkpoint
     * @param actions the actions executed for this event
     */
    public void commitCheckpoint(StreamEvent event, List<AgentAction> actions) {
        // The store is written first, so if it throws, lastCheckpointOffset keeps its previous
        // value.
        stateStore.checkpoint(definition.getName(), event, actions);
        this.lastCheckpointOffset = event.getOffset();
    }

    /**
     * Extract metadata from the stream event into a context map.
     */
    private Map<String, Object> extractMetadata(StreamEvent event) {
        // HashMap accepts the null topic, key or headers the event may carry. getTimestamp() must
        // be non-null for toString.
        Map<String, Object> context = new HashMap<>();
        context.put("event_id", event.getId());
        context.put("event_type", event.getType());
        context.put("event_topic", event.getTopic());
        context.put("event_key", event.getKey());
        context.put("event_timestamp", event.getTimestamp().toString());
        context.put("headers", event.getHeaders());
        if (event.getPayload() != null) {
            // Bytes are decoded as UTF-8, with malformed sequences replaced. Without a payload the
            // key is absent rather than null.
            context.put("payload", new String(event.getPayload(), StandardCharsets.UTF_8));
        }
        return context;
    }

    /**
     * Load the full context for reasoning, including agent memory.
     *
     * <p>Memory is loaded from {@link AgentStateStore#getMemory(String)} and injected
     * into the context.
     */
    private Map<String, Object> loadContext(String agentName, Map<String, Object> eventContext) {
        // Copied so the caller's event context map is not mutated.
        Map<String, Object> fullContext = new HashMap<>(eventContext);

        // Inject agent memory from state store
        Map<String, Object> memory = stateStore.getMemory(agentName);
        // With no stored memory, the "memory" key is omitted entirely.
        if (memory != null) {
            fullContext.put("memory", memory);
        }

        fullContext.put("agent_name", agentName);
        fullContext.put("agent_description", definition.getDescription());
        fullContext.put("available_tools", definition.getTools());
        fullContext.put("available_actions", definition.getActions());
        return fullContext;
    }

    /**
     * Execute tool calls chosen by the LLM via the ToolGateway.
     */
    private List<ToolResult> executeTools(String agentName, List<ReasoningResult.ToolCall> toolCalls) {
        // Null or empty returns immediately without calling the gateway.
        if (toolCalls == null || toolCalls.isEmpty()) {
            return List.of();
        }
        List<ToolGateway.ToolCall> gatewayCalls = new ArrayList<>(toolCalls.size());
        for (ReasoningResult.ToolCall call : toolCalls) {
            gatewayCalls.add(new ToolGateway.ToolCall(call.toolName(), call.input()));
        }
        // join blocks the worker thread until the whole batch finishes. A failed batch is rethrown
        // as CompletionException.
        return toolGateway.executeBatchAsync(agentName, gatewayCalls).join();
    }

    /**
     * Transition to a new state and log it.
     */
    private void transition(AgentState newState) {
        // getAndSet returns the prior state, used only for the debug log.
        AgentState previous = currentState.getAndSet(newState);
        log.debug("Agent '{}': {} -> {}", definition.getName(), previous, newState);
    }

    /**
     * Add a failed event to the dead-letter queue.
     * If the queue is full, the oldest entry is dropped.
     */
    private void addToDeadLetterQueue(StreamEvent event, String reason) {
        // The lock covers size check, eviction, add and save, so concurrent failures cannot push
        // the queue past MAX_DLQ_SIZE. Store writes are serialized too.
        synchronized (deadLetterQueue) {
            if (deadLetterQueue.size() >= MAX_DLQ_SIZE) {
                // Eviction happens only in memory; the persistent store is not asked to remove the
                // dropped entry.
                deadLetterQueue.removeFirst();
            }
            FailedEvent entry = new FailedEvent(event.getId(), event.getType(), event.getTopic(),
                    reason, System.currentTimeMillis());
            deadLetterQueue.add(entry);
            // Persist to the DLQ store together with the raw payload for replay.
            dlqStore.save(definition.getName(), entry, event.getPayload());
        }
        // Size is read after the lock is released, so it may already include later changes.
        log.warn("Agent '{}' event {} added to dead-letter queue (reason: {}). DLQ size: {}",
                definition.getName(), event.getId(), reason, deadLetterQueue.size());
    }

    /** Read-only view of the dead-letter queue (from the persistent store, includes payload bytes). */
    public List<AgentDlqStore.StoredDlqEntry> getPersistedDlqEntries() {
        // Read from the store on each call; with the NOOP store this is always empty.
        return dlqStore.load(definition.getName());
    }

    /** Remove a single entry from both in-memory and persistent DLQ stores. */
    public boolean removeDlqEntry(String eventId) {
        synchronized (deadLetterQueue) {
            // Removes every in-memory entry with this id. The return value reflects only the
            // persistent store.
            deadLetterQueue.removeIf(e -> e.eventId().equals(eventId));
        }
        return dlqStore.remove(definition.getName(), eventId);
    }

    /** Clear all DLQ entries from both in-memory and persistent stores. */
    public int clearDlq() {
        synchronized (deadLetterQueue) {
            deadLetterQueue.clear();
        }
        // Returns the store's count, not how many in-memory entries were cleared; NOOP returns 0.
        return dlqStore.clear(definition.getName());
    }

    // ---- Role-based gating / Heartbeat ----

    /**
     * Emit a heartbeat.
     *
     * @return the current checkpoint offset (piggybacked on heartbeat)
     */
    public long emitHeartbeat() {
        this.lastHeartbeatMs = System.currentTimeMillis();
        // Returns -1 until a checkpoint is committed, received or loaded.
        return lastCheckpointOffset;
    }

    /**
     * Receive a heartbeat from the primary (standby side).
     * Also absorbs the checkpoint offset for log replay position.
     *
     * @param primaryOffset the checkpoint offset from the heartbeat payload
     */
    public void onHeartbeatReceived(long primaryOffset) {
        this.lastHeartbeatMs = System.currentTimeMillis();
        // The offset is taken without comparison, so it can move backwards if heartbeats arrive
        // out of order.
        this.lastCheckpointOffset = primaryOffset;
    }

    /**
     * @return milliseconds since the last heartbeat was received/emitted.
     */
    public long getTimeSinceLastHeartbeatMs() {
        return System.currentTimeMillis() - lastHeartbeatMs;
    }

    /**
     * Set this agent's role (ACTIVE or STANDBY).
     *
     * @param newRole the new role
     */
    public void setRole(Role newRole) {
        Role old = this.role;
        // Changes only the role: no drain, and paused is left untouched.
        this.role = newRole;
        log.info("Agent '{}' role changed: {} → {}", definition.getName(), old, newRole);
    }

    /** @return current role */
    public Role getRole() { return role; }

    /**
     * Promote this standby agent to active. Resumes processing from the last committed checkpoint.
     *
     * @return the offset to resume from
     */
    public long promoteToActive() {
        this.role = Role.ACTIVE;
        // Clears the pause set by demoteToStandby; otherwise a promoted agent would still skip
        // events.
        this.paused = false;
        this.lastHeartbeatMs = System.currentTimeMillis();
        this.currentState.set(AgentState.IDLE);

        // Read resume offset from the stored checkpoint
        Optional<AgentCheckpoint> checkpoint = stateStore.getCheckpoint(definition.getName());
        // Uses the stored checkpoint, replacing any heartbeat-received offset. -1 when none is
        // stored.
        long resumeOffset = checkpoint.map(AgentCheckpoint::lastOffset).orElse(-1L);
        this.lastCheckpointOffset = resumeOffset;

        log.info("Agent '{}' PROMOTED to ACTIVE (resumeOffset={})", definition.getName(), resumeOffset);
        return resumeOffset;
    }

    /**
     * Demote this agent to standby, then wait for in-flight events to complete.
     *
     * @param drainTimeoutMs max time to wait for in-flight events
     * @return true if drained successfully, false if timed out
     */
    public boolean demoteToStandby(long drainTimeoutMs) {
        // Paused is set first so new processEvent calls return early before the role changes.
        this.paused = true; // stop accepting new events first
        this.role = Role.STANDBY;

        // With drainTimeoutMs of 0 or less, the loop never waits and the count is checked once.
        long deadline = System.currentTimeMillis() + drainTimeoutMs;
        while (inFlightCount.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                // Polls every 10 ms. For example, a 1000 ms timeout allows roughly 100 checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Interruption ends the wait early, with the flag restored.
                break;
            }
        }

        boolean drained = inFlightCount.get() == 0;
        if (drained) {
            log.info("Agent '{}' DEMOTED to STANDBY (drain complete)", definition.getName());
        } else {
            log.warn("Agent '{}' DEMOTED to STANDBY (drain timeout, {} in-flight)",
                    definition.getName(), inFlightCount.get());
        }
        // State is IDLE whether or not the drain finished, and paused stays true until promotion
        // or resume.
        this.currentState.set(AgentState.IDLE);
        return drained;
    }

    /** @return the offset to resume from (last committed checkpoint). */
    public long getLastCheckpointOffset() { return lastCheckpointOffset; }

    /** @return number of events currently in-flight. */
    public long getInFlightCount() { return inFlightCount.get(); }

    /**
     * @return the current state of this agent instance.
     */
    public AgentState getCurrentState() {
        return currentState.get();
    }

    /**
     * @return the agent definition.
     */
    public AgentDefinition getDefinition() {
        return definition;
    }

    /**
     * @return total number of events processed.
     */
    public long getTotalProcessed() {
        return totalProcessed.get();
    }

    /**
     * @return total number of processing errors.
     */
    public long getTotalErrors() {
        return totalErrors.get();
    }

    /**
     * @return the LLM call resilience wrapper for this agent.
     */
    public LlmCallResilience getLlmResilience() {
        return llmResilience;
    }

    /**
     * @return an unmodifiable copy of the dead-letter queue.
     */
    public List<FailedEvent> getDeadLetterQueue() {
        synchronized (deadLetterQueue) {
            return List.copyOf(deadLetterQueue);
        }
    }

    /**
     * @return the number of entries in the dead-letter queue.
     */
    public int getDeadLetterQueueSize() {
        // No explicit lock is needed for a single size() on the synchronized wrapper.
        return deadLetterQueue.size();
    }

    // ---- Latency observability ----

    /**
     * @return average processing latency in milliseconds (over last 1024 events).
     */
    public long getAvgLatencyMs() {
        // Before 1024 events, only slots 0..n-1 are filled; after that, all 1024 hold recent
        // values.
        long count = Math.min(latencyIndex.get(), LATENCY_BUFFER_SIZE);
        if (count == 0) return 0;
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += latencyBuffer[i];
        }
        // Integer division: a sum of 10 over 4 events gives 2.
        return sum / count;
    }

    /**
     * @return p99 processing latency in milliseconds (over last 1024 events). Returns 0 if no data.
     */
    public long getP99LatencyMs() {
        return getLatencyPercentile(0.99);
    }

    /**
     * Compute the given percentile of processing latencies.
     *
     * @param percentile value between 0.0 and 1.0 (e.g., 0.99 for p99)
     * @return latency in milliseconds at that percentile
     */
    public long getLatencyPercentile(double percentile) {
        int count = (int) Math.min(latencyIndex.get(), LATENCY_BUFFER_SIZE);
        if (count == 0) return 0;
        long[] sorted = new long[count];
        System.arraycopy(latencyBuffer, 0, sorted, 0, count);
        Arrays.sort(sorted);
        // floor(p * count), clamped to the last index. For example, p 0.99 with 200 samples gives
        // index 198; p 1.0 clamps to count - 1.
        int idx = Math.min((int) (percentile * count), count - 1);
        return sorted[idx];
    }

    // ---- Recent processing traces (for UI display) ----

    /**
     * Get the most recent processing traces (ring buffer, newest first).
     */
    public List<ProcessingTrace> getRecentTraces() {
        // Ring slots are not in time order once wrapped, hence the sort by timestamp, newest
        // first.
        int count = (int) Math.min(traceIndex.get(), TRACE_BUFFER_SIZE);
        ArrayList<ProcessingTrace> traces = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ProcessingTrace t = traceBuffer[i];
            if (t != null) traces.add(t);
        }
        traces.sort((a, b) -> Long.compare(b.timestampMs(), a.timestampMs()));
        return traces;
    }

    /**
     * Represents an event that failed processing and was moved to the dead-letter queue.
     *
     * @param eventId       the originating event ID
     * @param eventType     the event type
     * @param topic         the event's source topic
     * @param failureReason description of why processing failed
     * @param failedAtMs    timestamp when the failure occurred (epoch ms)
     */
    public record FailedEvent(String eventId, String eventType, String topic,
                              String failureReason, long failedAtMs) {}

    /**
     * Snapshot of a single event's processing trace with timing breakdown.
     */
    public record ProcessingTrace(
            String eventId,
            String eventType,
            String eventTopic,
            String agentName,
            long timestampMs,
            long totalDurationMs,
            long extractMs,
            long contextLoadMs,
            long reasoningMs,
            long toolCallMs,
            long decisionMs,
            String reasoning,
            String action,
            int actionCount,
            int toolCallCount,
            String status
    ) {}
}
