package com.cydato.agent.standby;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentCheckpoint;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a standby replica of an active agent.
 *
 * <p>Tracks the state of the standby, its replication offset, and role
 * in the failover topology. One replica exists per (agent, standby-region) pair.</p>
 */
public class StandbyAgentReplica {

    private static final Logger log = LoggerFactory.getLogger(StandbyAgentReplica.class);

    private final String agentName;
    private final String regionId;
    private final String nodeId;
    private final int priority;

    private final AtomicReference<StandbyState> state = new AtomicReference<>(StandbyState.INITIALIZING);

    /** Last heartbeat received from the active agent */
    private volatile Instant lastHeartbeat = Instant.now();

    /** Last replicated offset from the active agent */
    private volatile long replicationOffset = 0;

    /** Current offset of the active agent (from last heartbeat) */
    private volatile long primaryOffset = 0;

    /** Reference to the local standby agent instance (null if not yet promoted) */
    private volatile AgentInstance localInstance;

    /**
     * Fencing token held by this replica during promotion. Compared against
     * {@link com.cydato.agent.state.AgentStateStore#currentFencingToken} during
     * heartbeat checks and promotion: if the shared token has advanced, this replica
     * is a partition zombie and must self-demote.
     */
    private volatile long fencingToken = 0;

    public StandbyAgentReplica(String agentName, String regionId, String nodeId, int priority) {
        this.agentName = Objects.requireNonNull(agentName);
        this.regionId = Objects.requireNonNull(regionId);
        this.nodeId = Objects.requireNonNull(nodeId);
        this.priority = priority;
    }

    /**
     * Records a heartbeat from the active agent.
     */
    public void onHeartbeat(long primaryCurrentOffset) {
        this.lastHeartbeat = Instant.now();
        this.primaryOffset = primaryCurrentOffset;
    }

    /**
     * Records that state has been replicated up to the given offset.
     */
    public void onStateReplicated(long offset) {
        this.replicationOffset = offset;
    }

    /**
     * Returns the replication lag in offset units.
     */
    public long getReplicationLag() {
        // The result can be negative. For example, warm-up sets a replication offset of 500 before
        // any heartbeat, leaving the primary offset at 0 and the lag at -500.
        return primaryOffset - replicationOffset;
    }

    /**
     * Transitions the replica to a new state.
     *
     * @param newState the target state
     * @return true if the transition was successful
     */
    public boolean transitionTo(StandbyState newState) {
        // The state is read once and swapped by compare-and-set. If another thread changes it in
        // between, the call returns false rather than applying a transition checked against a
        // stale state.
        StandbyState current = state.get();
        boolean valid = switch (newState) {
            case STANDBY -> current == StandbyState.INITIALIZING
                    || current == StandbyState.DEMOTED
                    || current == StandbyState.FENCING; // cancel fencing
            case FENCING -> current == StandbyState.STANDBY;
            case PROMOTING -> current == StandbyState.FENCING;
            case ACTIVE -> current == StandbyState.PROMOTING;
            case DEMOTED -> current == StandbyState.ACTIVE;
            // FAILED is accepted from every state, including FAILED itself. INITIALIZING can never
            // be re-entered.
            case FAILED -> true;
            case INITIALIZING -> false;
        };

        if (valid && state.compareAndSet(current, newState)) {
            log.info("Standby replica [{}/{}@{}]: {} → {}",
                    agentName, nodeId, regionId, current, newState);
            return true;
        }
        return false;
    }

    /**
     * Records the promoted local instance and logs the checkpoint it starts from.
     *
     * @param instance the agent instance loaded with checkpoint state
     * @param checkpoint the checkpoint used for warm-up (null for cold start)
     */
    public void promote(AgentInstance instance, AgentCheckpoint checkpoint) {
        // This only records the instance; the caller moves the state from PROMOTING to ACTIVE.
        this.localInstance = instance;

        if (checkpoint != null) {
            log.info("Standby replica [{}/{}@{}] promoted with checkpoint offset={}",
                    agentName, nodeId, regionId, checkpoint.lastOffset());
        } else {
            log.info("Standby replica [{}/{}@{}] promoted (cold start, no checkpoint)",
                    agentName, nodeId, regionId);
        }
    }

    /**
     * Clears the local instance and marks this replica DEMOTED.
     */
    public void demote() {
        // The instance is cleared even when the DEMOTED transition is rejected, that is, when the
        // replica was not ACTIVE.
        this.localInstance = null;
        transitionTo(StandbyState.DEMOTED);
    }

    // --- Getters ---

    public String getAgentName() { return agentName; }
    public String getRegionId() { return regionId; }
    public String getNodeId() { return nodeId; }
    public int getPriority() { return priority; }
    public StandbyState getState() { return state.get(); }
    public Instant getLastHeartbeat() { return lastHeartbeat; }
    public long getReplicationOffset() { return replicationOffset; }
    public AgentInstance getLocalInstance() { return localInstance; }
    public long getFencingToken() { return fencingToken; }
    public void setFencingToken(long token) { this.fencingToken = token; }

    @Override
    public String toString() {
        return "StandbyAgentReplica{agent=%s, region=%s, node=%s, state=%s, lag=%d}"
                .formatted(agentName, regionId, nodeId, state.get(), getReplicationLag());
    }
}
