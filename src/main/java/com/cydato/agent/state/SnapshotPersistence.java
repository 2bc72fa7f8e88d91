package com.cydato.agent.state;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent storage backend for agent state snapshots.
 *
 * Persists {@link AgentStateSnapshot} data to a configurable directory so that
 * agent state survives JVM restarts. Snapshots are stored as JSON files using
 * atomic write (write to .tmp then rename) to prevent corruption on crash.
 *
 * File layout:
 * <ul>
 *   <li>{@code agent-state-snapshot.json} — latest snapshot</li>
 *   <li>{@code agent-state-peers.json} — persisted peer agent IDs</li>
 * </ul>
 */
public class SnapshotPersistence {

    private static final Logger log = LoggerFactory.getLogger(SnapshotPersistence.class);

    /**
     * Shared by all instances. Ignoring unknown properties lets files carrying extra fields still
     * load. FAIL_ON_EMPTY_BEANS off lets objects with no visible properties serialize as {}.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

    private static final String SNAPSHOT_FILE = "agent-state-snapshot.json";
    private static final String PEERS_FILE = "agent-state-peers.json";

    private final Path dataDir;

    /**
     * Creates a persistence backend that writes to the given directory.
     * The directory is created if it does not exist.
     *
     * @param dataDir the directory to store snapshot files in
     * @throws IOException if the directory cannot be created
     */
    public SnapshotPersistence(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        Files.createDirectories(dataDir);
    }

    // ---- Snapshot Persistence ----

    /**
     * Persists an agent state snapshot to disk.
     * Uses atomic write: writes to a .tmp file, then renames to the target.
     *
     * @param snapshot the snapshot to persist
     * @throws IOException if the file cannot be written
     */
    public void saveSnapshot(AgentStateSnapshot snapshot) throws IOException {
        Path target = dataDir.resolve(SNAPSHOT_FILE);
        // If the write or the move fails, this temp file may remain. The next save overwrites it.
        Path tmp = dataDir.resolve(SNAPSHOT_FILE + ".tmp");

        // Build a serializable map for the snapshot
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("version", snapshot.version());
        // Checkpoints go through Jackson's default bean mapping. loadSnapshot converts them back
        // with convertValue, so AgentCheckpoint must round-trip through Jackson.
        data.put("checkpoints", snapshot.checkpoints());
        data.put("memories", snapshot.memories());
        // The snapshot timestamp must be non-null here.
        data.put("timestamp", snapshot.timestamp().toString());

        MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), data);
        // The target changes only by this rename. If any earlier step fails, the previous snapshot
        // file stays intact and the IOException reaches the caller.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        log.info("Snapshot persisted to disk: version={}, agents={}", snapshot.version(), snapshot.agentCount());
    }

    /**
     * Loads the most recent agent state snapshot from disk.
     *
     * @return the snapshot, or null if no snapshot file exists
     * @throws IOException if the file cannot be read
     */
    @SuppressWarnings("unchecked")
    public AgentStateSnapshot loadSnapshot() throws IOException {
        Path file = dataDir.resolve(SNAPSHOT_FILE);
        // A missing file gives null, not an empty snapshot, so callers must check for it.
        if (!Files.exists(file)) {
            log.info("No persisted snapshot found at {}", file);
            return null;
        }

        Map<String, Object> data = MAPPER.readValue(file.toFile(), Map.class);
        // "version" must be present and numeric. There is no default.
        long version = ((Number) data.get("version")).longValue();

        // Reconstruct checkpoints
        Map<String, AgentCheckpoint> checkpoints = data.containsKey("checkpoints") ?
                MAPPER.convertValue(data.get("checkpoints"),
                        MAPPER.getTypeFactory().constructMapType(Map.class, String.class, AgentCheckpoint.class)) :
                Map.of();

        // Reconstruct memories
        Map<String, Map<String, Object>> memories = data.containsKey("memories") ?
                (Map<String, Map<String, Object>>) data.get("memories") : Map.of();

        // Without a stored timestamp, the load time is used.
        Instant timestamp = data.containsKey("timestamp") ?
                Instant.parse((String) data.get("timestamp")) : Instant.now();

        AgentStateSnapshot snapshot = new AgentStateSnapshot(version, checkpoints, memories, timestamp);

        log.info("Loaded persisted snapshot: version={}, agents={}", snapshot.version(), snapshot.agentCount());
        return snapshot;
    }

    // ---- Peer ID Persistence ----

    /**
     * Persists the set of peer IDs to disk for recovery after restart.
     *
     * @param peerIds the peer agent IDs to persist
     * @throws IOException if the file cannot be written
     */
    public void savePeers(List<String> peerIds) throws IOException {
        Path target = dataDir.resolve(PEERS_FILE);
        Path tmp = dataDir.resolve(PEERS_FILE + ".tmp");

        // Stored as an object, {"peers": [...]}, not as a bare array.
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), Map.of("peers", peerIds));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        log.info("Peer configuration persisted: {} peers", peerIds.size());
    }

    /**
     * Loads persisted peer IDs from disk.
     *
     * @return list of peer agent IDs, or an empty list if no file exists
     * @throws IOException if the file cannot be read
     */
    @SuppressWarnings("unchecked")
    public List<String> loadPeers() throws IOException {
        Path file = dataDir.resolve(PEERS_FILE);
        // A missing file gives an empty list, whereas loadSnapshot returns null in that case.
        if (!Files.exists(file)) {
            return List.of();
        }

        Map<String, Object> data = MAPPER.readValue(file.toFile(), Map.class);
        // A missing "peers" key gives an empty list. The elements are not checked to be strings.
        List<String> peers = (List<String>) data.getOrDefault("peers", List.of());

        log.info("Loaded persisted peer configuration: {} peers", peers.size());
        return peers;
    }

    /**
     * Returns the data directory used by this persistence backend.
     *
     * @return the path to the data directory
     */
    public Path getDataDir() {
        return dataDir;
    }
}
