package com.cydato.agent.state;

/**
 * Configuration record for agent state replication parameters.
 *
 * @param replicationFactor      number of replicas including the leader (1 = no replication)
 * @param snapshotIntervalMs     how often to create a full snapshot
 * @param replicationTimeoutMs   max wait for replication
 * @param maxPendingCommands     limit on in-flight un-acknowledged commands
 * @param compressionEnabled     whether to compress log entries
 */
public record AgentStateReplicationConfig(
        int replicationFactor,
        long snapshotIntervalMs,
        long replicationTimeoutMs,
        int maxPendingCommands,
        boolean compressionEnabled
) {
    /**
     * Zero is allowed for both intervals, and none() relies on this. At least one pending command
     * must always be allowed.
     */
    public AgentStateReplicationConfig {
        if (replicationFactor < 1) {
            throw new IllegalArgumentException("replicationFactor must be >= 1, got " + replicationFactor);
        }
        if (snapshotIntervalMs < 0) {
            throw new IllegalArgumentException("snapshotIntervalMs must be >= 0");
        }
        if (replicationTimeoutMs < 0) {
            throw new IllegalArgumentException("replicationTimeoutMs must be >= 0");
        }
        if (maxPendingCommands < 1) {
            throw new IllegalArgumentException("maxPendingCommands must be >= 1");
        }
    }

    /** Default configuration: 3 replicas, 30s snapshots, compression on. */
    public static AgentStateReplicationConfig defaults() {
        // That is 30_000 ms = 30 s between snapshots, a 2 s replication timeout and up to 10,000
        // pending commands.
        return new AgentStateReplicationConfig(3, 30_000L, 2_000L, 10_000, true);
    }

    /** Single-node mode — no replication. */
    public static AgentStateReplicationConfig none() {
        return new AgentStateReplicationConfig(1, 0L, 0L, 10_000, false);
    }

    /** High-durability configuration: 3 replicas, 10s snapshots, longer timeout. */
    public static AgentStateReplicationConfig strong() {
        // That is 10 s snapshots, a 5 s timeout, and five times the default pending limit
        // (50,000).
        return new AgentStateReplicationConfig(3, 10_000L, 5_000L, 50_000, true);
    }

    /**
     * The factor includes the leader, so a value of 1 means no followers.
     */
    public boolean isReplicationEnabled() {
        return replicationFactor > 1;
    }
}
