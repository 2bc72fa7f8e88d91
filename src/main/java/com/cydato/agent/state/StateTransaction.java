package com.cydato.agent.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides transactional semantics for batch state operations on agent memory.
 * Buffers memory mutations (put and remove) and applies them to the store on
 * commit. A rollback, or closing a transaction that was never committed,
 * restores the agent memory captured at begin().
 *
 * <p>Usage:
 * <pre>
 *   try (StateTransaction tx = StateTransaction.begin(store, "my-agent")) {
 *       tx.putMemory("key1", value1);
 *       tx.putMemory("key2", value2);
 *       tx.commit();
 *   }
 * </pre>
 *
 * <p>Thread safety: This class is safe for concurrent use by multiple threads.
 * Operations are serialized via internal synchronization.
 */
public final class StateTransaction implements AutoCloseable {

    /**
     * Kind of a buffered mutation.
     */
    private enum MutationType {
        PUT,
        REMOVE
    }

    /**
     * value is always null for REMOVE.
     */
    private record Mutation(MutationType type, String key, Object value) {}

    private final AgentStateStore store;
    private final String agentName;

    /**
     * savepoint and bufferedMutations are non-null only while active. All three fields are guarded
     * by this.
     */
    private Map<String, Object> savepoint;
    private List<Mutation> bufferedMutations;
    private boolean active;

    /**
     * Atomic counters, so the getters need no lock.
     */
    private final AtomicLong totalCommits = new AtomicLong();
    private final AtomicLong totalRollbacks = new AtomicLong();

    /**
     * A transaction made here starts inactive. begin() must be called before buffering.
     */
    public StateTransaction(AgentStateStore store, String agentName) {
        this.store = Objects.requireNonNull(store, "store must not be null");
        this.agentName = Objects.requireNonNull(agentName, "agentName must not be null");
    }

    /**
     * Creates and begins a new transaction for the given agent.
     *
     * @param store     the backing state store
     * @param agentName the agent whose state this transaction operates on
     * @return a new active transaction
     */
    public static StateTransaction begin(AgentStateStore store, String agentName) {
        StateTransaction tx = new StateTransaction(store, agentName);
        tx.begin();
        return tx;
    }

    /**
     * Begins the transaction by capturing a savepoint snapshot of the
     * current agent memory state. Must be called before buffering mutations.
     *
     * @throws IllegalStateException if the transaction is already active
     */
    public synchronized void begin() {
        if (active) {
            throw new IllegalStateException("Transaction already active for agent '" + agentName + "'");
        }
        Map<String, Object> currentMemory = store.getMemory(agentName);
        // The savepoint is a copy, so later store changes do not alter it. An agent with no memory
        // gets an empty savepoint, and a rollback then leaves that agent with no memory.
        this.savepoint = currentMemory == null ? new LinkedHashMap<>() : new LinkedHashMap<>(currentMemory);
        this.bufferedMutations = new ArrayList<>();
        this.active = true;
    }

    /**
     * Buffers a put operation to be applied during commit.
     *
     * @param key   the memory key
     * @param value the memory value
     * @throws IllegalStateException if the transaction is not active
     */
    public synchronized void putMemory(String key, Object value) {
        requireActive();
        Objects.requireNonNull(key, "key must not be null");
        // Mutations are kept in call order and applied in that order, so a put followed by a
        // remove of the same key ends removed.
        bufferedMutations.add(new Mutation(MutationType.PUT, key, value));
    }

    /**
     * Buffers a removal operation to be applied during commit.
     *
     * @param key the memory key to remove
     * @throws IllegalStateException if the transaction is not active
     */
    public synchronized void removeMemory(String key) {
        requireActive();
        Objects.requireNonNull(key, "key must not be null");
        bufferedMutations.add(new Mutation(MutationType.REMOVE, key, null));
    }

    /**
     * Buffers multiple put operations to be applied during commit.
     *
     * @param entries the key-value pairs to store
     * @throws IllegalStateException if the transaction is not active
     */
    public synchronized void putAllMemory(Map<String, Object> entries) {
        requireActive();
        Objects.requireNonNull(entries, "entries must not be null");
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            Objects.requireNonNull(entry.getKey(), "entry key must not be null");
            bufferedMutations.add(new Mutation(MutationType.PUT, entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Commits all buffered mutations to the underlying state store.
     * Once committed, the savepoint is released and the transaction
     * becomes inactive.
     *
     * @throws IllegalStateException if the transaction is not active
     */
    public synchronized void commit() {
        requireActive();
        try {
            // Mutations go straight to the store one at a time. If a store call throws partway,
            // the earlier ones stay applied and the savepoint is discarded by deactivate().
            for (Mutation mutation : bufferedMutations) {
                switch (mutation.type()) {
                    case PUT -> store.putMemory(agentName, mutation.key(), mutation.value());
                    case REMOVE -> {
                        // Rebuild the memory map without the removed key
                        Map<String, Object> current = store.getMemory(agentName);
                        // Removing a key that is absent does nothing.
                        if (current != null && current.containsKey(mutation.key())) {
                            Map<String, Object> updated = new LinkedHashMap<>(current);
                            updated.remove(mutation.key());
                            store.clearMemory(agentName);
                            for (Map.Entry<String, Object> entry : updated.entrySet()) {
                                store.putMemory(agentName, entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
            totalCommits.incrementAndGet();
        } finally {
            // This runs in finally, so a failed commit leaves the transaction inactive. It can be
            // neither retried nor rolled back.
            deactivate();
        }
    }

    /**
     * Restores the agent memory to the savepoint captured at begin()
     * by clearing it and re-applying the snapshot.
     *
     * @throws IllegalStateException if the transaction is not active
     */
    public synchronized void rollback() {
        requireActive();
        try {
            // Restore the savepoint snapshot
            store.clearMemory(agentName);
            for (Map.Entry<String, Object> entry : savepoint.entrySet()) {
                store.putMemory(agentName, entry.getKey(), entry.getValue());
            }
            totalRollbacks.incrementAndGet();
        } finally {
            deactivate();
        }
    }

    /**
     * Returns whether this transaction is currently active (begun but not
     * yet committed or rolled back).
     */
    public synchronized boolean isActive() {
        return active;
    }

    /** Number of successful commits made through this transaction object. */
    public long getTotalCommits() {
        return totalCommits.get();
    }

    /** Number of rollbacks made through this transaction object. */
    public long getTotalRollbacks() {
        return totalRollbacks.get();
    }

    @Override
    public synchronized void close() {
        // close() after commit or rollback does nothing, so it is safe to call more than once.
        if (active) {
            rollback();
        }
    }

    /**
     * Callers hold the lock, so active is read consistently.
     */
    private void requireActive() {
        if (!active) {
            throw new IllegalStateException("No active transaction for agent '" + agentName + "'");
        }
    }

    private void deactivate() {
        this.active = false;
        // Dropping the references releases the savepoint copy and the buffer.
        this.savepoint = null;
        this.bufferedMutations = null;
    }
}
