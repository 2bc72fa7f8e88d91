package com.cydato.agent.stream.state;

import java.util.Map;

/**
 * Tie-break policy for replication records whose vector clocks are
 * concurrent (neither dominates the other).
 *
 * <p>Three built-in policies:
 *
 * <ul>
 *   <li>{@link #lastTimestampWins()} — the remote record wins when its
 *       {@code timestamp} is newer than the largest value in the local
 *       key vector clock.</li>
 *   <li>{@link #lexicographicOriginWins()} — the remote record wins when
 *       its originNodeId is the lexicographically smallest node id found
 *       in either vector clock.</li>
 *   <li>{@link #preserveLocal()} — never applies a concurrent remote
 *       record.</li>
 * </ul>
 *
 * <p>Custom policies implement {@link #resolveConcurrent} directly.
 */
@FunctionalInterface
public interface ConcurrentConflictPolicy {

    /**
     * Decide whether the remote record wins on this concurrent collision.
     *
     * @param remote    the remote replication record being evaluated
     * @param remoteVc  the remote record's key vector clock
     * @param localKeyVc the local node's current key vector clock for
     *                  the same key
     * @return true if the remote record should be applied
     */
    boolean resolveConcurrent(StateReplicationRecord remote,
                              Map<String, Long> remoteVc,
                              Map<String, Long> localKeyVc);

    /** Human-readable name for diagnostics. Default uses simple class name. */
    default String name() {
        // For a lambda policy this is the lambda's generated class name, which is why the built-in
        // policies are wrapped in NamedPolicy.
        return getClass().getSimpleName();
    }

    /**
     * @return a lexicographic tie-break policy. The remote record wins if
     *         its originNodeId is the smallest node id across both the
     *         remote and the local key vector clocks.
     */
    static ConcurrentConflictPolicy lexicographicOriginWins() {
        return new NamedPolicy("lexicographic-origin", (remote, remoteVc, localKeyVc) -> {
            // Find the lexicographically smallest node id across both clocks.
            String winner = null;
            for (String n : remoteVc.keySet()) {
                // Only a strictly smaller id replaces the current winner. compareTo orders by
                // UTF-16 code unit, so "B" sorts before "a".
                if (winner != null && n.compareTo(winner) >= 0) {
                    continue;
                }
                winner = n;
            }
            // The local clock is scanned too. For example, remote {b, c} and local {a} give winner
            // "a", so a record from "b" loses.
            for (String n : localKeyVc.keySet()) {
                if (winner != null && n.compareTo(winner) >= 0) {
                    continue;
                }
                winner = n;
            }
            // If both clocks are empty, winner stays null. A non-null origin id never equals null,
            // so the remote record loses.
            return remote.originNodeId().equals(winner);
        });
    }

    /**
     * @return a last-timestamp policy. The remote record wins if its
     *         {@code timestamp()} is larger than the local per-key
     *         timestamp approximation.
     */
    static ConcurrentConflictPolicy lastTimestampWins() {
        return new NamedPolicy("last-timestamp", (remote, remoteVc, localKeyVc) -> {
            long localTs = localTimestampOf(localKeyVc);
            // The comparison is strict, so ties keep the local value. For example, local {a:5,
            // b:9} gives 9: a remote timestamp of 9 loses and 10 wins.
            return remote.timestamp() > localTs;
        });
    }

    /**
     * @return a preserve-local policy. Refuses to apply any concurrent
     *         remote record.
     */
    static ConcurrentConflictPolicy preserveLocal() {
        return new NamedPolicy("preserve-local", (remote, remoteVc, localKeyVc) -> false);
    }

    // -- helpers ----

    private static long localTimestampOf(Map<String, Long> localKeyVc) {
        // Takes the maximum entry value as a stand-in for the local
        // per-key timestamp.
        long max = 0L;
        for (Long entryValue : localKeyVc.values()) {
            // Unboxing throws NullPointerException if the clock holds a null value.
            long v = entryValue;
            if (v > max) {
                max = v;
            }
        }
        return max;
    }

    /**
     * Pairs a fixed diagnostic label with a delegate so name() does not report a synthetic lambda
     * class.
     */
    final class NamedPolicy implements ConcurrentConflictPolicy {
        private final String name;
        private final ConcurrentConflictPolicy delegate;

        NamedPolicy(String name, ConcurrentConflictPolicy delegate) {
            this.name = name;
            this.delegate = delegate;
        }

        @Override
        public boolean resolveConcurrent(StateReplicationRecord remote,
                                         Map<String, Long> remoteVc,
                                         Map<String, Long> localKeyVc) {
            return delegate.resolveConcurrent(remote, remoteVc, localKeyVc);
        }

        @Override
        public String name() {
            return name;
        }
    }
}
