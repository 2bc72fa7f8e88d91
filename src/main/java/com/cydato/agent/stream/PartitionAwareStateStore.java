package com.cydato.agent.stream;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.state.AgentCheckpoint;
import com.cydato.agent.state.AgentStateSnapshot;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.state.StateTransaction;
import com.cydato.common.event.StreamEvent;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A decorator for {@link AgentStateStore} that adds partition-awareness.
 * <p>
 * All operations are delegated to the underlying store. In addition, memory
 * writes of the manager's agent made while a {@link PartitionContext} is set are
 * also recorded in the {@link PartitionStateManager} for the current topic and partition.
 */
public final class PartitionAwareStateStore implements AgentStateStore {

    private final AgentStateStore delegate;
    private final PartitionStateManager partitionStateManager;

    /**
     * Creates a partition-aware wrapper around the given state store.
     *
     * @param delegate              the underlying state store
     * @param partitionStateManager the partition state manager
     */
    public PartitionAwareStateStore(AgentStateStore delegate,
                                     PartitionStateManager partitionStateManager) {
        this.delegate = Objects.requireNonNull(delegate);
        this.partitionStateManager = Objects.requireNonNull(partitionStateManager);
    }

    // ── AgentStateStore delegation ────────────────────────────────────────────

    @Override
    public void putMemory(String agentName, String key, Object value) {
        // Store with original key
        delegate.putMemory(agentName, key, value);
        // Also store in PartitionStateManager with partition awareness
        PartitionContext ctx = PartitionContext.current();
        // Only the manager's own agent is recorded, so another agent's write of the same key
        // cannot overwrite its partition state.
        if (ctx != null && agentName.equals(partitionStateManager.agentName())) {
            // The key is stored as given, without agentName. The delegate is written first, so a
            // failure here leaves the delegate already updated.
            partitionStateManager.putState(ctx.topic(), ctx.partition(), key, value);
        }
    }

    @Override
    public Map<String, Object> getMemory(String agentName) {
        // Reads come only from the delegate. Partition-local copies are never merged back in.
        return delegate.getMemory(agentName);
    }

    @Override
    public void clearMemory(String agentName) {
        // Partition state written by putMemory is left in place.
        delegate.clearMemory(agentName);
    }

    @Override
    public void checkpoint(String agentName, StreamEvent lastEvent, List<AgentAction> journal) {
        delegate.checkpoint(agentName, lastEvent, journal);
    }

    @Override
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return delegate.getCheckpoint(agentName);
    }

    @Override
    public AgentStateSnapshot snapshot() {
        return delegate.snapshot();
    }

    @Override
    public void restore(AgentStateSnapshot snapshot) {
        // Restores only the delegate. Partition state is not rebuilt from the snapshot.
        delegate.restore(snapshot);
    }

    @Override
    public StateTransaction beginTransaction(String agentName) {
        return delegate.beginTransaction(agentName);
    }

    // ── Partition state access ───────────────────────────────────────────────

    public PartitionStateManager partitionStateManager() { return partitionStateManager; }
    public AgentStateStore delegate() { return delegate; }
}
