package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;

import java.time.Instant;
import java.util.List;

/**
 * Sealed command hierarchy for Raft log entries.
 *
 * <p>Every mutation to the Raft-replicated state machine is represented as an
 * {@code AgentStateCommand}. Commands are applied to each replica's
 * {@link AgentStateRaftStateMachine} in log order, so all replicas that apply
 * the same entries converge to the same state.
 *
 * <p>The sealed interface ensures pattern-matched application is exhaustive
 * at compile time — the compiler enforces that every command subtype is handled.
 */
public sealed interface AgentStateCommand {

    /** Records a checkpoint for an agent, stamped once when proposed so every apply keeps that time. */
    record Checkpoint(
            String agentName,
            String lastEventId,
            long lastOffset,
            List<AgentAction> actions,
            Instant timestamp
    ) implements AgentStateCommand {}

    /** Stores a key-value pair in an agent's in-memory state map. */
    record PutMemory(
            String agentName,
            String key,
            Object value
    ) implements AgentStateCommand {}

    /** Clears all in-memory state for an agent (reset to blank slate). */
    record ClearMemory(
            String agentName
    ) implements AgentStateCommand {}

    /** Full state restore from a snapshot. */
    record Restore(
            AgentStateSnapshot snapshot
    ) implements AgentStateCommand {}
}
