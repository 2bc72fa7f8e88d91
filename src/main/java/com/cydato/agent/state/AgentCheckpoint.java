package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;

import java.time.Instant;
import java.util.List;

/**
 * Immutable checkpoint snapshot for an agent.
 *
 * <p>Captured by {@link AgentStateStore#checkpoint(String,
 * com.cydato.common.event.StreamEvent, List)}. When loaded via
 * {@link AgentStateStore#getCheckpoint(String)} the {@code lastOffset} can be
 * compared with the offset of an incoming event to detect whether it has
 * already been processed.
 *
 * @param agentName    the name of the agent this checkpoint belongs to
 * @param lastEventId  the ID of the last event processed
 * @param lastOffset   the offset of the last processed event
 * @param lastActions  immutable list of actions produced by the last event
 * @param timestamp    wall-clock time of this checkpoint
 */
public record AgentCheckpoint(
        String agentName,
        String lastEventId,
        long lastOffset,
        List<AgentAction> lastActions,
        Instant timestamp
) {
    /**
     * agentName and lastEventId must be non-blank, but lastOffset is not checked, so zero or
     * negative offsets are accepted.
     */
    public AgentCheckpoint {
        if (agentName == null || agentName.isBlank())
            throw new IllegalArgumentException("agentName must not be null or blank");
        if (lastEventId == null || lastEventId.isBlank())
            throw new IllegalArgumentException("lastEventId must not be null or blank");
        // A null list becomes an empty one, and the copy is unmodifiable, so later changes to the
        // caller's list never reach the checkpoint. List.copyOf throws on null elements.
        lastActions = lastActions != null
                ? List.copyOf(lastActions)
                : List.of();
        // A null timestamp falls back to the current time, so a constructed checkpoint never holds
        // a null timestamp.
        if (timestamp == null) timestamp = Instant.now();
    }

    /** Convenience factory that captures the current wall-clock time. */
    public static AgentCheckpoint of(String agentName, String lastEventId,
                                      long lastOffset, List<AgentAction> actions) {
        // Each call stamps its own time, so two checkpoints built from the same arguments differ
        // in timestamp.
        return new AgentCheckpoint(agentName, lastEventId, lastOffset,
                actions, Instant.now());
    }
}
