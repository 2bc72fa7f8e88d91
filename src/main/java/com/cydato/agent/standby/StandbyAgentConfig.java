package com.cydato.agent.standby;

import java.time.Duration;

/**
 * Configuration for standby agent replication behavior.
 */
public record StandbyAgentConfig(
        // Number of standby replicas per agent
        int replicaCount,

        // Heartbeat interval between active and standby
        Duration heartbeatInterval,

        // Max time without heartbeat before declaring active as failed
        Duration failoverTimeout,

        // Whether to replicate agent state (checkpoints) to standby regions
        StateReplicationMode stateReplicationMode,

        // Strategy for choosing which standby to promote
        PromotionStrategy promotionStrategy,

        // Whether standbys should run in paused/warm state or cold
        boolean warmUpOnStandby
) {

    public enum StateReplicationMode {
        // No state replication (standby starts with default offset)
        NONE,
        // Replicate checkpoints asynchronously (eventual consistency)
        ASYNC_BATCH,
        // Synchronous replication via Raft (quorum required)
        SYNC_RAFT
    }

    public enum PromotionStrategy {
        // Promote the standby in the region closest to the failed region
        CLOSEST_REGION,
        // Promote the standby with the lowest replication lag
        LOWEST_LAG,
        // Promote based on priority ranking assigned per-agent
        PRIORITY_BASED
    }

    /**
     * Only negative durations are rejected, so zero passes. A null duration fails here with
     * NullPointerException.
     */
    public StandbyAgentConfig {
        // replicaCount 0 is allowed and means standby is disabled.
        if (replicaCount < 0) {
            throw new IllegalArgumentException("replicaCount must be >= 0");
        }
        if (heartbeatInterval.isNegative()) {
            throw new IllegalArgumentException("heartbeatInterval must be positive");
        }
        if (failoverTimeout.isNegative()) {
            throw new IllegalArgumentException("failoverTimeout must be positive");
        }
    }

    /**
     * Standby disabled: no replicas.
     */
    public static StandbyAgentConfig disabled() {
        // Durations are still set even though replicaCount 0 turns standby off.
        return new StandbyAgentConfig(
                0,
                Duration.ofSeconds(5),
                Duration.ofSeconds(30),
                StateReplicationMode.NONE,
                PromotionStrategy.CLOSEST_REGION,
                false
        );
    }

    /**
     * Single warm standby in the closest region, with synchronous Raft checkpoint replication.
     */
    public static StandbyAgentConfig warmStandby() {
        return new StandbyAgentConfig(
                1,
                Duration.ofSeconds(3),
                Duration.ofSeconds(10),
                StateReplicationMode.SYNC_RAFT,
                PromotionStrategy.CLOSEST_REGION,
                true
        );
    }

    /**
     * Cold standby with asynchronous batched checkpoint replication.
     */
    public static StandbyAgentConfig coldStandby() {
        return new StandbyAgentConfig(
                1,
                Duration.ofSeconds(10),
                Duration.ofSeconds(30),
                StateReplicationMode.ASYNC_BATCH,
                PromotionStrategy.CLOSEST_REGION,
                false
        );
    }

    /**
     * Hot standby with three replicas, promoting the one with the lowest lag.
     */
    public static StandbyAgentConfig multiRegionHot() {
        return new StandbyAgentConfig(
                3,
                Duration.ofSeconds(2),
                Duration.ofSeconds(5),
                StateReplicationMode.SYNC_RAFT,
                PromotionStrategy.LOWEST_LAG,
                true
        );
    }

    /**
     * Enablement depends only on replicaCount. The other fields have no effect on it.
     */
    public boolean isEnabled() {
        return replicaCount > 0;
    }
}
