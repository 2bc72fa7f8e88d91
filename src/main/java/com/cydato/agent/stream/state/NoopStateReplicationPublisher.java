package com.cydato.agent.stream.state;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Zero-overhead no-op publisher.
 *
 * <p>{@link #publish} discards non-null records and increments
 * {@link #droppedCount} so an operator can confirm that no replication
 * traffic is being emitted. {@link #name} returns {@code "noop"} for the
 * same diagnostic reason.
 */
public final class NoopStateReplicationPublisher implements StateReplicationPublisher {

    private final AtomicLong dropped = new AtomicLong(0L);

    @Override
    public void publish(StateReplicationRecord record) {
        // Null records are not counted as dropped.
        if (record == null) {
            return;
        }
        // Every non-null record lands here, which is why publishedCount stays at zero.
        dropped.incrementAndGet();
    }

    @Override
    public long publishedCount() {
        return 0L;
    }

    @Override
    public long droppedCount() {
        return dropped.get();
    }

    @Override
    public String name() {
        return "noop";
    }

    @Override
    public void close() {
        // nothing to release
    }
}
