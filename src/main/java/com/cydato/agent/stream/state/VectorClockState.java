package com.cydato.agent.stream.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stateful vector clock for an agent node.
 *
 * It holds two views:
 *     - The agent's own logical clock: a vector clock that is ticked for
 *       this node and merged with clocks received from other nodes.
 *     - A per-key VC: for each caller-chosen key, an immutable copy of
 *       the vector clock last stored for it.
 *
 * Thread safety: the agent clock reference is swapped under a
 * read/write lock; per-key clocks live in a ConcurrentHashMap and are
 * stored as immutable copies.
 */
public final class VectorClockState {

    /** This agent's stable node id. Never changes post-construction. */
    private final String localNodeId;

    /** The agent's current vector clock; replaced as a whole on every update. */
    private volatile Map<String, Long> agentVc;

    /** Per-key vector clocks, stored as immutable copies. */
    private final ConcurrentHashMap<String, Map<String, Long>> perKeyVc = new ConcurrentHashMap<>();

    /** Lock guarding the agentVc reference swap. */
    private final ReentrantReadWriteLock agentLock = new ReentrantReadWriteLock();

    public VectorClockState(String localNodeId) {
        // The id becomes the entry this node ticks, so a blank id is rejected up front.
        if (localNodeId == null || localNodeId.isBlank()) {
            throw new IllegalArgumentException("localNodeId required");
        }
        this.localNodeId = localNodeId;
        // Initial clock starts at zero for this agent.
        this.agentVc = Map.of(localNodeId, 0L);
    }

    /**
     * Take a tick for this agent. Returns the new full VC with this
     * node's entry incremented.
     */
    public Map<String, Long> tickLocal() {
        // The write lock makes read-increment-replace atomic, so two concurrent ticks cannot both
        // read the same clock and lose one increment.
        agentLock.writeLock().lock();
        try {
            this.agentVc = VectorClockMath.increment(agentVc, localNodeId);
            // Returns the same map reference that agentClock() hands out until the next tick or
            // merge.
            return this.agentVc;
        } finally {
            agentLock.writeLock().unlock();
        }
    }

    /**
     * Merge a remote VC into our agent clock. Null or empty input is
     * ignored.
     */
    public void mergeRemote(Map<String, Long> remoteVc) {
        // Null or empty input returns before taking the lock, leaving the clock unchanged.
        if (remoteVc == null || remoteVc.isEmpty()) {
            return;
        }
        agentLock.writeLock().lock();
        try {
            // Held under the same write lock as tickLocal, so a merge and a tick cannot overwrite
            // each other's result.
            this.agentVc = VectorClockMath.merge(agentVc, remoteVc);
        } finally {
            agentLock.writeLock().unlock();
        }
    }

    public Map<String, Long> agentClock() {
        agentLock.readLock().lock();
        try {
            // Returns the clock as of the last completed tick or merge, never a map
            // mid-replacement.
            return agentVc;
        } finally {
            agentLock.readLock().unlock();
        }
    }

    // ── Per-key helper: callers decide what key to use. Unknown or null
    // keys yield an empty clock. ─────────────────────────────────────────

    public Map<String, Long> getKeyVc(String key) {
        if (key == null) return Map.of();
        Map<String, Long> vc = perKeyVc.get(key);
        // Never returns null; an unknown key yields an empty immutable map.
        return vc == null ? Map.of() : vc;
    }

    /**
     * Set a key's VC. Replaces the entry atomically via ConcurrentHashMap —
     * readers either see the old VC or the new one, never a partially-
     * constructed map. Pass null or empty to clear the key.
     *
     * Snapshot semantics: we COPY the incoming map before publishing so a
     * caller that reuses and mutates its input map afterwards doesn't
     * race with readers on other threads. Callers still need external
     * sync for increment-and-set.
     */
    public void setKeyVc(String key, Map<String, Long> vc) {
        if (key == null) return;
        // An empty clock is never stored; removing the entry gives getKeyVc the same empty result.
        if (vc == null || vc.isEmpty()) {
            perKeyVc.remove(key);
        } else {
            // Map.copyOf rejects null keys or values with NullPointerException, so such a clock is
            // never stored.
            perKeyVc.put(key, Map.copyOf(vc));
        }
    }

    public String localNodeId() {
        return localNodeId;
    }

    /**
     * Count of currently-tracked keys.
     */
    public int trackedKeyCount() {
        return perKeyVc.size();
    }
}
