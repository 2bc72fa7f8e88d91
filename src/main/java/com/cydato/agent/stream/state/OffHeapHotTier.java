package com.cydato.agent.stream.state;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Weigher;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Off-heap hot tier. Values are copied into native memory allocated by an
 * {@link java.lang.foreign.Arena}, and Caffeine indexes the segments by
 * key — evicted entries have their arena closed so the underlying off-heap
 * allocation is reclaimed.
 *
 * <h4>Memory model</h4>
 * Each value is an independent {@link Arena#ofShared} region. Total
 * arena-managed bytes are tracked in {@link #bytesAllocated()}.
 *
 * <h4>Capacity</h4>
 * {@code capacityBytes} is enforced via Caffeine's size-bound eviction
 * (the {@code weigher} reports {@code 2 * key length + value length + 64
 * header bytes}). Evicted slots are released by the eviction listener.
 *
 * <h4>Thread-safety</h4>
 * A read that races with a slot being closed is treated as a miss and
 * returns {@code null}.
 *
 * <h4>Failure semantics</h4>
 * Off-heap memory has no crash-durability of its own; a process that
 * exits loses the working set held here.
 */
public final class OffHeapHotTier implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(OffHeapHotTier.class);

    /** Approximate per-entry header overhead used in the weigher. */
    private static final int APPROX_ON_HEAP_HEADER_BYTES = 64;

    private final long capacityBytes;
    private final Cache<String, OffHeapSlot> index;
    private final AtomicLong totalAllocatedBytes = new AtomicLong(0L);
    private final AtomicLong totalPuts = new AtomicLong(0L);
    private final AtomicLong totalEvictions = new AtomicLong(0L);
    private volatile boolean closed = false;

    public OffHeapHotTier(long capacityBytes) {
        // Capacities below 1024 bytes are rejected outright.
        if (capacityBytes < 1024) {
            throw new IllegalArgumentException(
                    "capacityBytes must be >= 1 KiB, got " + capacityBytes);
        }
        this.capacityBytes = capacityBytes;
        // For example, key "k1" (2 chars) with a 100-byte value weighs 64 + 4 + 100 = 168.
        Weigher<String, OffHeapSlot> weigher = (key, slot) -> {
            // Header overhead + key chars + off-heap value bytes, capped
            // at Integer.MAX_VALUE.
            long w = APPROX_ON_HEAP_HEADER_BYTES
                    + (key == null ? 0L : key.length() * 2L)
                    + (slot == null ? 0L : slot.length);
            // Caffeine weights are ints, so larger values are clamped.
            return (int) Math.min(w, Integer.MAX_VALUE);
        };
        // maximumWeight bounds the summed weights. Eviction runs in Caffeine's maintenance, so the
        // total can briefly exceed capacityBytes.
        this.index = Caffeine.newBuilder()
                .maximumWeight(capacityBytes)
                .weigher(weigher)
                .recordStats()
                .evictionListener((String key, OffHeapSlot slot, RemovalCause cause) -> {
                    if (slot == null) {
                        return;
                    }
                    releaseSlot(key, slot);
                    // Only capacity-driven removals count toward evictionCount.
                    if (cause == RemovalCause.SIZE) {
                        totalEvictions.incrementAndGet();
                    }
                })
                .build();
    }

    /**
     * Stores a copy of {@code valueBytes} under {@code key}. If the key
     * was already present, the previous slot is released. A {@code null}
     * value removes the key.
     */
    public void put(String key, byte[] valueBytes) {
        ensureOpen();
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        if (valueBytes == null) {
            // Null value means delete.
            invalidate(key);
            return;
        }
        OffHeapSlot slot = OffHeapSlot.copyOf(valueBytes);
        totalPuts.incrementAndGet();
        // Bytes are added before the slot becomes visible, so an immediate eviction's subtraction
        // cannot push the counter below its true value.
        totalAllocatedBytes.addAndGet(slot.length);
        OffHeapSlot previous = index.asMap().put(key, slot);
        // A replacing put does not trigger the eviction listener, so the old slot's arena would
        // stay open unless released here.
        if (previous != null && previous != slot) {
            releaseSlot(key, previous);
        }
    }

    /**
     * @return a fresh heap byte array containing a copy of the off-heap
     *         value, or {@code null} when the key is absent or its slot
     *         is being closed.
     */
    public byte[] get(String key) {
        ensureOpen();
        if (key == null) {
            return null;
        }
        OffHeapSlot slot = index.getIfPresent(key);
        // copyOut returns null if the slot is closed during the read, so a race with eviction
        // looks like a miss.
        return slot == null ? null : slot.copyOut();
    }

    /**
     * @return {@code true} when {@code key} is currently resident in the
     *         off-heap tier. Note this is racy against concurrent eviction.
     */
    public boolean containsKey(String key) {
        ensureOpen();
        return key != null && index.getIfPresent(key) != null;
    }

    /** Removes {@code key} from the off-heap tier and closes its arena. */
    public void invalidate(String key) {
        ensureOpen();
        if (key == null) {
            return;
        }
        OffHeapSlot previous = index.asMap().remove(key);
        if (previous != null) {
            releaseSlot(key, previous);
        }
    }

    /**
     * Iterates the currently-resident keys. Callers that need the values
     * call {@link #get} per key.
     */
    public Iterable<String> keys() {
        // This is a live view, so keys may disappear or appear during iteration.
        return index.asMap().keySet();
    }

    /** @return approximate entry count (eventual consistency, may lag). */
    public long estimatedSize() {
        return index.estimatedSize();
    }

    /** @return the total number of off-heap bytes currently allocated. */
    public long bytesAllocated() {
        return totalAllocatedBytes.get();
    }

    /** @return the configured capacity ceiling in bytes. */
    public long capacityBytes() {
        return capacityBytes;
    }

    /** @return number of evictions triggered by capacity pressure. */
    public long evictionCount() {
        return totalEvictions.get();
    }

    /** @return number of put() calls that allocated a new off-heap slot. */
    public long putCount() {
        return totalPuts.get();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The flag is set before draining so ensureOpen rejects new calls during shutdown.
        closed = true;
        // Drain remaining entries so all arenas are closed before shutdown.
        for (Map.Entry<String, OffHeapSlot> entry : index.asMap().entrySet()) {
            // Slots are released before invalidateAll because explicit invalidation does not fire
            // the eviction listener.
            releaseSlot(entry.getKey(), entry.getValue());
        }
        index.invalidateAll();
        // Runs pending Caffeine maintenance so no queued eviction work remains.
        index.cleanUp();
    }

    // -- internals ----

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("OffHeapHotTier is closed");
        }
    }

    private void releaseSlot(String key, OffHeapSlot slot) {
        // Idempotence guard: a slot can reach this method from several
        // paths (eviction, replacement, invalidate, close); only the
        // first release closes it and adjusts the byte count.
        if (!slot.tryMarkReleased()) {
            return;
        }
        long freed = slot.length;
        try {
            slot.close();
        } catch (RuntimeException ex) {
            log.warn("Failed to close off-heap slot for key {}: {}", key, ex.toString());
        }
        totalAllocatedBytes.addAndGet(-freed);
    }

    /** Wraps a single off-heap allocation. */
    static final class OffHeapSlot implements AutoCloseable {
        private final Arena arena;
        private final MemorySegment data;
        final int length;
        /**
         * closed gates reads and arena closing, while released gates the one-time byte accounting.
         */
        private volatile boolean closed = false;
        private final AtomicBoolean released = new AtomicBoolean(false);

        private OffHeapSlot(Arena arena, MemorySegment data, int length) {
            this.arena = arena;
            this.data = data;
            this.length = length;
        }

        /**
         * @return {@code true} when this is the first call to
         *         {@code tryMarkReleased}; the caller may then close the
         *         arena. Subsequent calls return {@code false} so the
         *         caller knows another path already handled cleanup.
         */
        boolean tryMarkReleased() {
            return released.compareAndSet(false, true);
        }

        static OffHeapSlot copyOf(byte[] src) {
            // A shared arena lets any thread read the segment and close it. Reads, puts and
            // eviction can run on different threads.
            Arena arena = Arena.ofShared();
            MemorySegment seg = arena.allocate(src.length);
            MemorySegment.copy(src, 0, seg, ValueLayout.JAVA_BYTE,
                    0L, src.length);
            return new OffHeapSlot(arena, seg, src.length);
        }

        byte[] copyOut() {
            if (closed) {
                return null;
            }
            try {
                byte[] out = new byte[length];
                MemorySegment.copy(data, ValueLayout.JAVA_BYTE,
                        0L, out, 0, length);
                return out;
            } catch (IllegalStateException raceWithClose) {
                // Arena was closed between the closed-check and the copy;
                // treat as a cache miss.
                return null;
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // The flag is set before closing the arena so new copyOut calls return null instead of
            // touching a closing segment.
            closed = true;
            // A shared arena can refuse to close while another thread is still copying out of
            // it; the close is then tried again until that copy is done and the arena is gone.
            while (arena.scope().isAlive()) {
                try {
                    arena.close();
                } catch (IllegalStateException stillInUse) {
                    Thread.onSpinWait();
                }
            }
        }
    }
}
