/*
 * Satisfies the StateReplicationConsumer contract without consuming anything: it only echoes the
 * agent id it was built with, and reports zero for every count and for replay.
 */
package com.cydato.agent.stream.state;

import java.util.Objects;

/**
 * Zero-overhead no-op consumer. Every method is a trivial constant or
 * does nothing.
 */
public final class NoopStateReplicationConsumer implements StateReplicationConsumer {

    private final String agentId;

    public NoopStateReplicationConsumer(String agentId) {
        // A null agentId fails here with a NullPointerException naming "agentId", so agentId()
        // never returns null.
        this.agentId = Objects.requireNonNull(agentId, "agentId");
    }

    @Override
    public String name() {
        return "noop";
    }

    @Override
    public String agentId() {
        return agentId;
    }

    @Override
    public long replayFromBootstrap() {
        // Reports zero records replayed, because this class reads nothing.
        return 0L;
    }

    @Override
    public void start() {
        // no-op
    }

    @Override
    public long appliedCount() {
        return 0L;
    }

    @Override
    public long skippedOwnOriginCount() {
        return 0L;
    }

    @Override
    public long skippedDedupCount() {
        return 0L;
    }

    @Override
    public long applyFailureCount() {
        return 0L;
    }

    @Override
    public void close() {
        // no-op
    }
}
