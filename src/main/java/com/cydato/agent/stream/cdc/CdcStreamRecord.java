package com.cydato.agent.stream.cdc;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Normalized in-memory change-data-capture record produced by a
 * {@link CdcStreamSource}. The {@code before} and {@code after} maps are
 * copied into unmodifiable, insertion-ordered maps; a {@code null} map
 * becomes an empty one.
 */
public record CdcStreamRecord(
        Op op,
        String table,
        String key,
        Map<String, Object> before,
        Map<String, Object> after,
        long timestampMs
) implements Serializable {

    public enum Op { INSERT, UPDATE, DELETE }

    /**
     * Nulls in op, table or key fail here, so every record has all three.
     */
    public CdcStreamRecord {
        Objects.requireNonNull(op, "op");
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(key, "key");
        // Copying detaches the record from later changes to the caller's map; LinkedHashMap keeps
        // the caller's column order and, unlike Map.copyOf, accepts null values.
        before = before == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(before));
        after = after == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(after));
    }

    public static CdcStreamRecord insert(String table, String key, Map<String, Object> after) {
        // Factory timestamps come from the wall clock at construction, not from the change itself.
        return new CdcStreamRecord(Op.INSERT, table, key, null, after, System.currentTimeMillis());
    }

    public static CdcStreamRecord update(String table, String key,
                                          Map<String, Object> before,
                                          Map<String, Object> after) {
        return new CdcStreamRecord(Op.UPDATE, table, key, before, after, System.currentTimeMillis());
    }

    public static CdcStreamRecord delete(String table, String key, Map<String, Object> before) {
        return new CdcStreamRecord(Op.DELETE, table, key, before, null, System.currentTimeMillis());
    }

    /** Convenience: a delete record is treated as a tombstone. */
    public boolean isTombstone() {
        // Only DELETE counts; an UPDATE with an empty after map is not a tombstone.
        return op == Op.DELETE;
    }
}
