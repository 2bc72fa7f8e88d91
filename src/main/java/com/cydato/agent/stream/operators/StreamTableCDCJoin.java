package com.cydato.agent.stream.operators;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.StreamOperators;
import com.cydato.agent.stream.cdc.CdcStreamRecord;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream-Table Join operator backed by a Change Data Capture feed.
 * Holds the table side as a {@link ConcurrentHashMap} keyed by the
 * upstream's primary key; absorbs CDC change records (INSERT / UPDATE
 * / DELETE) and joins incoming events against the table state on the
 * caller's thread. The CDC record's {@code after} row becomes the row
 * value verbatim.
 *
 * <p>State management:
 * <ul>
 *   <li><b>Restore on start.</b> When the operator starts, every
 *       previously-persisted entry under {@code cdc-table/<tableName>/}
 *       in the {@link StateBackend} is rehydrated into the
 *       {@link ConcurrentHashMap}.</li>
 *   <li><b>Delta absorb.</b> CDC {@code INSERT}/{@code UPDATE} write
 *       the new row value; {@code DELETE} removes it. All three also
 *       persist to the backend, so the next start picks up the state
 *       in one scan.</li>
 *   <li><b>Concurrent reads.</b> {@link #process(StreamEvent)} reads
 *       via {@link ConcurrentHashMap#get}; there is no global lock
 *       between writers and readers.</li>
 * </ul>
 *
 * <p>Metrics:
 * <ul>
 *   <li>{@link #tableSize()} — current row count in the in-memory
 *       table.</li>
 *   <li>{@link #recordsAbsorbed()} — total CDC records applied since
 *       construction.</li>
 *   <li>{@link #joinsMatched()} / {@link #joinsAttempted()} — lookup
 *       hit/attempt counters; misses are not dropped (the event
 *       passes through unjoined).</li>
 * </ul>
 *
 * <p>The join itself is left-outer: if no row matches, the event
 * passes through unchanged.
 */
public final class StreamTableCDCJoin implements StreamOperators.StreamOperator, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StreamTableCDCJoin.class);
    /**
     * Shared by every thread that calls process; it is never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Reserved {@code namespace/} prefix in {@link StateBackend} keys. */
    public static final String STATE_NAMESPACE = "cdc-table";

    private final String operatorName;
    private final String tableName;
    private final String joinKeyField;
    private final CdcStreamSource source;
    private final StateBackend stateBackend;

    /** Warm-cache table — primary key → row payload. */
    private final ConcurrentHashMap<String, Map<String, Object>> table = new ConcurrentHashMap<>();

    private final AtomicLong recordsAbsorbed = new AtomicLong();
    private final AtomicLong joinsAttempted = new AtomicLong();
    private final AtomicLong joinsMatched = new AtomicLong();
    private final AtomicLong tombstonesApplied = new AtomicLong();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * @param operatorName identifier used in logs and metrics
     * @param tableName    upstream table identifier the source emits
     *                     (matches against {@link CdcStreamRecord#table()};
     *                     {@code null} accepts every record)
     * @param joinKeyField field name on the stream payload whose value
     *                     is the lookup key
     * @param source       CDC stream source
     * @param stateBackend where the operator persists table contents
     *                     for crash recovery
     */
    public StreamTableCDCJoin(String operatorName, String tableName, String joinKeyField,
                              CdcStreamSource source, StateBackend stateBackend) {
        this.operatorName = Objects.requireNonNull(operatorName, "operatorName");
        this.tableName = tableName;     // null allowed — accept any
        this.joinKeyField = Objects.requireNonNull(joinKeyField, "joinKeyField");
        this.source = Objects.requireNonNull(source, "source");
        this.stateBackend = Objects.requireNonNull(stateBackend, "stateBackend");
    }

    /** Restore persisted state, then subscribe to the source. */
    public synchronized void start() {
        // A second start fails instead of rehydrating again and subscribing twice. close does not
        // reset this flag, so an operator starts at most once.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("CDC join operator " + operatorName
                    + " already started");
        }
        long t0 = System.nanoTime();
        // Restore finishes before subscribe, so a restored row cannot overwrite a newer one
        // delivered by the live feed.
        int restored = rehydrateFromBackend();
        long restoreMs = (System.nanoTime() - t0) / 1_000_000;
        log.info("CDC join [{}] rehydrated {} entries from state backend in {} ms",
                operatorName, restored, restoreMs);
        source.subscribe(this::applyCdcRecord);
    }

    /**
     * Replay every persisted row under {@code cdc-table/<tableName>/}
     * into the in-memory map. Returns the number restored.
     */
    int rehydrateFromBackend() {
        int restored = 0;
        String start = STATE_NAMESPACE + "/" + (tableName == null ? "" : tableName + "/");
        String end = STATE_NAMESPACE + "/" + (tableName == null ? "\uffff" : tableName + "/\uffff");
        try (StateBackend.ScanIterator it = stateBackend.scan(start, end)) {
            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                // The primary key is everything after "cdc-table/<table>/", so it may hold '/'.
                String storedKey = e.getKey();
                int slash = storedKey.indexOf('/', STATE_NAMESPACE.length() + 1);
                // Entries with no '/' or a trailing '/' have no primary-key segment and are
                // skipped.
                if (slash < 0 || slash + 1 >= storedKey.length()) continue;
                String key = storedKey.substring(slash + 1);
                // Values that are neither TableRow nor Map are skipped and not counted in the
                // result.
                Object val = e.getValue();
                if (val instanceof TableRow row) {
                    table.put(key, row.data);
                    restored++;
                } else if (val instanceof Map<?, ?> m) {
                    // Keys are turned into Strings with String.valueOf so any Map fits the
                    // String-keyed rows; insertion order is kept.
                    Map<String, Object> typed = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : m.entrySet()) {
                        typed.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                    table.put(key, typed);
                    restored++;
                }
            }
        }
        return restored;
    }

    /** Apply a single CDC record to the in-memory table + state backend. */
    public void applyCdcRecord(CdcStreamRecord record) {
        if (record == null) return;
        // When tableName is configured, records for other tables are ignored and not counted in
        // recordsAbsorbed.
        if (tableName != null && !tableName.equals(record.table())) return;
        String key = record.key();
        switch (record.op()) {
            case INSERT, UPDATE -> {
                Map<String, Object> after = record.after();
                // A null or empty after row is ignored entirely: the existing row stays and the
                // record is not counted.
                if (after == null || after.isEmpty()) return;
                Map<String, Object> snapshot = new LinkedHashMap<>(after);
                table.put(key, snapshot);
                // Keyed by the record's own table, which can vary per record when tableName is
                // null. This keeps every stored key inside the range that rehydrateFromBackend
                // scans.
                String storeKey = buildStateKey(record.table(), key);
                stateBackend.put(storeKey, new TableRow(snapshot));
            }
            case DELETE -> {
                // A delete for an unknown key still deletes from the backend and is counted as a
                // tombstone.
                table.remove(key);
                String storeKey = buildStateKey(record.table(), key);
                stateBackend.delete(storeKey);
                tombstonesApplied.incrementAndGet();
            }
            default -> {
            }
        }
        recordsAbsorbed.incrementAndGet();
    }

    private String buildStateKey(String recordTable, String key) {
        return STATE_NAMESPACE + "/" + recordTable + "/" + key;
    }

    @Override
    public List<StreamEvent> process(StreamEvent event) {
        // Counted before the key check, so events without a join key count as attempts but never
        // as matches.
        joinsAttempted.incrementAndGet();
        String key = extractJoinKey(event);
        if (key == null) {
            // No join key — pass through unchanged (left-join semantics).
            return List.of(event);
        }
        // Lock-free read: this event may or may not see a CDC write that runs concurrently.
        Map<String, Object> row = table.get(key);
        if (row == null) {
            return List.of(event);
        }
        joinsMatched.incrementAndGet();
        Map<String, Object> merged = mergePayload(event, row);
        byte[] payload;
        try {
            payload = MAPPER.writeValueAsBytes(merged);
        } catch (JsonProcessingException e) {
            // Fall back to original event on encode failure — operator stays up.
            log.warn("CDC join [{}] payload encode failed for key={}: {}",
                    operatorName, key, e.toString());
            return List.of(event);
        }
        // Only the payload changes. Id, topic, type, key, headers, timestamp, partition and offset
        // come from the input event.
        return List.of(StreamEvent.builder()
                .id(event.getId())
                .topic(event.getTopic())
                .type(event.getType())
                .key(event.getKey())
                .payloadDirect(payload)
                .headers(event.getHeaders())
                .timestampEpochMillis(event.getTimestampEpochMillis())
                .partition(event.getPartition())
                .offset(event.getOffset())
                .build());
    }

    @SuppressWarnings("unchecked")
    private String extractJoinKey(StreamEvent event) {
        // The payload is tried as a JSON object first. An unparsable or non-object payload, or one
        // lacking the field, falls back to the routing key. Example: {"userId": 42} with
        // joinKeyField userId yields "42".
        if (event.payloadLength() > 0) {
            try {
                Map<String, Object> fields = MAPPER.readValue(event.payloadDirect(), Map.class);
                Object v = fields.get(joinKeyField);
                if (v != null) return String.valueOf(v);
            } catch (Exception ignore) {
                // Not JSON; fall through.
            }
        }
        // Last-ditch fallback — use the event's routing key.
        String k = event.getKey();
        // An empty routing key counts as absent, so the event passes through unjoined.
        return (k == null || k.isEmpty()) ? null : k;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> mergePayload(StreamEvent event, Map<String, Object> row) {
        Map<String, Object> merged = new LinkedHashMap<>();
        // Decode-or-original: if the event payload is JSON, copy its fields
        // first; if it isn't, stash it under "_original".
        if (event.payloadLength() > 0) {
            try {
                Map<String, Object> original = MAPPER.readValue(event.payloadDirect(), Map.class);
                merged.putAll(original);
            } catch (Exception ignore) {
                merged.put("_original", new String(event.payloadDirect(), StandardCharsets.UTF_8));
            }
        }
        // Table-side columns get a "_table_" prefix so they never shadow
        // event-side fields.
        for (Map.Entry<String, Object> col : row.entrySet()) {
            // Example: a row column name = "A" is added as _table_name = "A".
            merged.put("_table_" + col.getKey(), col.getValue());
        }
        return merged;
    }

    // ─── metrics ────────────────────────────────────────────────────────

    public long recordsAbsorbed() { return recordsAbsorbed.get(); }
    public long joinsAttempted() { return joinsAttempted.get(); }
    public long joinsMatched() { return joinsMatched.get(); }
    public long tombstonesApplied() { return tombstonesApplied.get(); }
    public long tableSize() { return table.size(); }
    public String operatorName() { return operatorName; }
    public String tableName() { return tableName; }
    public String joinKeyField() { return joinKeyField; }

    /**
     * Read-only snapshot of one row. The returned map is a fresh
     * unmodifiable copy (null column values kept); mutations on the
     * operator's internal storage won't show through.
     */
    public Map<String, Object> lookup(String key) {
        Map<String, Object> row = table.get(key);
        // A copy, so callers cannot mutate the live row. Null means no row exists for the key.
        return row == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(row));
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        // Each step is guarded separately, so a failing source close still lets the state flush
        // run.
        try { source.close(); }
        catch (Exception e) { log.warn("CDC join [{}] closing source failed: {}", operatorName, e.toString()); }
        try { stateBackend.flush(); }
        catch (Exception e) { log.warn("CDC join [{}] state flush on close failed: {}", operatorName, e.toString()); }
    }

    /** Serializable wrapper for one row's value as stored in the state backend. */
    record TableRow(Map<String, Object> data) implements java.io.Serializable {
        public TableRow {
            // A null row is stored as an empty map; otherwise an unmodifiable copy is kept, so the
            // persisted value cannot change after put. Null column values are allowed, as in
            // CdcStreamRecord.
            data = data == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(data));
        }
    }
}
