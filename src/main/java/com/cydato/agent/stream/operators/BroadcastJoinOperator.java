package com.cydato.agent.stream.operators;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.common.event.StreamEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast (dimension) join operator.
 *
 * <p>Holds a bounded reference table in local memory and joins each
 * streaming event by looking up its join key in that table.
 *
 * <h2>Bounded state</h2>
 * <p>An upsert or {@link #reload(Collection)} that would exceed
 * {@code maxBytes} is refused, bumps an alert counter, and leaves
 * the existing table in place.
 *
 * <h2>Persistence</h2>
 * <p>Each upsert is mirrored into the configured
 * {@link StateBackend} under the key
 * {@code __broadcast_join/<name>/<key>}; on operator construction we
 * scan that prefix to populate the in-memory table so a JVM
 * restart keeps the dimension set warm.
 *
 * @see BroadcastRefreshSource
 * @see StreamOperators.StreamOperator
 */
public final class BroadcastJoinOperator implements StreamOperators.StreamOperator, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BroadcastJoinOperator.class);
    /**
     * Shared by all instances and by the joinKeyField extractor. Jackson's ObjectMapper is
     * thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Default budget — overridable via {@code Builder.maxBytes}. */
    public static final long DEFAULT_MAX_BYTES = 1024L * 1024L * 1024L; // 1 GiB

    /** StateBackend key prefix shared by all broadcast-join operators. */
    static final String STATE_PREFIX = "__broadcast_join/";

    private final String agentId;
    private final String name;
    private final String streamingTopic;
    private final Function<StreamEvent, String> joinKeyExtractor;
    private final StateBackend stateBackend;
    private final BroadcastRefreshSource refreshSource;
    private final long maxBytes;
    private final String prefix;

    /** Live broadcast table. Concurrent for read-mostly + occasional swap. */
    private final ConcurrentHashMap<String, byte[]> table = new ConcurrentHashMap<>();

    /**
     * Holds the entryBytes estimate, not measured heap use. Every put or remove on table must
     * adjust it by the same rule.
     */
    private final AtomicLong currentBytes = new AtomicLong(0L);
    private final AtomicLong lookups      = new AtomicLong(0L);
    private final AtomicLong lookupHits   = new AtomicLong(0L);
    private final AtomicLong lookupMisses = new AtomicLong(0L);
    private final AtomicLong upserts      = new AtomicLong(0L);
    private final AtomicLong tombstones   = new AtomicLong(0L);
    private final AtomicLong reloadAlerts = new AtomicLong(0L);

    /**
     * Volatile so that close() on one thread stops applyRecord and reload on other threads.
     */
    private volatile boolean closed = false;

    public static Builder builder() {
        return new Builder();
    }

    private BroadcastJoinOperator(Builder b) {
        this.agentId             = Objects.requireNonNull(b.agentId, "agentId");
        this.name                = Objects.requireNonNull(b.name, "name");
        this.streamingTopic      = b.streamingTopic;
        this.joinKeyExtractor    = Objects.requireNonNull(b.joinKeyExtractor, "joinKeyExtractor");
        this.stateBackend        = Objects.requireNonNull(b.stateBackend, "stateBackend");
        // With no source configured, the table changes only through applyRecord and reload calls.
        this.refreshSource       = b.refreshSource != null ? b.refreshSource : BroadcastRefreshSource.explicit();
        // Floor of 1024 bytes. Smaller budgets are rejected at build time.
        if (b.maxBytes < 1024L) throw new IllegalArgumentException("maxBytes must be >= 1 KiB");
        this.maxBytes            = b.maxBytes;
        // The trailing "/" keeps operator "a" from scanning the entries of operator "ab".
        this.prefix              = STATE_PREFIX + name + "/";

        // Recover any previously-persisted entries from the StateBackend.
        recover();

        // Subscribe to live refreshes.
        refreshSource.start(this::applyRecord);

        // Registers under (agentId, name). Another operator built with the same pair replaces this
        // one in the registry.
        BroadcastJoinRegistry.getInstance().register(agentId, this);
        log.info("BroadcastJoinOperator[{}/{}] started — mode={}, maxBytes={}, recovered={} keys",
                agentId, name, refreshSource.mode(), maxBytes, table.size());
    }

    // ---------------------------------------------------------------- metadata

    public String agentId() { return agentId; }

    public String name() { return name; }

    public BroadcastRefreshSource.Mode refreshMode() { return refreshSource.mode(); }

    /** @return the current entry count. */
    public int size() { return table.size(); }

    /** @return the current estimated bytes consumed by the table. */
    public long sizeBytes() { return currentBytes.get(); }

    /** @return the configured ceiling. */
    public long maxBytes() { return maxBytes; }

    // ----------------------------------------------------------------- lookups

    /**
     * Return the row stored against {@code key}, or {@code null} when
     * no row exists or it cannot be deserialised.
     *
     * @param <V> expected value type (caller knows the schema)
     * @return the stored value, or {@code null}
     */
    @SuppressWarnings("unchecked")
    public <V> V lookup(String key) {
        // A null key returns before the counters, so it is never counted as a lookup.
        if (key == null) return null;
        byte[] raw = table.get(key);
        lookups.incrementAndGet();
        if (raw == null) {
            lookupMisses.incrementAndGet();
            return null;
        }
        // A stored row counts as a hit even when deserialising it fails or yields null.
        lookupHits.incrementAndGet();
        try {
            return (V) deserialize(raw);
        } catch (Exception e) {
            log.warn("Broadcast lookup deserialization failed for key={}", key, e);
            return null;
        }
    }

    /** @return true if the table holds {@code key}; does not touch lookup counters. */
    public boolean contains(String key) {
        return key != null && table.containsKey(key);
    }

    /**
     * Test/diagnostic accessor — reports whether a raw serialised
     * payload is stored for {@code key}, without deserialising it.
     */
    public boolean lookupRaw(String key) {
        // An empty payload, stored for a null value, still counts as present here.
        return key != null && table.get(key) != null;
    }

    // ----------------------------------------------------------------- mutators

    /**
     * Apply a single broadcast record. Checks the size budget,
     * mirrors into the configured {@link StateBackend}, and
     * supports tombstone semantics (a tombstone removes the key).
     */
    public void applyRecord(BroadcastRefreshSource.BroadcastRecord rec) {
        if (rec == null) return;
        // After close, records are dropped without error.
        if (closed) return;
        if (rec.tombstone()) {
            byte[] removed = table.remove(rec.key());
            // The size estimate shrinks only if the key was actually held. The delete and the
            // tombstone count happen in either case.
            if (removed != null) currentBytes.addAndGet(-entryBytes(rec.key(), removed));
            stateBackend.delete(prefix + rec.key());
            tombstones.incrementAndGet();
            return;
        }
        // A null value serialises to an empty array and is stored. It still costs 64 bytes plus
        // the key.
        byte[] payload = serialize(rec.value());
        long deltaIfNew = entryBytes(rec.key(), payload);
        // Refuse to exceed the bound:
        byte[] previous = table.get(rec.key());
        // On replacement only the payload difference counts, because the key overhead is already
        // charged. Example: replacing a 100-byte payload with 150 bytes adds 50. The delta may be
        // negative.
        long delta = previous == null ? deltaIfNew : (payload.length - previous.length);
        long projected = currentBytes.get() + delta;
        if (projected > maxBytes) {
            reloadAlerts.incrementAndGet();
            log.error("BroadcastJoinOperator[{}/{}] refused upsert key={} — would exceed budget ({} > {} bytes)",
                    agentId, name, rec.key(), projected, maxBytes);
            // Thrown to the caller, which may be the refresh source callback. The table and the
            // state backend are unchanged.
            throw new BoundedSizeExceededException(name, projected, maxBytes);
        }
        // The state backend is written only after the size check passes, so a refused upsert
        // leaves no persisted trace.
        // The size is adjusted by the value actually replaced, which a concurrent writer may have
        // changed since the check.
        byte[] replaced = table.put(rec.key(), payload);
        currentBytes.addAndGet(replaced == null ? deltaIfNew : payload.length - replaced.length);
        // Wrapped in PersistedEntry so that recover() can take the bytes as they are instead of
        // re-serialising.
        stateBackend.put(prefix + rec.key(), new PersistedEntry(payload));
        upserts.incrementAndGet();
    }

    /**
     * Apply a batch of records on top of the current table. The
     * projected size is computed before anything is changed, so a
     * batch that would exceed {@code maxBytes} is refused as a whole.
     *
     * @throws BoundedSizeExceededException when the new table would
     *                                      exceed {@code maxBytes}
     */
    public void reload(Collection<BroadcastRefreshSource.BroadcastRecord> records) {
        Objects.requireNonNull(records, "records");
        // Unlike applyRecord, reload on a closed operator fails loudly.
        if (closed) throw new IllegalStateException("BroadcastJoinOperator[" + name + "] is closed");
        // Pre-compute the prospective size — fail-before-mutate
        // keeps the existing table intact when the bound would bust.
        long projected = currentBytes.get();
        // A later record for the same key overwrites the staged value while keeping its first
        // position.
        Map<String, byte[]> staged = new LinkedHashMap<>(records.size());
        for (BroadcastRefreshSource.BroadcastRecord rec : records) {
            if (rec == null) continue;
            if (rec.tombstone()) {
                // A key already staged by this batch is projected against its staged value.
                byte[] existing = staged.containsKey(rec.key()) ? staged.get(rec.key()) : table.get(rec.key());
                if (existing != null) projected -= entryBytes(rec.key(), existing);
                // serialize never returns null, so a null value in staged marks a delete without
                // ambiguity.
                staged.put(rec.key(), null); // explicit-null sentinel
                continue;
            }
            byte[] payload = serialize(rec.value());
            byte[] existing = staged.containsKey(rec.key()) ? staged.get(rec.key()) : table.get(rec.key());
            if (existing == null) {
                projected += entryBytes(rec.key(), payload);
            } else {
                projected += payload.length - existing.length;
            }
            staged.put(rec.key(), payload);
        }
        // Nothing in the table or the backend has changed yet, so refusal leaves the old state
        // whole.
        if (projected > maxBytes) {
            reloadAlerts.incrementAndGet();
            log.error("BroadcastJoinOperator[{}/{}] reload REFUSED — {} records would push to {} bytes (> {} budget)",
                    agentId, name, records.size(), projected, maxBytes);
            throw new BoundedSizeExceededException(name, projected, maxBytes);
        }
        // Commit step — remove tombstones, apply puts, update size counter.
        for (Map.Entry<String, byte[]> e : staged.entrySet()) {
            String key = e.getKey();
            byte[] payload = e.getValue();
            if (payload == null) {
                byte[] removed = table.remove(key);
                if (removed != null) currentBytes.addAndGet(-entryBytes(key, removed));
                stateBackend.delete(prefix + key);
                tombstones.incrementAndGet();
            } else {
                // The delta is taken from the value actually replaced at commit time, not from the
                // projection.
                byte[] previous = table.put(key, payload);
                long delta = previous == null
                        ? entryBytes(key, payload)
                        : payload.length - previous.length;
                currentBytes.addAndGet(delta);
                stateBackend.put(prefix + key, new PersistedEntry(payload));
                upserts.incrementAndGet();
            }
        }
        // Flushed once, after all staged puts and deletes are issued.
        stateBackend.flush();
        log.info("BroadcastJoinOperator[{}/{}] reload committed: {} records → tableSize={} keys, {} bytes",
                agentId, name, records.size(), table.size(), currentBytes.get());
    }

    /**
     * Pull entries from the configured {@link StateBackend} into
     * the in-memory table. Called on construction.
     */
    public void recover() {
        long start = System.nanoTime();
        int n = 0;
        try (StateBackend.ScanIterator it = stateBackend.scan(prefix, prefix + '\uFFFF')) {
            while (it.hasNext()) {
                var entry = it.next();
                String stateKey = entry.getKey();
                if (!stateKey.startsWith(prefix)) continue;
                String key = stateKey.substring(prefix.length());
                Object value = entry.getValue();
                byte[] payload;
                if (value instanceof PersistedEntry pe) {
                    payload = pe.bytes();
                } else {
                    payload = serialize((Serializable) value);
                }
                // Overwrites any in-memory value for the key and adds its full entryBytes to the
                // size estimate.
                table.put(key, payload);
                currentBytes.addAndGet(entryBytes(key, payload));
                n++;
            }
        }
        long ms = (System.nanoTime() - start) / 1_000_000L;
        log.info("BroadcastJoinOperator[{}/{}] recovered {} keys ({} bytes) in {}ms",
                agentId, name, n, currentBytes.get(), ms);
    }

    // ------------------------------------------------------------- stream op

    @Override
    public List<StreamEvent> process(StreamEvent event) {
        if (event == null) return List.of();
        // Optional streaming-side filter — when set, only events
        // matching this topic participate in the join.
        if (streamingTopic != null && !streamingTopic.equals(event.getTopic())) {
            // Events on other topics bypass the join and are not counted as lookups.
            return List.of(event);
        }
        String joinKey = joinKeyExtractor.apply(event);
        if (joinKey == null) return List.of(event);
        // Null here also covers rows that failed to deserialise and rows stored for a null value.
        // All of these pass through unchanged.
        Object dimension = lookup(joinKey);
        if (dimension == null) {
            // Unmatched events pass through unchanged.
            return List.of(event);
        }
        try {
            // Re-encode the payload as a map: original payload (parsed
            // as JSON if it parses) merged with {_dim_<k>: <v>} entries.
            Map<String, Object> payload = new LinkedHashMap<>();
            if (event.payloadLength() > 0) {
                String body = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                try {
                    // Only a JSON object parses into the map. Arrays, scalars and malformed text
                    // fall back to "_original".
                    Map<String, Object> existing =
                            MAPPER.readValue(body, Map.class);
                    payload.putAll(existing);
                } catch (Exception ignore) {
                    payload.put("_original", body);
                }
            }
            if (dimension instanceof Map<?, ?> dimMap) {
                // Dimension fields are written after the original ones, so an original field with
                // the same name is overwritten. Example: {region: "eu"} becomes "_dim_region":
                // "eu".
                for (Map.Entry<?, ?> e : dimMap.entrySet()) {
                    payload.put("_dim_" + e.getKey(), e.getValue());
                }
            } else {
                // A non-map row is stored whole under one field.
                payload.put("_dim", dimension);
            }
            byte[] enriched = MAPPER.writeValueAsBytes(payload);
            // Every event attribute is copied; only the payload is replaced.
            return List.of(StreamEvent.builder()
                    .id(event.getId())
                    .topic(event.getTopic())
                    .type(event.getType())
                    .key(event.getKey())
                    .payloadDirect(enriched)
                    .headers(event.getHeaders())
                    .timestampEpochMillis(event.getTimestampEpochMillis())
                    .partition(event.getPartition())
                    .offset(event.getOffset())
                    .build());
        } catch (Exception e) {
            // Any enrichment failure returns the original event, so a bad row never drops an
            // event.
            log.warn("Broadcast enrichment failed for event {} key={}", event.getId(), joinKey, e);
            return List.of(event);
        }
    }

    // --------------------------------------------------------- metrics

    public long lookupCount()    { return lookups.get(); }
    public long lookupHitCount() { return lookupHits.get(); }
    public long lookupMissCount(){ return lookupMisses.get(); }
    public long upsertCount()    { return upserts.get(); }
    public long tombstoneCount() { return tombstones.get(); }
    public long reloadAlertCount(){ return reloadAlerts.get(); }

    @Override
    public void close() {
        // A second call returns here, so the source is closed and the operator unregistered only
        // once.
        if (closed) return;
        closed = true;
        // A failure while closing the source is logged and does not stop unregistration.
        try { refreshSource.close(); } catch (Exception e) {
            log.warn("BroadcastJoinOperator[{}/{}] refresh source close failed: {}",
                    agentId, name, e.toString());
        }
        BroadcastJoinRegistry.getInstance().unregister(agentId, name);
        log.info("BroadcastJoinOperator[{}/{}] closed", agentId, name);
    }

    // ----------------------------------------------------------- helpers

    private static long entryBytes(String key, byte[] value) {
        // 64 bytes of object overhead + key.length*2 UTF-16 + blob.
        return 64L
                + (key == null ? 0L : key.length() * 2L)
                + (value == null ? 0L : value.length);
    }

    static byte[] serialize(Serializable value) {
        // An empty array stands for a null value. deserialize maps it back to null.
        if (value == null) return new byte[0];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("Broadcast serialization failed", e);
        }
        return baos.toByteArray();
    }

    static Object deserialize(byte[] data) {
        // Null and empty input both give null, matching serialize's encoding of null.
        if (data == null || data.length == 0) return null;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException("Broadcast deserialization failed", e);
        }
    }

    /** Thrown when an upsert or reload would exceed the byte budget. */
    public static final class BoundedSizeExceededException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final long attemptedBytes;
        private final long maxBytes;

        public BoundedSizeExceededException(String name, long attempted, long max) {
            super("BroadcastJoinOperator[" + name + "] would exceed " + max
                    + " byte budget (attempted " + attempted + ")");
            this.attemptedBytes = attempted;
            this.maxBytes = max;
        }

        public long attemptedBytes() { return attemptedBytes; }

        public long maxBytesAllowed() { return maxBytes; }
    }

    /** Persisted entry stored in the StateBackend. */
    record PersistedEntry(byte[] bytes) implements Serializable {
        private static final long serialVersionUID = 1L;
        PersistedEntry {
            // A null array becomes empty, which recover treats as a stored null value.
            bytes = bytes == null ? new byte[0] : bytes;
        }
    }

    /** Fluent builder. */
    public static final class Builder {
        private String agentId;
        private String name;
        private String streamingTopic;
        private Function<StreamEvent, String> joinKeyExtractor;
        private StateBackend stateBackend;
        private BroadcastRefreshSource refreshSource;
        /**
         * Defaults to 1 GiB unless maxBytes() is called.
         */
        private long maxBytes = DEFAULT_MAX_BYTES;

        private Builder() { }

        public Builder agentId(String agentId) { this.agentId = agentId; return this; }
        public Builder name(String name)       { this.name = name; return this; }
        public Builder streamingTopic(String topic) { this.streamingTopic = topic; return this; }
        public Builder stateBackend(StateBackend backend) { this.stateBackend = backend; return this; }
        public Builder refreshSource(BroadcastRefreshSource source) {
            this.refreshSource = source; return this;
        }
        public Builder maxBytes(long bytes) { this.maxBytes = bytes; return this; }
        /** Custom join-key extractor. */
        public Builder joinKey(Function<StreamEvent, String> extractor) {
            this.joinKeyExtractor = extractor; return this;
        }
        /**
         * Sugar: pluck the payload field with this name as join key,
         * falling back to the event key when it is absent.
         */
        public Builder joinKeyField(String field) {
            Objects.requireNonNull(field, "field");
            this.joinKeyExtractor = event -> {
                // An empty payload, unparsable JSON, or a missing or null field all fall back to
                // the event key.
                if (event.payloadLength() == 0) return event.getKey();
                try {
                    String body = new String(event.payloadDirect(),
                            StandardCharsets.UTF_8);
                    Map<String, Object> fields =
                            BroadcastJoinOperator.MAPPER.readValue(body, Map.class);
                    Object v = fields.get(field);
                    // Non-string values are stringified. Example: the number 42 becomes "42".
                    return v != null ? String.valueOf(v) : event.getKey();
                } catch (Exception e) {
                    return event.getKey();
                }
            };
            return this;
        }

        public BroadcastJoinOperator build() {
            return new BroadcastJoinOperator(this);
        }
    }
}
