package com.cydato.agent.stream;

/**
 * Thread-local holder for the topic + partition currently being processed.
 * <p>
 * Set before an event is processed and cleared afterwards, so that state
 * writes can be partition-aware without passing partition info explicitly.
 * <p>
 * <b>Null safety:</b> {@link #current()} returns {@code null} when no
 * context has been set on the current thread.
 */
public final class PartitionContext {

    /** Thread-local holder for the current event's partition. */
    private static final ThreadLocal<PartitionContext> CURRENT = new ThreadLocal<>();

    private final String topic;
    private final int partition;

    /**
     * Instances come only from set(), so a context is always tied to a thread through CURRENT.
     */
    private PartitionContext(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    /**
     * Sets the partition context for the current thread.
     *
     * @param topic     source topic name
     * @param partition partition number
     */
    public static void set(String topic, int partition) {
        // Replaces any context already set on this thread. Contexts do not nest.
        CURRENT.set(new PartitionContext(topic, partition));
    }

    /**
     * Returns the partition context for the current thread, or {@code null}.
     */
    public static PartitionContext current() {
        return CURRENT.get();
    }

    /**
     * Clears the partition context for the current thread.
     * Should be called in a {@code finally} block after event processing.
     */
    public static void clear() {
        // remove() drops the entry rather than storing null, so a pooled thread does not carry
        // this partition into its next event.
        CURRENT.remove();
    }

    /** Returns the topic this context is for. */
    public String topic() { return topic; }

    /** Returns the partition number this context is for. */
    public int partition() { return partition; }

    @Override
    public String toString() {
        // E.g. "orders/3".
        return topic + "/" + partition;
    }
}
