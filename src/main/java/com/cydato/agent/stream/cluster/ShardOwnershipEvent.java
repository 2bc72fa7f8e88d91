package com.cydato.agent.stream.cluster;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable snapshot of a shard-ownership change for a single topic,
 * delivered to subscribers registered via
 * {@link KeyPartitioner#subscribeShardOwnershipChanges}.
 * {@link #assigned()} gives the partitions gained and {@link #revoked()}
 * the partitions lost.
 *
 * @param topic             topic whose assignment changed
 * @param previouslyOwned   set of partitions this node owned before
 * @param currentlyOwned    set of partitions this node owns now
 * @param epoch             counter assigned by the partitioner
 */
public record ShardOwnershipEvent(
        String topic,
        Set<Integer> previouslyOwned,
        Set<Integer> currentlyOwned,
        long epoch) {

    public ShardOwnershipEvent {
        Objects.requireNonNull(topic, "topic");
        // Copies detach the event from the caller's sets; Set.copyOf throws on a null element.
        previouslyOwned = previouslyOwned == null ? Set.of() : Set.copyOf(previouslyOwned);
        currentlyOwned = currentlyOwned == null ? Set.of() : Set.copyOf(currentlyOwned);
    }

    /** Partitions gained by this node. */
    public Set<Integer> assigned() {
        // E.g. previously {0,1,2}, currently {1,2,3}: assigned is {3}, revoked is {0}.
        return diff(currentlyOwned, previouslyOwned);
    }

    /** Partitions lost by this node. */
    public Set<Integer> revoked() {
        return diff(previouslyOwned, currentlyOwned);
    }

    private static Set<Integer> diff(Set<Integer> a, Set<Integer> b) {
        // Nothing to subtract from, so the copy is skipped.
        if (a.isEmpty()) return Set.of();
        LinkedHashSet<Integer> out = new LinkedHashSet<>(a);
        out.removeAll(b);
        return Set.copyOf(out);
    }
}
