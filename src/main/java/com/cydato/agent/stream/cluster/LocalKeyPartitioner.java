package com.cydato.agent.stream.cluster;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * In-memory {@link KeyPartitioner} backed by the murmur2 hash.
 *
 * <p>The local impl only computes the partition index, holds an
 * in-memory map of topic → partition count and reports every partition
 * as owned by this node. Ownership subscribers are held in a
 * {@link CopyOnWriteArrayList}.
 *
 * <p>Shuffle topics created via {@link #createShuffleTopic(String, int, long)}
 * are only registered in memory; deleting one just forgets the
 * registration.
 */
public final class LocalKeyPartitioner implements KeyPartitioner {

    /**
     * Changing this seed or the constants in murmur2 moves every key to a different partition.
     */
    private static final int MURMUR_SEED = 0x9747b28c;
    private final int defaultPartitions;
    private final Map<String, Integer> partitionsByTopic = new ConcurrentHashMap<>();
    private final Map<String, ShuffleTopic> shuffleTopics = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Consumer<ShardOwnershipEvent>> listeners = new CopyOnWriteArrayList<>();

    public LocalKeyPartitioner() {
        this(1);
    }

    public LocalKeyPartitioner(int defaultPartitions) {
        if (defaultPartitions < 1) {
            throw new IllegalArgumentException("defaultPartitions must be >= 1, got " + defaultPartitions);
        }
        this.defaultPartitions = defaultPartitions;
    }

    /**
     * Register a topic and its partition count so {@code partitionCount}
     * returns the right number for lookup.
     */
    public void registerTopic(String topic, int partitions) {
        Objects.requireNonNull(topic, "topic");
        if (partitions < 1) {
            throw new IllegalArgumentException("partitions must be >= 1 for topic " + topic);
        }
        partitionsByTopic.put(topic, partitions);
    }

    @Override
    public int partitionFor(String key, String topic) {
        Objects.requireNonNull(topic, "topic");
        int partitions = partitionCount(topic);
        if (key == null || key.isEmpty()) {
            // Keyless lookups are spread by the calling thread's id, so
            // one thread always maps to the same partition.
            long tid = Thread.currentThread().threadId();
            return Math.floorMod(tid, partitions);
        }
        int hash = murmur2(key.getBytes(StandardCharsets.UTF_8));
        // floorMod keeps the index in [0, partitions) for negative hashes, e.g. hash -7 with 4
        // partitions gives 1 where % would give -3.
        return Math.floorMod(hash, partitions);
    }

    @Override
    public Set<Integer> shardsForThisNode(String topic) {
        // Local mode: this node owns every partition.
        int partitions = partitionCount(topic);
        LinkedHashSet<Integer> all = new LinkedHashSet<>(partitions);
        for (int i = 0; i < partitions; i++) {
            all.add(i);
        }
        // For 3 partitions this is {0, 1, 2}; Set.copyOf returns an unmodifiable set whose
        // iteration order is unspecified, so insertion order is not kept.
        return Set.copyOf(all);
    }

    @Override
    public int partitionCount(String topic) {
        // Lookup order: an explicitly registered count wins over a shuffle topic of the same name,
        // then the constructor default applies.
        Integer registered = partitionsByTopic.get(Objects.requireNonNull(topic, "topic"));
        if (registered != null) {
            return registered;
        }
        ShuffleTopic shuffle = shuffleTopics.get(topic);
        if (shuffle != null) {
            return shuffle.partitions;
        }
        return defaultPartitions;
    }

    @Override
    public String createShuffleTopic(String name, int partitions, long retentionMs) {
        Objects.requireNonNull(name, "name");
        if (partitions < 1) {
            throw new IllegalArgumentException("shuffle partitions must be >= 1, got " + partitions);
        }
        if (retentionMs <= 0) {
            throw new IllegalArgumentException("shuffle retentionMs must be > 0, got " + retentionMs);
        }
        // Re-creating an existing name replaces its registration; the name is returned unchanged.
        shuffleTopics.put(name, new ShuffleTopic(name, partitions, retentionMs, System.currentTimeMillis()));
        return name;
    }

    @Override
    public void deleteShuffleTopic(String name) {
        shuffleTopics.remove(Objects.requireNonNull(name, "name"));
    }

    @Override
    public Object subscribeShardOwnershipChanges(Consumer<ShardOwnershipEvent> callback) {
        Objects.requireNonNull(callback, "callback");
        listeners.add(callback);
        // The callback itself is the handle; unsubscribing removes one matching entry, and a
        // handle that is not a Consumer is ignored.
        return callback;
    }

    @Override
    public void unsubscribeShardOwnershipChanges(Object handle) {
        if (handle instanceof Consumer<?> c) {
            listeners.remove(c);
        }
    }

    @Override
    public String name() {
        return "local";
    }

    /** Read-only snapshot of shuffle topic names. */
    public Set<String> shuffleTopics() {
        return Set.copyOf(shuffleTopics.keySet());
    }

    /**
     * murmur2 hash of {@code data}. Returns the raw 32-bit hash; the
     * caller takes a {@code Math.floorMod} over it.
     */
    public static int murmur2(byte[] data) {
        int length = data.length;
        int seed = MURMUR_SEED;
        final int m = 0x5bd1e995;
        final int r = 24;

        int h = seed ^ length;
        // Whole 4-byte blocks are read little-endian; e.g. 7 bytes give one block (bytes 0–3) and
        // a tail of 3 (bytes 4–6).
        int length4 = length >>> 2;
        for (int i = 0; i < length4; i++) {
            int i4 = i << 2;
            int k = (data[i4] & 0xff) + ((data[i4 + 1] & 0xff) << 8)
                    + ((data[i4 + 2] & 0xff) << 16) + ((data[i4 + 3] & 0xff) << 24);
            k *= m;
            k ^= k >>> r;
            k *= m;
            h *= m;
            h ^= k;
        }

        int tail = length & 3;
        // The tail checks fall through like a switch: a tail of 3 mixes all three bytes, then
        // multiplies by m once.
        if (tail >= 3) {
            h ^= (data[(length & ~3) + 2] & 0xff) << 16;
        }
        if (tail >= 2) {
            h ^= (data[(length & ~3) + 1] & 0xff) << 8;
        }
        if (tail >= 1) {
            h ^= (data[length & ~3] & 0xff);
            h *= m;
        }
        // Final mixing spreads high bits into the low bits that floorMod depends on.
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;
        return h;
    }

    private record ShuffleTopic(String name, int partitions, long retentionMs, long createdAtMs) {
    }
}
