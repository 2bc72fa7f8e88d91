package com.cydato.agent.state;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pure state machine that applies Raft log entries to in-memory state.
 *
 * <p>This class implements the Raft state machine concept: a deterministic
 * function of the log history. Given the same sequence of committed log entries,
 * every instance of this class will arrive at the same final state.
 *
 * <p>Mutations go through {@link #apply}; read operations use
 * {@link ConcurrentHashMap} and are safe to call from any thread.
 */
public class AgentStateRaftStateMachine {

    private static final Logger log =
            LoggerFactory.getLogger(AgentStateRaftStateMachine.class);

    private final Map<String, AgentCheckpoint> checkpoints = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> memories = new ConcurrentHashMap<>();

    /**
     * Starts at -1 so that an entry at index 0 passes the skip check in apply.
     */
    private final AtomicLong lastAppliedIndex = new AtomicLong(-1);
    private final AtomicLong lastAppliedTerm  = new AtomicLong(0);
    private final AtomicLong epoch            = new AtomicLong(0);
    private final AtomicLong totalCommandsApplied = new AtomicLong(0);

    /**
     * Applies a committed Raft log entry to the state machine.
     *
     * <p>Idempotent: if {@code index} ≤ {@code lastAppliedIndex} the entry
     * is skipped.
     *
     * @param index   the Raft log index of this entry
     * @param term    the term in which this entry was created
     * @param command the command to apply
     */
    public void apply(long index, long term, AgentStateCommand command) {
        Objects.requireNonNull(command, "command must not be null");

        // Only ordering is checked: repeated or older indexes are dropped, but a jump from index 2
        // to 5 is accepted.
        if (index <= lastAppliedIndex.get()) {
            log.debug("Skipping already-applied entry at index {} (last applied: {})",
                    index, lastAppliedIndex.get());
            return;
        }

        // There is no default branch, so adding an AgentStateCommand subtype fails compilation
        // until it is handled here.
        switch (command) {
            case AgentStateCommand.Checkpoint c       -> applyCheckpoint(c);
            case AgentStateCommand.PutMemory pm       -> applyPutMemory(pm);
            case AgentStateCommand.ClearMemory cm     -> applyClearMemory(cm);
            case AgentStateCommand.Restore r          -> applyRestore(r);
        }

        // Bookkeeping runs after the handler, so if a handler throws, the index is not advanced
        // and the same entry can be applied again.
        lastAppliedIndex.set(index);
        lastAppliedTerm.set(term);
        // For a Restore, restore() first sets epoch to the snapshot version and this line then
        // adds one, so a version 7 snapshot leaves epoch at 8.
        epoch.incrementAndGet();
        totalCommandsApplied.incrementAndGet();

        log.debug("Applied agent state command at index {} (term={}, type={}, epoch={})",
                index, term, command.getClass().getSimpleName(), epoch.get());
    }

    // ── Read API ───────────────────────────────────────────────────────────

    /** Returns the latest checkpoint for the named agent, if any. */
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return Optional.ofNullable(checkpoints.get(agentName));
    }

    /** Returns the live in-memory state map for the named agent. */
    public Map<String, Object> getMemory(String agentName) {
        // Returns the live map. Puts through it change state without passing through apply or
        // advancing the epoch.
        return memories.get(agentName); // null if the agent has no memory
    }

    /** Returns the names of all agents with checkpoints. */
    public Set<String> getCheckpointedAgents() {
        // This is a read-only view, so it reflects checkpoints applied after the call.
        return Collections.unmodifiableSet(checkpoints.keySet());
    }

    /**
     * Takes a full snapshot of current state for log compaction and
     * install-snapshot RPCs. The returned snapshot holds copies of the state.
     */
    public AgentStateSnapshot snapshot() {
        // Inner maps are copied one level deep so that later puts don't show in the snapshot. The
        // stored values themselves are shared.
        Map<String, Map<String, Object>> memoriesCopy = new HashMap<>();
        for (var entry : memories.entrySet()) {
            memoriesCopy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return new AgentStateSnapshot(
                epoch.get(),
                new HashMap<>(checkpoints),
                memoriesCopy,
                Instant.now()
        );
    }

    /**
     * Restores state from a snapshot, replacing all existing state.
     */
    public void restore(AgentStateSnapshot snapshot) {
        checkpoints.clear();
        checkpoints.putAll(snapshot.checkpoints());

        memories.clear();
        for (var entry : snapshot.memories().entrySet()) {
            // Each inner map is rewrapped in a mutable concurrent map because applyPutMemory
            // writes into it.
            memories.put(entry.getKey(), new ConcurrentHashMap<>(entry.getValue()));
        }

        // Only the epoch is taken from the snapshot. lastAppliedIndex and lastAppliedTerm keep
        // their current values.
        epoch.set(snapshot.version());
        log.info("Restored agent state from snapshot: version={}, agents={}",
                snapshot.version(), snapshot.agentCount());
    }

    // ── Accessors ──────────────────────────────────────────────────────────

    public long getLastAppliedIndex() { return lastAppliedIndex.get(); }
    public long getLastAppliedTerm()  { return lastAppliedTerm.get();  }
    public long getEpoch()            { return epoch.get();             }
    public long getTotalCommandsApplied() { return totalCommandsApplied.get(); }
    /**
     * Counts agents with checkpoints only. Agents that have memory but no checkpoint are not
     * counted.
     */
    public int getAgentCount()        { return checkpoints.size();      }

    // ── Apply handlers ─────────────────────────────────────────────────────

    private void applyCheckpoint(AgentStateCommand.Checkpoint c) {
        AgentCheckpoint checkpoint = new AgentCheckpoint(
                c.agentName(), c.lastEventId(), c.lastOffset(), c.actions(), c.timestamp());
        // Replaces any earlier checkpoint, so only the latest one per agent is kept.
        checkpoints.put(c.agentName(), checkpoint);
        log.debug("Checkpoint applied for agent '{}' at offset {}",
                c.agentName(), c.lastOffset());
    }

    private void applyPutMemory(AgentStateCommand.PutMemory pm) {
        // The agent's map is created on first put. ConcurrentHashMap rejects null keys and values,
        // so either throws here.
        memories.computeIfAbsent(pm.agentName(), k -> new ConcurrentHashMap<>())
                .put(pm.key(), pm.value());
    }

    private void applyClearMemory(AgentStateCommand.ClearMemory cm) {
        // Removes the whole map, so getMemory returns null afterwards rather than an empty map.
        memories.remove(cm.agentName());
    }

    private void applyRestore(AgentStateCommand.Restore r) {
        restore(r.snapshot());
    }
}
