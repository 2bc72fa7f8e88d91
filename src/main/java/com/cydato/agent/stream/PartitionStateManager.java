package com.cydato.agent.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.state.StateTransaction;
import com.cydato.common.event.StreamEvent;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages partition-local agent state for stateful stream processing.
 * <p>
 * State is keyed by topic + partition number. When partitions are revoked,
 * their state is flushed to the changelog writer and the local state store;
 * when partitions are assigned, state is restored from the local state store
 * and the changelog reader.
 * <p>
 * <b>State lifecycle:</b>
 * <ol>
 *   <li>{@link #onPartitionsAssigned}: restore from local state store + changelog replay</li>
 *   <li>Agent processes events, calling {@link #putState} on its mutable state</li>
 *   <li>{@link #onPartitionsRevoked}: flush agent state to changelog + local store, and
 *       tombstone the keys removed since assignment</li>
 *   <li>{@link #onPartitionsLost}: no flush — local state is discarded</li>
 * </ol>
 * <p>
 * The partition registry is a {@code ConcurrentHashMap} for thread-safe lookups.
 */
public final class PartitionStateManager {

    private static final Logger log = LoggerFactory.getLogger(PartitionStateManager.class);

    private final String agentName;
    private final AgentStateStore stateStore;

    /** Partition state registry: topic+partition → state key-value store. */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> partitionStates = new ConcurrentHashMap<>();

    /** Partitions currently assigned to this node for processing. */
    private final Set<String> ownedPartitions = ConcurrentHashMap.newKeySet();

    /** Keys removed from owned partitions since assignment, tombstoned on revoke. */
    private final ConcurrentHashMap<String, Set<String>> removedKeys = new ConcurrentHashMap<>();

    /** Optional changelog writer for durable state flush. */
    private volatile StateChangelogWriter changelogWriter;

    /** Optional changelog reader for state restoration. */
    private volatile StateChangelogReader changelogReader;

    /**
     * Creates a partition state manager for the given agent.
     *
     * @param agentName  the agent name whose state is being managed
     * @param stateStore the underlying state store for local persistence
     */
    public PartitionStateManager(String agentName, AgentStateStore stateStore) {
        this.agentName = Objects.requireNonNull(agentName);
        this.stateStore = Objects.requireNonNull(stateStore);
    }

    // ── Changelog SPI ────────────────────────────────────────────────────────

    /**
     * Sets the changelog writer for durable state flush on partition revoke.
     */
    public void setChangelogWriter(StateChangelogWriter writer) {
        this.changelogWriter = writer;
    }

    /**
     * Sets the changelog reader for state restoration on partition assignment.
     */
    public void setChangelogReader(StateChangelogReader reader) {
        this.changelogReader = reader;
    }

    // ── Partition Assignment ─────────────────────────────────────────────────

    /**
     * Restores agent state for newly assigned partitions.
     * <p>
     * State is first loaded from the local state store, then the changelog
     * (if a reader is set) is replayed on top of it. Partitions already owned
     * keep their current state.
     *
     * @param assignedPartitions the partitions just assigned
     */
    public void onPartitionsAssigned(List<TopicPartition> assignedPartitions) {
        for (TopicPartition tp : assignedPartitions) {
            // Same "topic:partition" format as putState, e.g. "orders:3".
            String partKey = partitionKey(tp.topic(), tp.partition());

            // Skipping restore keeps live in-memory state from being overwritten by older stored
            // copies.
            if (ownedPartitions.contains(partKey)) {
                log.debug("Partition {}/{} already owned by '{}', state preserved",
                        tp.topic(), tp.partition(), agentName);
                continue;
            }

            // Start with an empty map for this partition
            ownedPartitions.add(partKey);
            ConcurrentHashMap<String, Object> state = new ConcurrentHashMap<>();
            // Replaces any map that putState created before assignment, so such entries are
            // dropped.
            partitionStates.put(partKey, state);
            removedKeys.remove(partKey);

            // Attempt restore from local state store
            int restoredFromStore = restoreFromStateStore(tp, state);

            // Attempt restore from changelog (if reader set)
            int restoredFromChangelog = 0;
            // The volatile field is read once, so a concurrent setChangelogReader cannot swap
            // readers midway.
            StateChangelogReader reader = changelogReader;
            if (reader != null) {
                try {
                    List<StreamEvent> changelog = reader.readPartitionState(
                            agentName, tp.topic(), tp.partition());
                    // The changelog is applied after the local store, so its values win for keys
                    // present in both.
                    restoredFromChangelog = restoreFromChangelog(partKey, state, changelog);
                } catch (Exception e) {
                    log.warn("Failed to restore state from changelog for {}/{}: {}",
                            tp.topic(), tp.partition(), e.getMessage());
                }
            }

            // Counts loads, not distinct keys. 3 from the store plus 2 changelog rewrites of those
            // keys gives 5 while the map holds 3. Tombstones are not counted.
            int total = restoredFromStore + restoredFromChangelog;
            if (total > 0) {
                log.info("Partition {}/{} assigned to '{}': restored {} entries ({}  from local store, {} from changelog)",
                        tp.topic(), tp.partition(), agentName, total, restoredFromStore, restoredFromChangelog);
            } else {
                log.debug("Partition {}/{} assigned to '{}': no state to restore, starting fresh",
                        tp.topic(), tp.partition(), agentName);
            }
        }
    }

    /**
     * Flushes agent state for revoked partitions to durable storage.
     * <p>
     * The flush writes to the changelog so that the state can be restored when
     * these partitions are reassigned. A write to the local state store is also
     * performed. Keys removed since assignment get a tombstone in the changelog
     * and their local store entries are deleted.
     *
     * @param revokedPartitions the partitions being revoked
     */
    public void onPartitionsRevoked(List<TopicPartition> revokedPartitions) {
        for (TopicPartition tp : revokedPartitions) {
            String partKey = partitionKey(tp.topic(), tp.partition());
            // The map and ownership are dropped before flushing. Absent state, or empty state
            // with no removed keys, flushes nothing.
            ConcurrentHashMap<String, Object> state = partitionStates.remove(partKey);
            ownedPartitions.remove(partKey);
            Set<String> removed = Objects.requireNonNullElse(removedKeys.remove(partKey), Set.of());

            if (state == null || (state.isEmpty() && removed.isEmpty())) continue;

            // Flush to changelog
            flushToChangelog(tp, state, removed);

            // Final write to local state store
            flushToStateStore(tp, state, removed);

            // The changelog is written before the local store.
            log.info("Partition {}/{} revoked from '{}': flushed {} state entries, {} tombstones",
                    tp.topic(), tp.partition(), agentName, state.size(), removed.size());
        }
    }

    /**
     * Discards agent state for lost partitions.
     * <p>
     * When a partition is lost, state is not flushed; it is restored from the
     * state store and changelog when the partition is assigned again.
     *
     * @param lostPartitions the partitions that were lost
     */
    public void onPartitionsLost(List<TopicPartition> lostPartitions) {
        for (TopicPartition tp : lostPartitions) {
            String partKey = partitionKey(tp.topic(), tp.partition());
            // Unlike revoke, anything written since the last flush is gone. Reassignment restores
            // only what earlier flushes stored.
            partitionStates.remove(partKey);
            ownedPartitions.remove(partKey);
            removedKeys.remove(partKey);
            log.warn("Partition {}/{} lost from '{}': local state discarded (no flush possible)",
                    tp.topic(), tp.partition(), agentName);
        }
    }

    // ── Partition-Local State Access (used by agents) ────────────────────────

    /**
     * Stores a value in the partition-local state.
     *
     * @param topic     source topic of the partition
     * @param partition partition number
     * @param key       state key
     * @param value     state value
     */
    public void putState(String topic, int partition, String key, Object value) {
        String partKey = partitionKey(topic, partition);
        ConcurrentHashMap<String, Object> state = partitionStates.get(partKey);
        // Writes are accepted for partitions this node does not own, and ownedPartitions is left
        // unchanged.
        if (state == null) {
            // Partition has no state map yet (e.g. not assigned to this node)
            state = new ConcurrentHashMap<>();
            partitionStates.put(partKey, state);
        }
        state.put(key, value);
        Set<String> removed = removedKeys.get(partKey);
        if (removed != null) removed.remove(key);
    }

    /**
     * Retrieves a value from the partition-local state.
     *
     * @param topic     source topic of the partition
     * @param partition partition number
     * @param key       state key
     * @return the state value, or {@code null} if not set
     */
    @SuppressWarnings("unchecked")
    public <T> T getState(String topic, int partition, String key) {
        String partKey = partitionKey(topic, partition);
        ConcurrentHashMap<String, Object> state = partitionStates.get(partKey);
        // Unchecked cast: a type mismatch surfaces as ClassCastException at the caller's
        // assignment.
        return state != null ? (T) state.get(key) : null;
    }

    /**
     * Removes a key from partition-local state. A key removed from an owned
     * partition is tombstoned on revoke, unless it is put again before.
     */
    public void removeState(String topic, int partition, String key) {
        String partKey = partitionKey(topic, partition);
        ConcurrentHashMap<String, Object> state = partitionStates.get(partKey);
        if (state != null && state.remove(key) != null && ownedPartitions.contains(partKey)) {
            removedKeys.computeIfAbsent(partKey, k -> ConcurrentHashMap.newKeySet()).add(key);
        }
    }

    /**
     * Returns all keys in the partition-local state.
     */
    public Set<String> stateKeys(String topic, int partition) {
        String partKey = partitionKey(topic, partition);
        ConcurrentHashMap<String, Object> state = partitionStates.get(partKey);
        // A live read-only view. It reflects later writes to the partition.
        return state != null ? Collections.unmodifiableSet(state.keySet()) : Set.of();
    }

    /**
     * Returns the total number of state entries across all partitions.
     */
    public int totalStateEntries() {
        int total = 0;
        for (ConcurrentHashMap<String, Object> state : partitionStates.values()) {
            total += state.size();
        }
        return total;
    }

    /**
     * Returns the set of partitions currently owned by this node.
     */
    public Set<String> ownedPartitions() {
        // A live read-only view of "topic:partition" strings.
        return Collections.unmodifiableSet(ownedPartitions);
    }

    /** The agent whose partition state this manager holds. */
    String agentName() {
        return agentName;
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    /**
     * Restores state entries from the local {@code AgentStateStore}.
     * Looks for keys prefixed with the partition identifier.
     */
    private int restoreFromStateStore(TopicPartition tp, ConcurrentHashMap<String, Object> state) {
        // E.g. agent "a1", topic "orders", partition 3 gives "__partition/a1/orders/3/". It must
        // match the key built in flushToStateStore.
        String prefix = "__partition/" + agentName + "/" + tp.topic() + "/" + tp.partition() + "/";
        try {
            Map<String, Object> agentMemory = stateStore.getMemory(agentName);
            if (agentMemory == null || agentMemory.isEmpty()) return 0;

            int count = 0;
            for (var entry : agentMemory.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    String localKey = entry.getKey().substring(prefix.length());
                    state.put(localKey, entry.getValue());
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            log.warn("Failed to restore from local state store for {}/{}: {}",
                    tp.topic(), tp.partition(), e.getMessage());
            return 0;
        }
    }

    /**
     * Restores state entries from changelog events.
     */
    private int restoreFromChangelog(String partKey, ConcurrentHashMap<String, Object> state,
                                      List<StreamEvent> changelog) {
        if (changelog == null || changelog.isEmpty()) return 0;
        int count = 0;
        for (StreamEvent event : changelog) {
            try {
                // Changelog events carry "topic:partition:stateKey" as event key (as
                // flushToChangelog writes it) and the serialized state JSON, or the tombstone
                // marker of a removed key, as payload
                if (event.getKey() != null && event.payloadLength() > 0) {
                    String stateKey = event.getKey().startsWith(partKey + ":")
                            ? event.getKey().substring(partKey.length() + 1) : event.getKey();
                    String payload = new String(event.payloadDirect(), StandardCharsets.UTF_8);
                    // Tested before parsing, so the tombstone marker is never read as JSON.
                    if (payload.equals("__tombstone__")) {
                        state.remove(stateKey);
                    } else {
                        // Parse JSON back to Object using Jackson
                        ObjectMapper mapper = new ObjectMapper();
                        // Jackson's Object.class mapping yields maps, lists, strings, numbers or
                        // booleans, not the original value classes.
                        Object value = mapper.readValue(payload, Object.class);
                        state.put(stateKey, value);
                        count++;
                    }
                }
            } catch (Exception e) {
                // One unreadable entry is skipped, and the rest are still applied.
                log.debug("Skipping unreadable changelog entry for {}: {}", partKey, e.getMessage());
            }
        }
        return count;
    }

    /**
     * Flushes partition state, and a tombstone for each removed key, to the changelog topic.
     */
    private void flushToChangelog(TopicPartition tp, Map<String, Object> state, Set<String> removed) {
        StateChangelogWriter writer = changelogWriter;
        if (writer == null) return;

        try {
            // E.g. "__agent/a1/partition-state".
            String stateTopicName = "__agent/" + agentName + "/partition-state";
            ObjectMapper mapper = new ObjectMapper();
            // The try wraps the whole loop, so one failed entry stops the remaining ones from
            // being written.
            for (var entry : state.entrySet()) {
                // Key is "topic:partition:stateKey"
                String compositeKey = tp.topic() + ":" + tp.partition() + ":" + entry.getKey();
                // E.g. "orders:3:count".
                byte[] keyBytes = compositeKey.getBytes(StandardCharsets.UTF_8);
                // Serialize the value as JSON payload
                byte[] valueBytes = mapper.writeValueAsBytes(entry.getValue());
                writer.write(stateTopicName, keyBytes, valueBytes);
            }
            for (String key : removed) {
                writer.write(stateTopicName, (tp.topic() + ":" + tp.partition() + ":" + key)
                        .getBytes(StandardCharsets.UTF_8), "__tombstone__".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log.error("Failed to flush partition state to changelog for {}/{}: {}",
                    tp.topic(), tp.partition(), e.getMessage());
        }
    }

    /**
     * Flushes partition state to the local AgentStateStore for fast local recovery, and deletes
     * the entries of removed keys in one transaction.
     */
    private void flushToStateStore(TopicPartition tp, Map<String, Object> state, Set<String> removed) {
        // No catch here: a putMemory failure propagates out of onPartitionsRevoked and skips the
        // partitions after it.
        for (var entry : state.entrySet()) {
            String fullKey = "__partition/" + agentName + "/" + tp.topic() + "/"
                    + tp.partition() + "/" + entry.getKey();
            stateStore.putMemory(agentName, fullKey, entry.getValue());
        }
        if (removed.isEmpty()) return;
        String prefix = "__partition/" + agentName + "/" + tp.topic() + "/" + tp.partition() + "/";
        try (StateTransaction tx = stateStore.beginTransaction(agentName)) {
            removed.forEach(key -> tx.removeMemory(prefix + key));
            tx.commit();
        }
    }

    /**
     * Returns the composite partition key.
     */
    private static String partitionKey(String topic, int partition) {
        return topic + ":" + partition;
    }

    /**
     * Topic+partition pair.
     */
    public record TopicPartition(String topic, int partition) {}

    // ── SPI for changelog integration ────────────────────────────────────────

    /**
     * Writer interface for persisting state to a changelog topic.
     */
    @FunctionalInterface
    public interface StateChangelogWriter {
        void write(String topicName, byte[] key, byte[] value);
    }

    /**
     * Reader interface for restoring state from a changelog topic.
     */
    @FunctionalInterface
    public interface StateChangelogReader {
        List<StreamEvent> readPartitionState(String agentName, String topic, int partition);
    }
}
