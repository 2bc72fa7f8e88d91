package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * State store for agent execution.
 *
 * <p>Provides two key capabilities:
 * <ol>
 *   <li><b>Checkpoint:</b> record that an event was processed,
 *       allowing the runtime to skip duplicate events on redelivery.</li>
 *   <li><b>Memory:</b> a per-agent key-value store for intermediate state
 *       that survives across invocations.</li>
 * </ol>
 */
public interface AgentStateStore {

    /**
     * Commits a checkpoint for the given agent: records that
     * {@code event} has been successfully processed and persists the
     * resulting {@code actions}.
     *
     * @param agentName the name of the agent that processed the event
     * @param event     the event that was successfully processed
     * @param actions   the actions produced
     */
    void checkpoint(String agentName, StreamEvent event, List<AgentAction> actions);

    /**
     * Returns the most recent checkpoint for the named agent, if one exists.
     * Default: empty (no checkpoint).
     */
    default Optional<AgentCheckpoint> getCheckpoint(String agentName) { return Optional.empty(); }

    /**
     * Returns the agent's current in-memory state.
     *
     * @param agentName the name of the agent
     * @return map of state key-value pairs
     */
    Map<String, Object> getMemory(String agentName);

    /**
     * Stores a state value under the given key for the named agent.
     *
     * @param agentName the name of the agent
     * @param key       state key
     * @param value     value to store
     */
    void putMemory(String agentName, String key, Object value);

    /**
     * Removes all state for the named agent.
     *
     * @param agentName the name of the agent
     */
    void clearMemory(String agentName);

    /**
     * Begins a new state transaction against this store.
     *
     * @param agentName the name of the agent that owns the transaction
     * @return an open StateTransaction
     */
    default StateTransaction beginTransaction(String agentName) {
        // Every implementation gets transactions from this default unless it overrides it. The
        // transaction is bound to this store instance and the given agent name.
        return StateTransaction.begin(this, agentName);
    }

    // ── Snapshot / Restore ────────────────────────────────────────────────

    /**
     * Returns a point-in-time snapshot of all agent state managed by this store.
     * Default returns an empty snapshot (no state).
     */
    default AgentStateSnapshot snapshot() { return AgentStateSnapshot.empty(); }

    /**
     * Restores all agent state from the provided snapshot, replacing existing state.
     * No-op by default.
     *
     * @param snapshot the snapshot to restore from
     */
    default void restore(AgentStateSnapshot snapshot) { }

    // ── Fencing token support ─────────────────────────────────────────────

    /**
     * Returns a new fencing token for the named agent.
     *
     * <p>Default uses a process-local per-agent counter, which is only
     * correct when there is a single writer per agent (single-node mode).
     *
     * @param agentName the agent acquiring leader authority
     * @return new fencing token
     */
    default long acquireFencingToken(String agentName) {
        // Every store that keeps this default draws from the same process-wide
        // FencingTokens.LOCAL. Tokens are not coordinated across nodes, which is why
        // hasGlobalFencingAuthority defaults to false.
        return FencingTokens.LOCAL.acquire(agentName);
    }

    /**
     * Returns the current fencing token for the named agent.
     */
    default long currentFencingToken(String agentName) {
        // Reads the same LOCAL source as acquireFencingToken without issuing a new token.
        // Overriding only one of the two makes acquired and current tokens come from different
        // sources.
        return FencingTokens.LOCAL.current(agentName);
    }

    /**
     * Returns {@code true} if this store can enforce fencing globally across
     * all nodes. Defaults to {@code false}.
     */
    default boolean hasGlobalFencingAuthority() { return false; }
}
