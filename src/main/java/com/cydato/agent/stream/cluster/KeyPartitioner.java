package com.cydato.agent.stream.cluster;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Maps keys to partitions of a topic and tracks which shards this node
 * owns.
 *
 * <p>The contract is deliberately tiny so both the re-keyed shuffle
 * topic (see {@link CrossShardJoinCoordinator}) and rebalance listeners
 * can use it. {@link LocalKeyPartitioner} is an in-memory
 * implementation based on murmur2.
 */
public interface KeyPartitioner {

    /**
     * Compute the partition index for {@code key} against {@code topic}.
     *
     * @param key        the join key — may be {@code null}
     * @param topic      the topic to partition across
     * @return the 0-based partition index
     */
    int partitionFor(String key, String topic);

    /**
     * Snapshot of which shards (partitions) this node owns for
     * {@code topic}.
     *
     * @param topic the topic whose partitions we care about
     * @return a Set of partition indices this node owns
     */
    Set<Integer> shardsForThisNode(String topic);

    /**
     * Underlying partition count for {@code topic}.
     */
    int partitionCount(String topic);

    /**
     * Register an ephemeral shuffle topic for a cross-shard join.
     *
     * @param name        topic name
     * @param partitions  how many partitions the shuffle topic exposes
     * @param retentionMs retention for the shuffle topic
     * @return the (possibly normalized) topic name registered
     */
    String createShuffleTopic(String name, int partitions, long retentionMs);

    /**
     * Tear down a previously-registered shuffle topic.
     */
    void deleteShuffleTopic(String name);

    /**
     * Subscribe to shard-ownership changes. Returns an opaque handle
     * that can be passed to
     * {@link #unsubscribeShardOwnershipChanges(Object)}.
     */
    Object subscribeShardOwnershipChanges(Consumer<ShardOwnershipEvent> callback);

    /**
     * Drop a previously registered subscription.
     */
    void unsubscribeShardOwnershipChanges(Object handle);

    /** Convenience for log lines / metrics labels. */
    String name();
}
