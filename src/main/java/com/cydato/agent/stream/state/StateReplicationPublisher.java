package com.cydato.agent.stream.state;

import java.util.Map;

/**
 * Publisher SPI for operator-state replication. A
 * {@link ReplicatedStateBackend} forwards every mutation
 * to one of these implementations after the local write
 * succeeds.
 */
public interface StateReplicationPublisher extends AutoCloseable {

    /** Publish a single record. */
    void publish(StateReplicationRecord record);

    /** Publish with extra key-value headers (e.g.
     *  {@code x-replication-vc}). Default delegates to the
     *  single-arg overload, ignoring the headers. */
    default void publish(StateReplicationRecord record,
                          Map<String, String> extraHeaders) {
        // Headers are dropped here; a publisher must override this to carry x-replication-vc.
        publish(record);
    }

    /** Count of records accepted by this publisher. */
    long publishedCount();

    /** Count of records that were dropped. */
    long droppedCount();

    /** Stable name. */
    String name();

    /**
     * close throws no checked exception, so ReplicatedStateBackend only has to catch
     * RuntimeException.
     */
    @Override void close();
}
