package com.cydato.agent.stream.cdc;

import java.util.function.Consumer;

/**
 * Contract for a CDC source the agent can subscribe to in-process.
 */
public interface CdcStreamSource extends AutoCloseable {

    /**
     * Subscribe to the source; the subscriber receives each delivered record.
     */
    void subscribe(Consumer<CdcStreamRecord> subscriber);

    /**
     * @return {@code true} if the source is currently running.
     */
    boolean isRunning();

    /**
     * @return counter of records delivered to subscribers.
     */
    long deliveredCount();

    /**
     * Redeclared without a checked exception, so try-with-resources callers need no catch block.
     */
    @Override
    void close();
}
