package com.cydato.agent.state;

import java.time.Instant;
import java.util.Map;

/**
 * Point-in-time snapshot of the entire agent state machine.
 *
 * <p>Used for:
 * <ul>
 *   <li><b>Log compaction:</b> discard entries before {@code version}</li>
 *   <li><b>Install-snapshot RPC:</b> leader sends snapshot to a lagging replica</li>
 *   <li><b>Crash recovery:</b> replay from snapshot + remaining log entries</li>
 * </ul>
 *
 * @param version     snapshot version (= state machine epoch)
 * @param checkpoints all agents' checkpoints at snapshot time
 * @param memories    all agents' in-memory state at snapshot time
 * @param timestamp   wall-clock time of snapshot creation
 */
public record AgentStateSnapshot(
        long version,
        Map<String, AgentCheckpoint> checkpoints,
        Map<String, Map<String, Object>> memories,
        Instant timestamp
) {
    public AgentStateSnapshot {
        // The outer maps become unmodifiable copies that reject null keys or values. Inner memory
        // maps are not copied here.
        checkpoints = checkpoints != null ? Map.copyOf(checkpoints) : Map.of();
        memories    = memories    != null ? Map.copyOf(memories)    : Map.of();
        if (timestamp == null) timestamp = Instant.now();
    }

    /**
     * Version 0 matches the starting epoch of a fresh state machine.
     */
    public static AgentStateSnapshot empty() {
        return new AgentStateSnapshot(0L, Map.of(), Map.of(), Instant.now());
    }

    /**
     * Counts checkpointed agents only, matching getAgentCount on the state machine.
     */
    public int agentCount() { return checkpoints.size(); }
}
