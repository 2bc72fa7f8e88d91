package com.cydato.agent.stream.state;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Default {@link StateBackend} implementation backed by a
 * {@link ConcurrentSkipListMap}. No I/O, no off-heap allocations, no
 * eviction policy.
 *
 * <h4>Ordering</h4>
 * The underlying {@link ConcurrentSkipListMap} keeps keys in lexicographic
 * order. {@link #scan(String, String)} therefore returns entries in
 * ascending key order.
 *
 * <h4>Cold tier</h4>
 * No cold tier — every entry stays in the hot store. {@link #coldSize()}
 * and {@link #coldSizeBytes()} always return 0.
 *
 * <h4>Size accounting</h4>
 * {@link #hotSize()} is exact. {@link #hotSizeBytes()} uses an approximate
 * {@code 64 + 2*charLength + 16} per-entry estimate (object header +
 * char backing for the key + value-reference pointer slot).
 *
 * <h4>Thread-safety</h4>
 * All operations are safe to call concurrently; multi-key atomicity is
 * NOT promised.
 *
 * <h4>Failure semantics</h4>
 * In-memory only — process death loses every value. {@link #markCheckpoint}
 * simply records the id in an {@link AtomicLong}; nothing is written to disk.
 */
public final class InMemoryStateBackend implements StateBackend {

    private final ConcurrentSkipListMap<String, Object> map = new ConcurrentSkipListMap<>();
    /**
     * -1 means no checkpoint has been marked yet.
     */
    private final AtomicLong lastCheckpoint = new AtomicLong(-1L);

    @Override
    public Object get(String key) {
        return map.get(key);
    }

    @Override
    public void put(String key, Object value) {
        // ConcurrentSkipListMap rejects null values, so a null put acts as a delete.
        if (value == null) {
            map.remove(key);
            return;
        }
        map.put(key, value);
    }

    @Override
    public void delete(String key) {
        map.remove(key);
    }

    @Override
    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    @Override
    public ScanIterator scan(String startKey, String endKey) {
        // ConcurrentSkipListMap.subMap rejects null bounds — translate
        // them into head/tail semantics.
        Map<String, Object> sub;
        // Start bounds are inclusive and end bounds exclusive. For example, scan("a", "c") returns
        // "a" and "b..." keys but not "c".
        if (startKey == null && endKey == null) {
            sub = map;
        } else if (startKey == null) {
            sub = map.headMap(endKey, false);
        } else if (endKey == null) {
            sub = map.tailMap(startKey, true);
        } else {
            sub = map.subMap(startKey, true, endKey, false);
        }
        // Skip-list views are weakly consistent. A scan never throws
        // ConcurrentModificationException and may or may not see concurrent writes, including
        // deletes made while iterating.
        Iterator<Map.Entry<String, Object>> it = sub.entrySet().iterator();
        return new ScanIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Map.Entry<String, Object> next() {
                return it.next();
            }

            @Override
            public void close() {
                // no-op for in-memory backend
            }
        };
    }

    @Override
    public ScanIterator iterator() {
        // A full scan in ascending key order.
        return scan(null, null);
    }

    @Override
    public void markCheckpoint(long checkpointId) {
        lastCheckpoint.set(checkpointId);
    }

    @Override
    public long lastCheckpointId() {
        return lastCheckpoint.get();
    }

    @Override
    public void flush() {
        // nothing to flush for in-memory backend
    }

    @Override
    public long hotSize() {
        // ConcurrentSkipListMap.size() walks every entry, so this is O(n).
        return map.size();
    }

    @Override
    public long hotSizeBytes() {
        long bytes = 0L;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            // See the class-level javadoc for the rationale on this estimator.
            bytes += 64L + (e.getKey() == null ? 0L : e.getKey().length() * 2L) + 16L;
        }
        return bytes;
    }

    @Override
    public long coldSize() {
        return 0L;
    }

    @Override
    public long coldSizeBytes() {
        return 0L;
    }

    @Override
    public void close() {
        // All entries are dropped, but lastCheckpointId keeps its value.
        map.clear();
    }
}
