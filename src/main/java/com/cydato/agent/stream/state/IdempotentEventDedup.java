package com.cydato.agent.stream.state;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * State-backed idempotency marker store. Records (agentId, sequenceNumber)
 * pairs as markers in the caller's {@link StateBackend} so a second
 * observation of the same event can be short-circuited.
 *
 * <p>Idempotency markers are namespaced under <code>__dedup/&lt;agentId&gt;/</code>
 * so they don't collide with caller keys and so a bulk eviction can drain
 * them by range.
 *
 * <p>If the underlying backend throws during a write, the exception
 * propagates to the caller.
 */
public final class IdempotentEventDedup {

    private static final String NAMESPACE = "__dedup/";

    private final StateBackend backend;

    public IdempotentEventDedup(StateBackend backend) {
        this.backend = Objects.requireNonNull(backend);
    }

    /**
     * Records that the event identified by (agentId, sequenceNumber) has
     * been processed, or reports that it had already been recorded.
     *
     * @return {@code true} if the marker already existed, meaning the
     *         event was already processed and the caller should skip its
     *         work; {@code false} if the marker was written by this call.
     * @throws IllegalArgumentException if {@code agentId} is null or blank
     */
    public boolean seenBefore(String agentId, long sequenceNumber) {
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("agentId required");
        }
        // For example, agentId "a1" and sequence 42 give the key "__dedup/a1/42".
        String key = NAMESPACE + agentId + "/" + sequenceNumber;
        Object existing = backend.get(key);
        // A missing key, or a value that is not a marker, counts as unseen, and the put below then
        // overwrites that value.
        if (existing instanceof DedupMarker) {
            return true;
        }
        // Check-then-put is not atomic: StateBackend exposes no
        // compare-and-set, so concurrent callers may both see false.
        backend.put(key, new DedupMarker(System.currentTimeMillis()));
        return false;
    }

    /**
     * Returns whether this event was already observed. Does NOT write a
     * marker — purely a query path.
     */
    public boolean wasSeen(String agentId, long sequenceNumber) {
        // Unlike seenBefore, the query path reports a null or blank agentId as unseen instead of
        // throwing.
        if (agentId == null || agentId.isBlank()) {
            return false;
        }
        String key = NAMESPACE + agentId + "/" + sequenceNumber;
        return backend.get(key) instanceof DedupMarker;
    }

    /**
     * Drains dedup markers created before the given cutoff.
     *
     * @return number of markers evicted
     */
    public long evictOlderThan(long beforeEpochMillis) {
        long evicted = 0;
        // The bound is exclusive at "__dedup/~". Only keys whose character after the prefix sorts
        // below '~' are visited.
        try (StateBackend.ScanIterator it = backend.scan(NAMESPACE, NAMESPACE + "~")) {
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                // The cutoff is strict, so a marker created exactly at beforeEpochMillis is kept.
                if (entry.getValue() instanceof DedupMarker m && m.createdAt < beforeEpochMillis) {
                    backend.delete(entry.getKey());
                    evicted++;
                }
            }
        }
        return evicted;
    }

    /**
     * Internal marker persisted to the state backend. Java-serializable.
     */
    private record DedupMarker(long createdAt) implements Serializable {
        /**
         * Keeping this value fixed lets markers written earlier still deserialize while the record
         * shape is unchanged.
         */
        private static final long serialVersionUID = 1L;
    }
}
