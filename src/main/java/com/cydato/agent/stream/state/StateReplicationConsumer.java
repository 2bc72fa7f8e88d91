package com.cydato.agent.stream.state;

/**
 * Follower-side counterpart of {@link StateReplicationPublisher}.
 * Drains a replication stream and applies every record to a
 * local {@link StateBackend}.
 */
public interface StateReplicationConsumer extends AutoCloseable {

    /** Human-readable label. */
    String name();

    /** Agent this consumer drives. */
    String agentId();

    /** Run the bootstrap replay synchronously, then return. */
    long replayFromBootstrap();

    /** Start tailing for new records. */
    void start();

    /** Records successfully applied to the delegate. */
    long appliedCount();

    /** Records dropped because the originNodeId matched
     *  the consumer's own identity. */
    long skippedOwnOriginCount();

    /** Records dropped as duplicates. */
    long skippedDedupCount();

    /** Records dropped by the conflict resolver. Default
     *  returns 0. */
    default long skippedConflictCount() { return 0L; }

    /** Records that the consumer failed to apply. */
    long applyFailureCount();

    /** Pluggable conflict-resolution strategy. Default is a
     *  no-op. */
    default void setConflictResolver(StateConflictResolver resolver) { }

    /** Shut the consumer down. */
    @Override void close();
}
