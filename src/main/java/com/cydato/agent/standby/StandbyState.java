package com.cydato.agent.standby;

/**
 * State of an agent replica in the standby pool.
 *
 * <pre>
 *   INITIALIZING → STANDBY
 *   STANDBY → FENCING (heartbeat timeout)
 *   FENCING → STANDBY (fencing token superseded)
 *   FENCING → PROMOTING (fencing token still current)
 *   PROMOTING → ACTIVE (promotion successful)
 *   ACTIVE → DEMOTED (original primary recovers)
 *   DEMOTED → STANDBY
 *   Any → FAILED (unrecoverable error)
 * </pre>
 */
public enum StandbyState {

    /** Creating the standby replica. */
    INITIALIZING,

    /** Healthy standby, receiving heartbeats from active agent. */
    STANDBY,

    /** Fencing zombie active versions to prevent split-brain. */
    FENCING,

    /** Promoting to active — loading checkpoint. */
    PROMOTING,

    /** Promoted to active — processing events. */
    ACTIVE,

    /** Demoted after original primary recovers — returning to standby. */
    DEMOTED,

    /** Unrecoverable error in the standby lifecycle. */
    FAILED
}
