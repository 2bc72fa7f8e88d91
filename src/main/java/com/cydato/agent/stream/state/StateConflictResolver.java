package com.cydato.agent.stream.state;

import java.util.Map;

/**
 * Pluggable conflict resolution for replicated operator
 * state. A replication consumer asks the resolver whether
 * an inbound record should be applied; the
 * {@link ReplicatedStateBackend} reports local writes and
 * ticks the local vector clock before each outbound record.
 *
 * <p>Every default here is permissive: records are always
 * applied and no vector clock is produced.</p>
 */
public interface StateConflictResolver {

    /**
     * Should the consumer apply the replicated record?
     *
     * <p>Default implementation: {@code true}.</p>
     */
    default boolean shouldApply(StateReplicationRecord remote) {
        return true;
    }

    /**
     * Vector-clock-aware overload. Default delegates to the
     * timestamp-only overload.
     */
    default boolean shouldApply(StateReplicationRecord remote,
                                 Map<String, Long> remoteVectorClock) {
        // The vector clock is ignored unless a resolver overrides this overload.
        return shouldApply(remote);
    }

    /**
     * Observer hook fired by the
     * {@link ReplicatedStateBackend} on every
     * locally-originated PUT / DELETE.
     */
    default void recordLocalWrite(String key, long timestamp) { }

    /**
     * Vector-clock-aware variant. Receives the post-tick
     * local vector clock. Default delegates to the
     * timestamp-only variant.
     */
    default void recordLocalWrite(String key, long timestamp,
                                   Map<String, Long> vectorClock) {
        // The clock is dropped here, so resolvers overriding only the two-arg form never see it.
        recordLocalWrite(key, timestamp);
    }

    /**
     * Hook the publisher calls before every outbound record
     * so the resolver can advance the local vector clock for
     * the outbound {@code x-replication-vc} header. Default
     * returns {@link Map#of()}, which suppresses the header.
     */
    default Map<String, Long> tickLocalForOutbound() {
        // The empty map makes ReplicatedStateBackend send no x-replication-vc header and stamp
        // local writes with an empty clock.
        return Map.of();
    }

    /**
     * Label for metrics tagging + audit trails.
     */
    String name();
}
