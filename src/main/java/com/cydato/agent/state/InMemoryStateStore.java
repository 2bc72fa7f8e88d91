/*
 * Holds each agent's latest checkpoint and memory map in two concurrent maps, with no persistence.
 * checkpoint replaces the agent's previous checkpoint, putMemory creates the agent's map on first
 * use, snapshot copies both maps out, and restore replaces their contents.
 */
package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory implementation of AgentStateStore.
 *
 * Uses ConcurrentHashMap for thread-safe storage of checkpoints and memory.
 * State is lost on restart.
 */
public class InMemoryStateStore implements AgentStateStore {

    private static final Logger log = LoggerFactory.getLogger(InMemoryStateStore.class);

    private final Map<String, Map<String, Object>> memories = new ConcurrentHashMap<>();
    private final Map<String, AgentCheckpoint> checkpoints = new ConcurrentHashMap<>();

    @Override
    public void checkpoint(String agentName, StreamEvent lastEvent, List<AgentAction> actions) {
        AgentCheckpoint cp = AgentCheckpoint.of(agentName, lastEvent.getId(), lastEvent.getOffset(), actions);
        checkpoints.put(agentName, cp);
        log.debug("Checkpoint saved for agent '{}' at event {}", agentName, lastEvent.getId());
    }

    @Override
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return Optional.ofNullable(checkpoints.get(agentName));
    }

    @Override
    public Map<String, Object> getMemory(String agentName) {
        // Returns the stored map itself, not a copy, or null if the agent has no memory or it was
        // cleared.
        return memories.get(agentName);
    }

    @Override
    public void putMemory(String agentName, String key, Object value) {
        // computeIfAbsent gives all callers for a new agent the same map. ConcurrentHashMap
        // rejects null values, so a null value throws NullPointerException.
        memories.computeIfAbsent(agentName, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    @Override
    public void clearMemory(String agentName) {
        // Drops the whole map, so getMemory returns null until the next putMemory.
        memories.remove(agentName);
    }

    @Override
    public AgentStateSnapshot snapshot() {
        // Copy each agent's memory map so the snapshot is detached from live state
        Map<String, Map<String, Object>> memoriesCopy = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : memories.entrySet()) {
            memoriesCopy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        // The version is 0. AgentStateSnapshot replaces the null timestamp with the current time.
        return new AgentStateSnapshot(0, new HashMap<>(checkpoints), memoriesCopy, null);
    }

    @Override
    public void restore(AgentStateSnapshot snapshot) {
        // Clear and refill are separate steps, so a concurrent reader may briefly see empty or
        // partial maps.
        checkpoints.clear();
        checkpoints.putAll(snapshot.checkpoints());

        memories.clear();
        for (Map.Entry<String, Map<String, Object>> entry : snapshot.memories().entrySet()) {
            // Re-wraps each memory in a ConcurrentHashMap, so later puts for restored agents do
            // not write into the snapshot's maps.
            memories.put(entry.getKey(), new ConcurrentHashMap<>(entry.getValue()));
        }

        log.info("Restored agent state from snapshot: {} agents", snapshot.agentCount());
    }
}
