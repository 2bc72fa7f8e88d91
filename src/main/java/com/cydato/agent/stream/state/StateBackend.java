package com.cydato.agent.stream.state;

import java.util.Iterator;
import java.util.Map;

/**
 * Per-agent operator-state abstraction.
 *
 * <h3>Implementations</h3>
 * <ul>
 *   <li>{@link InMemoryStateBackend} — in-JVM, no
 *       persistence.</li>
 *   <li>{@link TieredStateBackend} — on-heap hot tier + file-backed
 *       cold tier.</li>
 *   <li>{@link OffHeapTieredStateBackend} — off-heap hot tier +
 *       MVStore cold tier.</li>
 * </ul>
 */
public interface StateBackend extends AutoCloseable {

    /** Read a key, returning {@code null} if absent. */
    Object get(String key);

    /** Write a key. Overwrites existing values. */
    void put(String key, Object value);

    /** Delete a key. */
    void delete(String key);

    /** Does the backend contain the given key? */
    boolean containsKey(String key);

    /**
     * Iterate over a key range. {@code start} inclusive, {@code end}
     * exclusive. {@code null} start means "from the lexicographic
     * minimum"; {@code null} end means "to the lexicographic
     * maximum".
     */
    ScanIterator scan(String start, String end);

    /** Iterate every key. */
    ScanIterator iterator();

    /** Mark a checkpoint. Persistence implementations commit
     *  pending writes and stash the {@code snapshotId}
     *  alongside. */
    void markCheckpoint(long snapshotId);

    /** Last successfully-committed checkpoint id, or
     *  {@code -1} when no checkpoint has ever been committed. */
    long lastCheckpointId();

    /** Force any pending writes to durable storage. */
    void flush();

    /** Current key count in the hot tier. */
    long hotSize();

    /** Bytes allocated for hot-tier entries. */
    long hotSizeBytes();

    /** Current key count in the cold tier. */
    long coldSize();

    /** Bytes occupied by the cold tier on disk. */
    long coldSizeBytes();

    /** Release any held resources. */
    @Override void close();

    /**
     * Closeable iterator over (key, value) pairs. Same shape as
     * {@link Iterator}, plus an explicit {@link #close()} for
     * disk-backed implementations.
     */
    interface ScanIterator extends Iterator<Map.Entry<String, Object>>, AutoCloseable {
        /**
         * close is redeclared without a checked exception, so try-with-resources over a scan needs
         * no catch.
         */
        @Override void close();
    }
}
