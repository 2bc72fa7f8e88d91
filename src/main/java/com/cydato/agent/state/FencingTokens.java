package com.cydato.agent.state;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monotonic in-process fencing-token counters, one per agent.
 *
 * Every acquire increments the agent's counter; observe raises the counter
 * to at least a token seen elsewhere, so later acquires stay above it.
 */
public final class FencingTokens {

    /**
     * A single counter set shared across the process. Counters live only in memory and start again
     * from 0 in a new JVM.
     */
    public static final FencingTokens LOCAL = new FencingTokens();

    private final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

    /** Reserve a new token for the given agent. */
    public long acquire(String agentName) {
        // A counter starts at 0, so the first acquire returns 1.
        return counters.computeIfAbsent(agentName, k -> new AtomicLong())
                .incrementAndGet();
    }

    public long current(String agentName) {
        AtomicLong c = counters.get(agentName);
        // 0 means the agent has never acquired or observed a token.
        return c == null ? 0L : c.get();
    }

    /** Register an observed token; the counter keeps the higher of the two. */
    public void observe(String agentName, long token) {
        AtomicLong c = counters.computeIfAbsent(agentName, k -> new AtomicLong());
        // max keeps the counter from going down. After observe(a, 7), the next acquire(a) returns
        // 8.
        c.accumulateAndGet(token, Math::max);
    }
}
