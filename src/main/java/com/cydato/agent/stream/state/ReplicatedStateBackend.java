package com.cydato.agent.stream.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write-delegating wrapper that publishes every mutation
 * to a {@link StateReplicationPublisher} after applying it to
 * the wrapped local backend.
 *
 * <p><b>Write-after-local-success.</b> The local backend accepts
 * the write BEFORE the replication record is published. If the
 * local write throws, no record is published.</p>
 *
 * <p><b>Publish failures are non-fatal.</b> A failed publish
 * increments {@link #publishFailures()} and logs at WARN, but
 * does NOT propagate. The local backend is the system of
 * record.</p>
 *
 * <p><b>Read paths delegate directly.</b> {@link #get},
 * {@link #containsKey}, {@link #scan}, {@link #iterator}
 * never touch the publisher.</p>
 */
public final class ReplicatedStateBackend implements StateBackend {

    private static final Logger log =
            LoggerFactory.getLogger(ReplicatedStateBackend.class);

    private final StateBackend delegate;
    private final StateReplicationPublisher publisher;
    private final String agentId;
    private final String originNodeId;
    /**
     * The sequence is shared by PUT, DELETE and CHECKPOINT records. It starts at 0, and nextOpSeq
     * reports the next id to hand out.
     */
    private final AtomicLong opSeq = new AtomicLong(0);
    private final AtomicLong publishFailures = new AtomicLong(0);

    /** Pluggable conflict resolver. Defaults to
     *  {@link ArrivalOrderResolver}; a {@code null} passed to
     *  {@link #setConflictResolver(StateConflictResolver)}
     *  restores the default. */
    private volatile StateConflictResolver conflictResolver =
            ArrivalOrderResolver.INSTANCE;

    /**
     * A null resolver restores the default instead of being stored.
     */
    public void setConflictResolver(StateConflictResolver resolver) {
        this.conflictResolver = resolver == null
                ? ArrivalOrderResolver.INSTANCE
                : resolver;
    }

    public ReplicatedStateBackend(StateBackend delegate,
                                   StateReplicationPublisher publisher,
                                   String agentId,
                                   String originNodeId) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.agentId = Objects.requireNonNull(agentId, "agentId");
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        this.originNodeId = Objects.requireNonNull(originNodeId, "originNodeId");
        if (originNodeId.isBlank()) {
            throw new IllegalArgumentException("originNodeId must not be blank");
        }
    }

    // =====================================================
    // Write paths — local backend first, then publish.
    // =====================================================

    @Override
    public void put(String key, Object value) {
        // A null value is published as a DELETE record, never as a PUT with an empty payload.
        if (value == null) {
            delete(key);
            return;
        }
        // The local write comes first; if it throws, nothing is serialized or published and opSeq
        // does not advance.
        delegate.put(key, value);
        byte[] payload = TieredStateBackend.serialize(value);
        publish(new StateReplicationRecord(
                StateReplicationRecord.Type.PUT,
                agentId,
                opSeq.getAndIncrement(),
                originNodeId,
                System.currentTimeMillis(),
                key,
                payload));
    }

    @Override
    public void delete(String key) {
        // The delegate sees even a null key. Only the publish is skipped for null.
        delegate.delete(key);
        if (key == null) return;
        publish(new StateReplicationRecord(
                StateReplicationRecord.Type.DELETE,
                agentId,
                opSeq.getAndIncrement(),
                originNodeId,
                System.currentTimeMillis(),
                key,
                null));
    }

    @Override
    public void markCheckpoint(long snapshotId) {
        // If the local checkpoint throws, no CHECKPOINT record is published.
        delegate.markCheckpoint(snapshotId);
        // CHECKPOINT records carry the snapshotId string as
        // their key.
        publish(new StateReplicationRecord(
                StateReplicationRecord.Type.CHECKPOINT,
                agentId,
                opSeq.getAndIncrement(),
                originNodeId,
                System.currentTimeMillis(),
                Long.toString(snapshotId),
                null));
    }

    /**
     * Local-write publish path. Ticks the resolver's vector
     * clock for every locally-originated record, records the
     * local write for non-CHECKPOINT records, and attaches
     * the outbound vector clock as an extra header when it
     * is non-empty.
     */
    private void publish(StateReplicationRecord record) {
        // The clock ticks before the publish attempt, so it advances even when the publish fails.
        Map<String, Long> outboundVc =
                conflictResolver.tickLocalForOutbound();
        Map<String, String> extraHeaders = outboundVc.isEmpty()
                ? Map.of()
                : Map.of(VectorClockCodec.HEADER_NAME,
                         VectorClockCodec.encode(outboundVc));
        // CHECKPOINT records skip the local-write stamp.
        if (record.type() != StateReplicationRecord.Type.CHECKPOINT) {
            conflictResolver.recordLocalWrite(
                    record.key(), record.timestamp(), outboundVc);
        }
        // Only RuntimeException is caught; a publish failure never undoes the local write that
        // already succeeded.
        try {
            publisher.publish(record, extraHeaders);
        } catch (RuntimeException ex) {
            publishFailures.incrementAndGet();
            log.warn("Failed to publish replication record for agent {} "
                            + "key {}: {}",
                    agentId, record.key(), ex.toString());
        }
    }

    // =====================================================
    // Read paths — delegate verbatim.
    // =====================================================

    @Override public Object get(String key) { return delegate.get(key); }
    @Override public boolean containsKey(String key) { return delegate.containsKey(key); }
    @Override public ScanIterator scan(String start, String end) { return delegate.scan(start, end); }
    @Override public ScanIterator iterator() { return delegate.iterator(); }
    @Override public long lastCheckpointId() { return delegate.lastCheckpointId(); }
    @Override public void flush() { delegate.flush(); }
    @Override public long hotSize() { return delegate.hotSize(); }
    @Override public long hotSizeBytes() { return delegate.hotSizeBytes(); }
    @Override public long coldSize() { return delegate.coldSize(); }
    @Override public long coldSizeBytes() { return delegate.coldSizeBytes(); }

    @Override
    public void close() {
        try {
            // The publisher closes first, so no records go out for a backend that is shutting
            // down. A failure here still lets the delegate close.
            publisher.close();
        } catch (RuntimeException ex) {
            log.warn("Replication publisher close failed for agent {}: {}",
                    agentId, ex.toString());
        }
        delegate.close();
    }

    // =====================================================
    // Accessors / metrics
    // =====================================================

    public long nextOpSeq() { return opSeq.get(); }
    public long publishFailures() { return publishFailures.get(); }
    public StateConflictResolver conflictResolver() {
        return conflictResolver;
    }
    public StateReplicationPublisher publisher() { return publisher; }
    public String agentId() { return agentId; }
    public String originNodeId() { return originNodeId; }
    public StateBackend delegate() { return delegate; }

    /** Snapshot of the wrapped delegate's current entries,
     *  in iteration order. */
    Map<String, Object> snapshotForReplay() {
        // A LinkedHashMap keeps the delegate's scan order; for the MVStore backend that is key
        // order.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // try-with-resources releases the scan iterator even if next() throws.
        try (StateBackend.ScanIterator it = delegate.iterator()) {
            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }
}
