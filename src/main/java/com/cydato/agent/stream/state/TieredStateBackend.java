package com.cydato.agent.stream.state;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Weigher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tiered storage engine for stateful agents. Two floors:
 *
 *   <ul>
 *     <li><b>HOT</b> — an in-memory Caffeine cache bounded by approximate byte budget. Reads and
 *         writes hit this first. Size eviction writes the entry to the cold tier.</li>
 *     <li><b>COLD</b> — an H2 MVStore-backed embedded B-tree persisted to a single file. Survives
 *         node crashes; ordered key iteration is native to the B-tree.</li>
 *   </ul>
 *
 * Checkpointing is a single MVStore commit — atomic across hot-flushed entries and any direct
 * cold writes since the previous checkpoint.
 *
 * Thread-safety model: Caffeine is concurrent; MVStore handles its own synchronization for
 * serialized writes. Iterators read the cold tier and are best-effort.
 */
public final class TieredStateBackend implements StateBackend {

  private static final Logger log = LoggerFactory.getLogger(TieredStateBackend.class);

  /** Default hot tier byte budget — 64 MiB. Configurable per-agent via the constructor. */
  public static final long DEFAULT_HOT_BUDGET_BYTES = 64L * 1024L * 1024L;

  /** Reserved MVStore key for the most recent committed checkpoint sentinel. Stored in cold tier. */
  private static final String CHECKPOINT_ID_KEY = "__ckpt";

  private static final String STATE_MAP_NAME = "state";

  private final String agentId;
  private final Path dbPath;
  private final long hotBudgetBytes;
  private final Cache<String, byte[]> hotTier;
  private final MVStore mvStore;
  private final MVMap<String, byte[]> coldTier;
  private final AtomicLong evictionCount = new AtomicLong(0);
  private final AtomicLong coldHits = new AtomicLong(0);
  private final AtomicLong hotHits = new AtomicLong(0);
  private final AtomicLong lastSnapshotId = new AtomicLong(-1L);

  /** Read lock guards normal operations; write lock guards checkpoint and close. Lets concurrent operations through but blocks during checkpoint and close. */
  private final ReentrantReadWriteLock lifecycleLock = new ReentrantReadWriteLock();
  private volatile boolean closed = false;

  /**
   * Opens (or creates) a tiered backend with a hot tier of {@link #DEFAULT_HOT_BUDGET_BYTES}.
   *
   * @param agentId        identifier of the owning agent (used for the persisted filename)
   * @param stateDirectory directory where the MVStore file is created
   */
  public TieredStateBackend(String agentId, Path stateDirectory) {
    this(agentId, stateDirectory, DEFAULT_HOT_BUDGET_BYTES);
  }

  /**
   * Opens (or creates) a tiered backend with an explicit hot-tier byte budget.
   *
   * @param agentId        identifier of the owning agent
   * @param stateDirectory directory where the MVStore file is created
   * @param hotBudgetBytes approximate byte cap for the in-memory hot tier; must be at least 1 KiB
   */
  public TieredStateBackend(String agentId, Path stateDirectory, long hotBudgetBytes) {
    if (agentId == null || agentId.isBlank()) {
      throw new IllegalArgumentException("agentId required");
    }
    if (hotBudgetBytes < 1024L) {
      throw new IllegalArgumentException("hotBudgetBytes must be >= 1 KiB");
    }
    this.agentId = agentId;
    this.hotBudgetBytes = hotBudgetBytes;
    try {
      Files.createDirectories(stateDirectory);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot create state directory " + stateDirectory, e);
    }

    String safe = agentId.replaceAll("[^A-Za-z0-9._-]", "_");
    this.dbPath = stateDirectory.resolve(safe + ".mv.db");

    // Compressed single-file store; durable commits are issued via markCheckpoint/flush/close.
    this.mvStore = new MVStore.Builder()
        .fileName(dbPath.toString())
        .autoCommitDisabled()
        .autoCommitBufferSize(0)
        .compress()
        .open();
    this.coldTier = mvStore.openMap(STATE_MAP_NAME);

    Weigher<String, byte[]> weigher = (k, v) -> {
      long w = 40L + (k == null ? 0L : k.length() * 2L)
          + (v == null ? 0L : v.length);
      return (int) Math.min(w, Integer.MAX_VALUE);
    };

    this.hotTier = Caffeine.newBuilder()
        .maximumWeight(hotBudgetBytes)
        .weigher(weigher)
        .recordStats()
        .evictionListener((String key, byte[] value, RemovalCause cause) -> {
          if (key == null || value == null) return;
          if (closed) return;
          if (cause == RemovalCause.SIZE || cause == RemovalCause.EXPIRED) {
            try {
              coldTier.put(key, value);
              evictionCount.incrementAndGet();
            } catch (Exception e) {
              log.warn("Failed to evict key {} to cold tier: {}", key, e.toString());
            }
          }
        })
        .build();

    // Restore lastSnapshotId from sentinel if present.
    byte[] sentinel = coldTier.get(CHECKPOINT_ID_KEY);
    if (sentinel != null) {
      try {
        Object id = deserialize(sentinel);
        if (id instanceof Long l) {
          this.lastSnapshotId.set(l);
        }
      } catch (Exception ignored) {
        // Corrupted sentinel — leave lastSnapshotId at -1.
      }
    }
  }

  @Override
  public Object get(String key) {
    if (key == null) return null;
    lifecycleLock.readLock().lock();
    try {
      ensureOpen();
      byte[] hot = hotTier.getIfPresent(key);
      if (hot != null) {
        hotHits.incrementAndGet();
        return deserialize(hot);
      }
      // Promote to hot on read. The cold read runs under the cache's lock for the key, so a
      // concurrent put or delete of the key cannot be overwritten by the value read here.
      byte[] cold = hotTier.get(key, coldTier::get);
      if (cold == null) return null;
      coldHits.incrementAndGet();
      return deserialize(cold);
    } finally {
      lifecycleLock.readLock().unlock();
    }
  }

  @Override
  public void put(String key, Object value) {
    if (key == null) throw new IllegalArgumentException("key must not be null");
    lifecycleLock.readLock().lock();
    try {
      ensureOpen();
      if (value == null) {
        delete(key);
        return;
      }
      byte[] payload = serialize(value);
      hotTier.put(key, payload);
      // Mirror to cold so checkpoint is durable without requiring hot eviction.
      coldTier.put(key, payload);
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
      // Both tiers are cleared under the cache's lock for the key, so a concurrent get cannot
      // promote the old cold value in between.
      hotTier.asMap().compute(key, (k, v) -> {
        coldTier.remove(k);
        return null;
      });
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
      return hotTier.getIfPresent(key) != null || coldTier.containsKey(key);
    } finally {
      lifecycleLock.readLock().unlock();
    }
  }

  @Override
  public ScanIterator scan(String start, String end) {
    lifecycleLock.readLock().lock();
    try {
      ensureOpen();
      String lo = start == null ? coldTier.firstKey() : start;
      if (lo == null) {
        return emptyIterator();
      }
      return new TieredScanIterator(rangeIterator(lo, end));
    } finally {
      lifecycleLock.readLock().unlock();
    }
  }

  private java.util.Iterator<Map.Entry<String, byte[]>> rangeIterator(String lo, String hi) {
    // H2's MVMap provides sorted iteration by keyIterator(from) over the full map; we slice
    // the key range here. Skips the internal checkpoint sentinel.
    java.util.Iterator<String> keyIter = coldTier.keyIterator(lo);
    return new java.util.Iterator<>() {
      String nextKey = advance();

      private String advance() {
        while (keyIter.hasNext()) {
          String k = keyIter.next();
          if (k == null) return null;
          if (hi != null && k.compareTo(hi) >= 0) return null;
          if (CHECKPOINT_ID_KEY.equals(k)) continue;
          return k;
        }
        return null;
      }

      @Override
      public boolean hasNext() { return nextKey != null; }

      @Override
      public Map.Entry<String, byte[]> next() {
        String k = nextKey;
        byte[] v = coldTier.get(k);
        nextKey = advance();
        return new java.util.AbstractMap.SimpleImmutableEntry<>(k, v);
      }
    };
  }

  private ScanIterator emptyIterator() {
    return new ScanIterator() {
      @Override public boolean hasNext() { return false; }
      @Override public Map.Entry<String, Object> next() { throw new java.util.NoSuchElementException(); }
      @Override public void close() { /* nothing */ }
    };
  }

  /**
   * Wraps the byte-array iterator to expose the deserialized value type.
   * Holds no resources beyond the wrapped iterator.
   */
  private static final class TieredScanIterator implements ScanIterator {
    private final java.util.Iterator<Map.Entry<String, byte[]>> base;

    TieredScanIterator(java.util.Iterator<Map.Entry<String, byte[]>> base) {
      this.base = base;
    }

    @Override public boolean hasNext() { return base.hasNext(); }

    @Override
    public Map.Entry<String, Object> next() {
      Map.Entry<String, byte[]> raw = base.next();
      Object value = deserialize(raw.getValue());
      return new java.util.AbstractMap.SimpleImmutableEntry<>(raw.getKey(), value);
    }

    @Override public void close() { /* underlying is MVStore iterator — no close needed */ }
  }

  @Override
  public ScanIterator iterator() {
    return scan(null, null);
  }

  @Override
  public void markCheckpoint(long snapshotId) {
    // Exclusive, so no put or delete runs between the drain's read and its cold write.
    lifecycleLock.writeLock().lock();
    try {
      ensureOpen();
      // Drain hot tier into cold so the commit is a single atomic transaction.
      hotTier.asMap().forEach(coldTier::put);
      coldTier.put(CHECKPOINT_ID_KEY, serialize(snapshotId));
      mvStore.commit();
      lastSnapshotId.set(snapshotId);
      log.debug("Checkpoint {} committed for agent {} (cold size {} entries)",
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
    long bytes = 0;
    for (Map.Entry<String, byte[]> e : hotTier.asMap().entrySet()) {
      bytes += 40 + (long) e.getKey().length() * 2 + (e.getValue() == null ? 0 : e.getValue().length);
    }
    return bytes;
  }

  @Override
  public long coldSize() {
    long s = coldTier.sizeAsLong();
    // Exclude the internal checkpoint sentinel from the user-visible count.
    return coldTier.containsKey(CHECKPOINT_ID_KEY) ? Math.max(0, s - 1) : s;
  }

  @Override
  public long coldSizeBytes() {
    try {
      return Files.size(dbPath);
    } catch (IOException e) {
      return 0L;
    }
  }

  /** Total cumulative hot→cold evictions since the backend was opened. */
  public long evictionCount() {
    return evictionCount.get();
  }

  /** Cumulative hot-tier hits; pair with {@link #coldHits()} to compute hit rate. */
  public long hotHits() {
    return hotHits.get();
  }

  /** Cumulative cold-tier hits (i.e., cache miss then found in MVStore). */
  public long coldHits() {
    return coldHits.get();
  }

  /** Configured hot-tier byte budget. */
  public long hotBudgetBytes() {
    return hotBudgetBytes;
  }

  @Override
  public void close() {
    lifecycleLock.writeLock().lock();
    try {
      if (closed) return;
      closed = true;
      try {
        // Drain hot to cold so the final store reflects everything we've observed.
        hotTier.asMap().forEach(coldTier::put);
        mvStore.commit();
      } catch (Exception e) {
        log.warn("Error draining hot tier on close: {}", e.toString());
      }
      try {
        hotTier.invalidateAll();
        hotTier.cleanUp();
      } catch (Exception ignored) {
        // best-effort cache cleanup
      }
      try {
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
      throw new IllegalStateException("TieredStateBackend(" + agentId + ") is closed");
    }
  }

  // ── Helpers ────────────────────────────────────────────────────────────────

  static byte[] serialize(Object value) {
    if (!(value instanceof Serializable)) {
      // Fall back to throw — avoid silently dropping non-serializable values.
      throw new IllegalArgumentException(
          "TieredStateBackend values must implement Serializable: " + value.getClass().getName());
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
    try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
      oos.writeObject(value);
    } catch (IOException e) {
      throw new UncheckedIOException("Serialization failed", e);
    }
    return bytes.toByteArray();
  }

  static Object deserialize(byte[] data) {
    if (data == null) return null;
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return ois.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new RuntimeException("Deserialization failed", e);
    }
  }
}
