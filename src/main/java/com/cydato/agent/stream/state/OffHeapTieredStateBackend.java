package com.cydato.agent.stream.state;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator-state backend that pairs an MVStore-on-disk
 * cold tier with an off-heap hot tier (bounded by a byte
 * budget).
 *
 * <h3>Layout</h3>
 * <pre>
 * &lt;streaming-state-dir&gt;/
 *   &lt;agentId&gt;.mv.db                — H2 MVStore file for this
 *                                   agent's cold tier.
 * </pre>
 *
 * <p>The MVStore file is the durable layer: every committed
 * checkpoint lives there. Operator-state puts go to the hot
 * tier and are written through to the cold tier; on a hot
 * miss the cold tier serves and the value is promoted.</p>
 *
 * <p><b>Implementation tag:</b> {@link #implementationTag()}
 * returns {@code "off-heap"}.</p>
 */
public final class OffHeapTieredStateBackend implements StateBackend {

    private static final Logger log =
            LoggerFactory.getLogger(OffHeapTieredStateBackend.class);

    /** Default hot-tier off-heap budget (64 MiB). */
    public static final long DEFAULT_HOT_BUDGET_BYTES = 64L * 1024L * 1024L;

    /** Reserved key the backend uses to stash the
     *  last-committed checkpoint id in the cold tier so
     *  a restart can recover the counter. Operators MUST
     *  NOT use this key. */
    private static final String CHECKPOINT_ID_KEY = "__ckpt";

    /** MVStore map name for the agent's state. */
    private static final String STATE_MAP_NAME = "state";

    private final String agentId;
    private final Path dbPath;
    private final long hotBudgetBytes;
    private final OffHeapHotTier hotTier;
    private final MVStore mvStore;
    private final MVMap<String, byte[]> coldTier;

    private final AtomicLong coldHits = new AtomicLong(0);
    private final AtomicLong hotHits = new AtomicLong(0);
    private final AtomicLong lastSnapshotId = new AtomicLong(-1);
    private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();
    private volatile boolean closed = false;

    public OffHeapTieredStateBackend(String agentId, Path stateDirectory) {
        this(agentId, stateDirectory, DEFAULT_HOT_BUDGET_BYTES);
    }

    public OffHeapTieredStateBackend(String agentId,
                                      Path stateDirectory,
                                      long hotBudgetBytes) {
        if (agentId == null || agentId.isBlank()) {
            throw new IllegalArgumentException("agentId required");
        }
        // The hot-tier budget has a floor of 1 KiB (1024 bytes); the default is 64 MiB.
        if (hotBudgetBytes < 1024L) {
            throw new IllegalArgumentException(
                    "hotBudgetBytes must be >= 1 KiB");
        }
        this.agentId = agentId;
        this.hotBudgetBytes = hotBudgetBytes;
        try {
            Files.createDirectories(stateDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "Cannot create state directory " + stateDirectory, e);
        }
        // Sanitise agentId for filename: replace anything
        // outside [A-Za-z0-9._-] so paths stay portable.
        String safe = agentId.replaceAll("[^A-Za-z0-9._-]", "_");
        // Agent ids that differ only in replaced characters share one file: "a:b" and "a_b" both
        // open a_b.mv.db.
        this.dbPath = stateDirectory.resolve(safe + ".mv.db");
        this.mvStore = new MVStore.Builder()
                .fileName(dbPath.toString())
                .autoCommitDisabled()
                .autoCommitBufferSize(0)
                .compress()
                .open();
        // Operator keys and the reserved checkpoint key live in this one map, which is why scans
        // and coldSize filter the sentinel out.
        this.coldTier = mvStore.openMap(STATE_MAP_NAME);
        this.hotTier = new OffHeapHotTier(hotBudgetBytes);
        // Recover the checkpoint counter from the cold tier
        // so a restart resumes monotonically.
        byte[] sentinel = coldTier.get(CHECKPOINT_ID_KEY);
        // Only a stored Long is accepted; a missing, unreadable or non-Long sentinel leaves the
        // counter at -1, as if no checkpoint had ever been committed.
        if (sentinel != null) {
            try {
                Object id = TieredStateBackend.deserialize(sentinel);
                if (id instanceof Long l) {
                    this.lastSnapshotId.set(l);
                }
            } catch (Exception ignored) {
                // Corrupt sentinel — start fresh; the next
                // checkpoint commit overwrites it.
            }
        }
    }

    // =====================================================
    // StateBackend
    // =====================================================

    @Override
    public Object get(String key) {
        // A null key returns null before the lock or the closed check, so get(null) on a closed
        // backend does not throw.
        if (key == null) return null;
        // Every operation shares the read lock; only markCheckpoint and close take the write lock.
        // So close waits for in-flight calls, and later calls fail in ensureOpen.
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Hot first.
            byte[] hot = hotTier.get(key);
            if (hot != null) {
                hotHits.incrementAndGet();
                return TieredStateBackend.deserialize(hot);
            }
            // Cold tier, using the TieredStateBackend's
            // serializer.
            byte[] cold = coldTier.get(key);
            // Neither tier holds the key. Nothing filters the reserved key here, so get of it
            // returns the stored checkpoint id.
            if (cold == null) return null;
            coldHits.incrementAndGet();
            // Promote into hot tier so the next get is
            // off-heap-resident.
            hotTier.put(key, cold);
            // Put and delete change the cold tier before the hot one, so a change made since the
            // read above shows here, and the promoted value, which may be stale, is dropped.
            if (!Arrays.equals(coldTier.get(key), cold)) hotTier.invalidate(key);
            return TieredStateBackend.deserialize(cold);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public void put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // A null value means delete. The read lock is reentrant, so delete taking it again on
            // this thread does not block.
            if (value == null) {
                delete(key);
                return;
            }
            byte[] payload = TieredStateBackend.serialize(value);
            // Hot and cold receive the same payload array. Writes become durable only at an
            // MVStore commit.
            coldTier.put(key, payload);
            // Then the hot tier, after the write-through to the cold tier that get checks.
            hotTier.put(key, payload);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public void delete(String key) {
        if (key == null) return;
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // Both tiers must be cleared; clearing only the hot tier would let the next get bring
            // the cold value back. The cold tier goes first, as in put.
            coldTier.remove(key);
            hotTier.invalidate(key);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public boolean containsKey(String key) {
        if (key == null) return false;
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // A hot hit skips the cold lookup. Every put is written through, so the cold tier
            // alone would give the same answer.
            return hotTier.containsKey(key) || coldTier.containsKey(key);
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public ScanIterator scan(String start, String end) {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            // A null start begins at the cold tier's first key; lo is null only when the cold tier
            // is empty.
            String lo = start == null ? coldTier.firstKey() : start;
            if (lo == null) {
                // Empty cold tier.
                return emptyIterator();
            }
            // The iterator reads the cold tier lazily, after the read lock is released and outside
            // ensureOpen.
            return new OffHeapScanIterator(rangeIterator(lo, end));
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    /**
     * Walk the cold tier's keyIterator from {@code lo} until
     * {@code hi} (exclusive) is reached, yielding raw
     * serialised values. The checkpoint sentinel key is
     * skipped. The cold tier is the source of truth for
     * iteration.
     */
    private Iterator<Map.Entry<String, byte[]>> rangeIterator(String lo,
                                                                String hi) {
        // keyIterator(lo) begins at the first key greater than or equal to lo, so start is
        // inclusive.
        Iterator<String> keyIter = coldTier.keyIterator(lo);
        return new Iterator<Map.Entry<String, byte[]>>() {
            // The first key is looked ahead at construction, so hasNext is just a null check.
            String nextKey = advance();
            private String advance() {
                while (keyIter.hasNext()) {
                    String k = keyIter.next();
                    if (k == null) return null;
                    // End is exclusive: with lo "a" and hi "c", key "b" is yielded, and "c" or
                    // "ca" stops the walk.
                    if (hi != null && k.compareTo(hi) >= 0) return null;
                    // The sentinel sorts among operator keys, so it is skipped rather than treated
                    // as the end of the range.
                    if (CHECKPOINT_ID_KEY.equals(k)) continue;
                    return k;
                }
                return null;
            }
            @Override public boolean hasNext() { return nextKey != null; }
            @Override public Map.Entry<String, byte[]> next() {
                String k = nextKey;
                // The value is read when next() is called, not when the key was found.
                byte[] v = coldTier.get(k);
                nextKey = advance();
                return new AbstractMap.SimpleImmutableEntry<>(k, v);
            }
        };
    }

    private ScanIterator emptyIterator() {
        return new ScanIterator() {
            @Override public boolean hasNext() { return false; }
            @Override public Map.Entry<String, Object> next() {
                throw new NoSuchElementException();
            }
            @Override public void close() { }
        };
    }

    /** Whole-backend full scan. */
    @Override
    public ScanIterator iterator() {
        return scan(null, null);
    }

    @Override
    public void markCheckpoint(long snapshotId) {
        // Exclusive, so no put, delete or promotion runs between the sweep's read and its cold
        // write.
        lifecycleLock.writeLock().lock();
        try {
            ensureOpen();
            // Sweep the hot tier into the cold tier so the
            // cold tier reflects the in-memory state. Then
            // commit MVStore.
            for (String key : hotTier.keys()) {
                byte[] bytes = hotTier.get(key);
                // A key listed by keys() can read back null; such keys are skipped.
                if (bytes != null) coldTier.put(key, bytes);
            }
            // Stash the snapshotId for restart-resume.
            coldTier.put(CHECKPOINT_ID_KEY,
                    TieredStateBackend.serialize(snapshotId));
            // Commit comes before the counter update, so lastCheckpointId never reports an id
            // whose commit did not return. If commit throws, the counter is unchanged.
            mvStore.commit();
            lastSnapshotId.set(snapshotId);
            log.debug("Checkpoint {} committed for agent {} "
                    + "(cold size {} entries)",
                    snapshotId, agentId, coldTier.sizeAsLong());
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    @Override
    public long lastCheckpointId() {
        return lastSnapshotId.get();
    }

    @Override
    public void flush() {
        lifecycleLock.readLock().lock();
        try {
            ensureOpen();
            mvStore.commit();
        } finally {
            lifecycleLock.readLock().unlock();
        }
    }

    @Override
    public long hotSize() {
        return hotTier.estimatedSize();
    }

    @Override
    public long hotSizeBytes() {
        return hotTier.bytesAllocated();
    }

    @Override
    public long coldSize() {
        long s = coldTier.sizeAsLong();
        // The sentinel is not counted: 5 stored entries including the checkpoint key report 4.
        return coldTier.containsKey(CHECKPOINT_ID_KEY)
                ? Math.max(0L, s - 1L) : s;
    }

    @Override
    public long coldSizeBytes() {
        try {
            // This is the MVStore file size, not the entry payload size. It is 0 when the file
            // cannot be read.
            return Files.size(dbPath);
        } catch (IOException e) {
            return 0L;
        }
    }

    // =====================================================
    // Accessors / metrics
    // =====================================================

    public long hotHits() { return hotHits.get(); }
    public long coldHits() { return coldHits.get(); }
    public long evictionCount() { return hotTier.evictionCount(); }
    public long hotBudgetBytes() { return hotBudgetBytes; }
    public String implementationTag() { return "off-heap"; }

    @Override
    public void close() {
        lifecycleLock.writeLock().lock();
        try {
            // Close is idempotent; a second call returns without touching either tier.
            if (closed) return;
            closed = true;
            try {
                // Flush hot tier to cold tier so the on-disk
                // file holds the final state.
                for (String key : hotTier.keys()) {
                    byte[] bytes = hotTier.get(key);
                    if (bytes != null) coldTier.put(key, bytes);
                }
                // Drain failures are only logged, so the hot tier and the store are still closed
                // below.
                mvStore.commit();
            } catch (Exception e) {
                log.warn("Error draining hot tier on close: {}", e.toString());
            }
            try {
                hotTier.close();
            } catch (Exception e) {
                log.warn("OffHeapHotTier.close threw: {}", e.toString());
            }
            try {
                // The store closes last because the drain above writes into it.
                mvStore.close();
            } catch (Exception e) {
                log.warn("MVStore close failed: {}", e.toString());
            }
        } finally {
            lifecycleLock.writeLock().unlock();
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException(
                    "OffHeapTieredStateBackend(" + agentId + ") is closed");
        }
    }

    // =====================================================
    // ScanIterator impl — wraps the entry-by-entry cold
    // tier walk, deserialising values at next() time.
    // =====================================================

    private static final class OffHeapScanIterator implements ScanIterator {
        private final Iterator<Map.Entry<String, byte[]>> base;

        OffHeapScanIterator(Iterator<Map.Entry<String, byte[]>> base) {
            this.base = base;
        }

        @Override
        public boolean hasNext() { return base.hasNext(); }

        @Override
        public Map.Entry<String, Object> next() {
            Map.Entry<String, byte[]> raw = base.next();
            // Values are deserialized one at a time, when next() is called.
            Object value = TieredStateBackend.deserialize(raw.getValue());
            return new AbstractMap.SimpleImmutableEntry<>(raw.getKey(), value);
        }

        @Override
        public void close() { }
    }
}
