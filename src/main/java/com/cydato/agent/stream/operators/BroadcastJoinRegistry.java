package com.cydato.agent.stream.operators;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Program-wide registry of active {@link BroadcastJoinOperator}
 * instances.
 *
 * <p>Operators are keyed by the {@code (agentId, name)} pair — two
 * agents may both expose a "static_dim" but they are independent
 * tables.
 *
 * <p>{@link #clear()} drops every registration.
 */
public final class BroadcastJoinRegistry {

    /**
     * Created eagerly once per class loader and shared by every operator.
     */
    private static final BroadcastJoinRegistry INSTANCE = new BroadcastJoinRegistry();

    private final ConcurrentMap<String, ConcurrentMap<String, BroadcastJoinOperator>> byAgent =
            new ConcurrentHashMap<>();

    private BroadcastJoinRegistry() { }

    public static BroadcastJoinRegistry getInstance() { return INSTANCE; }

    /** Register an operator. Idempotent — replaces any existing entry. */
    public void register(String agentId, BroadcastJoinOperator operator) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(operator, "operator");
        // compute creates each agent's inner map and puts into it atomically, so unregister
        // cannot detach the map in between. put replaces any operator with the same name.
        byAgent.compute(agentId, (k, inner) -> {
            ConcurrentMap<String, BroadcastJoinOperator> m = inner == null ? new ConcurrentHashMap<>() : inner;
            m.put(operator.name(), operator);
            return m;
        });
    }

    /** Unregister a single operator. No-op when absent. */
    public void unregister(String agentId, String name) {
        if (agentId == null || name == null) return;
        // The remove and the drop of an emptied agent entry are one atomic step, so a concurrent
        // register cannot put into a detached inner map.
        byAgent.computeIfPresent(agentId, (k, inner) -> {
            inner.remove(name);
            return inner.isEmpty() ? null : inner;
        });
    }

    /** Look up an operator by agent + name. Returns null when absent. */
    public BroadcastJoinOperator get(String agentId, String name) {
        if (agentId == null || name == null) return null;
        ConcurrentMap<String, BroadcastJoinOperator> inner = byAgent.get(agentId);
        return inner == null ? null : inner.get(name);
    }

    /** Returns a copy of the named agent's broadcast joins. */
    public Map<String, BroadcastJoinOperator> forAgent(String agentId) {
        ConcurrentMap<String, BroadcastJoinOperator> inner = byAgent.get(agentId);
        // An immutable snapshot, so later registrations do not show up in it.
        return inner == null ? Map.of() : Map.copyOf(inner);
    }

    /**
     * Push {@code records} into every operator on {@code agentId}
     * via {@link BroadcastJoinOperator#reload(java.util.Collection)}.
     *
     * @return number of operators reloaded
     */
    public int reloadAll(String agentId, Collection<BroadcastRefreshSource.BroadcastRecord> records) {
        Objects.requireNonNull(agentId, "agentId");
        Objects.requireNonNull(records, "records");
        ConcurrentMap<String, BroadcastJoinOperator> inner = byAgent.get(agentId);
        if (inner == null || inner.isEmpty()) return 0;
        int n = 0;
        for (BroadcastJoinOperator op : inner.values()) {
            // A refused reload throws and stops the loop. Operators reloaded before it keep the
            // new records.
            op.reload(records);
            n++;
        }
        return n;
    }

    /** @return all currently-registered agent ids. */
    public Set<String> agentIds() {
        return Set.copyOf(byAgent.keySet());
    }

    /** Clear the registry. */
    public void clear() {
        // Only the references are dropped. Registered operators are not closed.
        byAgent.clear();
    }
}
