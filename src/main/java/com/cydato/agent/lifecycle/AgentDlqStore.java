package com.cydato.agent.lifecycle;

import java.util.List;

/**
 * Durable storage for agent dead-letter queue entries, so failed events can be inspected
 * and replayed after the fact.
 */
public interface AgentDlqStore {

    /**
     * Persist a failed event.
     *
     * @param agentName the agent the failure belongs to
     * @param entry     the failure metadata (eventId / type / topic / reason / failedAt)
     * @param payload   the raw event payload bytes (may be null if not available)
     */
    void save(String agentName, AgentInstance.FailedEvent entry, byte[] payload);

    /**
     * Load all DLQ entries for an agent. The form returned here includes the
     * raw payload so callers can re-publish for replay.
     */
    List<StoredDlqEntry> load(String agentName);

    /**
     * Remove a single entry.
     *
     * @return true if an entry was removed
     */
    boolean remove(String agentName, String eventId);

    /**
     * Remove every DLQ entry for an agent.
     *
     * @return the number of entries removed
     */
    int clear(String agentName);

    /**
     * @return total number of stored DLQ entries for this agent
     */
    int size(String agentName);

    /**
     * Stored entry = {@link AgentInstance.FailedEvent} + raw payload bytes for replay.
     */
    record StoredDlqEntry(AgentInstance.FailedEvent entry, byte[] payload) {}

    /**
     * No-op implementation used when no persistent store is configured. Failures still
     * accumulate in the agent's in-memory queue.
     */
    AgentDlqStore NOOP = new AgentDlqStore() {
        // Everything here is a no-op or reports empty, so persisted views stay empty even while
        // the in-memory queue has entries.
        @Override public void save(String agentName, AgentInstance.FailedEvent entry, byte[] payload) { /* no-op */ }
        @Override public List<StoredDlqEntry> load(String agentName) { return List.of(); }
        @Override public boolean remove(String agentName, String eventId) { return false; }
        // Reports 0 removed, even when the in-memory queue was cleared.
        @Override public int clear(String agentName) { return 0; }
        @Override public int size(String agentName) { return 0; }
    };
}
