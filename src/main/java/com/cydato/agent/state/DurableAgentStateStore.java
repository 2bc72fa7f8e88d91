package com.cydato.agent.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-backed durable state store for agent checkpoints and memory.
 *
 * Keeps state in memory and persists it to disk in JSON format
 * so that agent state survives JVM restarts. Uses Jackson ObjectMapper for
 * serialization and supports atomic writes (write to .tmp, then rename)
 * to prevent corruption on crash.
 *
 * File layout in the configured data directory:
 *   - {agentName}.checkpoint.json   — agent checkpoint data
 *   - {agentName}.memory.json       — agent memory key-value pairs
 *
 * On construction, existing state files are loaded into memory so the
 * store picks up where a previous instance left off.
 */
public class DurableAgentStateStore implements AgentStateStore, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(DurableAgentStateStore.class);
    private static final String CHECKPOINT_SUFFIX = ".checkpoint.json";
    private static final String MEMORY_SUFFIX = ".memory.json";
    private static final String TMP_SUFFIX = ".tmp";

    private final Path dataDir;
    private final ObjectMapper mapper;
    /**
     * The last checkpoint written for each agent, keyed by agent name.
     */
    private final Map<String, AgentCheckpoint> checkpoints = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> memories = new ConcurrentHashMap<>();
    /**
     * Agents whose memory changed since it was last written. putMemory only marks an agent here.
     * The memory file is rewritten on that agent's next checkpoint(), or on flush() or close().
     */
    private final Set<String> dirtyMemories = ConcurrentHashMap.newKeySet();
    private final AtomicLong totalCheckpointsPersisted = new AtomicLong();
    private final AtomicLong totalPersistFailures = new AtomicLong();

    /**
     * Creates a durable state store backed by the given data directory.
     * The directory is created if it does not exist, and any existing
     * state files are loaded on construction.
     *
     * @param dataDir the directory to store state files in
     */
    public DurableAgentStateStore(Path dataDir) {
        this.dataDir = dataDir;
        this.mapper = new ObjectMapper();
        this.mapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create data directory: " + dataDir, e);
        }
        int restoredCount = loadAllState();
        log.info("DurableAgentStateStore initialized from {}: {} agents restored", dataDir, restoredCount);
    }

    // --- AgentStateStore implementation ---

    @Override
    public void checkpoint(String agentName, StreamEvent lastEvent, List<AgentAction> actions) {
        // Built outside the lock. lastEvent must be non-null, because its id and offset are read
        // here.
        AgentCheckpoint cp = AgentCheckpoint.of(agentName, lastEvent.getId(), lastEvent.getOffset(), actions);
        // Holding the lock serializes this with putMemory, clearMemory, restore and flush. The
        // checkpoint file is written before the agent's pending memory.
        synchronized (this) {
            checkpoints.put(agentName, cp);
            // A failed write does not throw. It is counted in totalPersistFailures, and the
            // in-memory checkpoint is still replaced.
            persistCheckpoint(agentName, cp);
            flushDirtyMemory(agentName);
        }
        log.debug("Checkpoint persisted for agent '{}' at event {}", agentName, lastEvent.getId());
    }

    @Override
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return Optional.ofNullable(checkpoints.get(agentName));
    }

    @Override
    public Map<String, Object> getMemory(String agentName) {
        // Returns the live map rather than a copy, or null when the agent has no memory.
        return memories.get(agentName);
    }

    @Override
    public void putMemory(String agentName, String key, Object value) {
        synchronized (this) {
            // A null key or value throws NullPointerException from ConcurrentHashMap. Nothing is
            // written to disk here.
            memories.computeIfAbsent(agentName, k -> new ConcurrentHashMap<>()).put(key, value);
            dirtyMemories.add(agentName);
        }
    }

    @Override
    public void clearMemory(String agentName) {
        synchronized (this) {
            memories.remove(agentName);
            // The agent is dropped from the dirty set so a later flush does not write the memory
            // file again.
            dirtyMemories.remove(agentName);
            Path memoryFile = dataDir.resolve(agentName + MEMORY_SUFFIX);
            try {
                Files.deleteIfExists(memoryFile);
            } catch (IOException e) {
                // If the delete fails, the file stays on disk and is loaded again on the next
                // construction.
                log.warn("Failed to delete memory file for agent '{}': {}", agentName, e.getMessage());
                totalPersistFailures.incrementAndGet();
            }
        }
    }

    @Override
    public AgentStateSnapshot snapshot() {
        // This runs without the lock. Each memory map is copied so the snapshot does not see later
        // puts. The version is always 0.
        Map<String, Map<String, Object>> memoriesCopy = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : memories.entrySet()) {
            memoriesCopy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return new AgentStateSnapshot(0, new HashMap<>(checkpoints), memoriesCopy, Instant.now());
    }

    @Override
    public void restore(AgentStateSnapshot snapshot) {
        synchronized (this) {
            // Every restored checkpoint and memory is rewritten below, so the dirty set can start
            // empty. Files of agents absent from the snapshot are deleted, so a reopen does not
            // bring them back.
            for (String agent : List.copyOf(memories.keySet())) {
                if (!snapshot.memories().containsKey(agent)) clearMemory(agent);
            }
            for (String agent : checkpoints.keySet()) {
                if (snapshot.checkpoints().containsKey(agent)) continue;
                try {
                    Files.deleteIfExists(dataDir.resolve(agent + CHECKPOINT_SUFFIX));
                } catch (IOException e) {
                    log.warn("Failed to delete checkpoint file for agent '{}': {}", agent, e.getMessage());
                    totalPersistFailures.incrementAndGet();
                }
            }
            checkpoints.clear();
            checkpoints.putAll(snapshot.checkpoints());
            memories.clear();
            for (Map.Entry<String, Map<String, Object>> entry : snapshot.memories().entrySet()) {
                memories.put(entry.getKey(), new ConcurrentHashMap<>(entry.getValue()));
            }
            dirtyMemories.clear();
            // Persist all restored state
            for (Map.Entry<String, AgentCheckpoint> entry : checkpoints.entrySet()) {
                persistCheckpoint(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, Map<String, Object>> entry : memories.entrySet()) {
                if (!persistMemory(entry.getKey(), entry.getValue())) dirtyMemories.add(entry.getKey());
            }
        }
        log.info("Restored agent state from snapshot: {} agents", snapshot.agentCount());
    }

    /**
     * Flushes all pending (dirty) memory changes to disk.
     */
    public void flush() {
        synchronized (this) {
            // An agent leaves the dirty set only once its memory is written, so a failed write is
            // tried again on the next flush.
            for (String agentName : dirtyMemories) {
                Map<String, Object> memory = memories.get(agentName);
                if (memory == null || persistMemory(agentName, memory)) {
                    dirtyMemories.remove(agentName);
                }
            }
        }
    }

    /**
     * Flushes all pending memory changes to disk and logs the persistence totals.
     */
    @Override
    public void close() {
        // Checkpoints are written synchronously in checkpoint(), so only pending memory needs
        // flushing here.
        flush();
        log.info("DurableAgentStateStore closed. Total checkpoints persisted: {}, total persist failures: {}",
                totalCheckpointsPersisted.get(), totalPersistFailures.get());
    }

    /** Returns the total number of checkpoints that were successfully persisted to disk. */
    public long getTotalCheckpointsPersisted() {
        return totalCheckpointsPersisted.get();
    }

    /** Returns the total number of persist failures (checkpoint or memory). */
    public long getTotalPersistFailures() {
        return totalPersistFailures.get();
    }

    // --- Internal persistence methods ---

    private void persistCheckpoint(String agentName, AgentCheckpoint cp) {
        // The checkpoint is flattened into plain fields so that loadCheckpoint can read back the
        // same keys. The timestamp is an ISO-8601 string from Instant.toString, which
        // Instant.parse accepts.
        Map<String, Object> data = new HashMap<>();
        data.put("agentName", cp.agentName());
        data.put("lastEventId", cp.lastEventId());
        data.put("lastOffset", cp.lastOffset());
        data.put("timestamp", cp.timestamp().toString());
        List<Map<String, Object>> actionsList = new ArrayList<>();
        for (AgentAction action : cp.lastActions()) {
            Map<String, Object> actionMap = new HashMap<>();
            actionMap.put("type", action.type());
            actionMap.put("target", action.target());
            actionMap.put("parameters", action.parameters());
            actionMap.put("reason", action.reason());
            actionsList.add(actionMap);
        }
        data.put("lastActions", actionsList);

        // The agent name becomes part of the file name, so it must be a valid file name within
        // dataDir.
        Path target = dataDir.resolve(agentName + CHECKPOINT_SUFFIX);
        if (writeAtomically(target, data)) {
            totalCheckpointsPersisted.incrementAndGet();
        }
    }

    private boolean persistMemory(String agentName, Map<String, Object> memory) {
        Path target = dataDir.resolve(agentName + MEMORY_SUFFIX);
        // The map is copied so Jackson serializes a fixed set of entries while puts continue.
        return writeAtomically(target, new HashMap<>(memory));
    }

    private void flushDirtyMemory(String agentName) {
        // remove() returns true only for a dirty agent. A clean agent's memory is not rewritten,
        // and a failed write marks the agent dirty again.
        if (dirtyMemories.remove(agentName)) {
            Map<String, Object> memory = memories.get(agentName);
            if (memory != null && !persistMemory(agentName, memory)) {
                dirtyMemories.add(agentName);
            }
        }
    }

    /**
     * Atomic write: serialize to a .tmp file, then rename to target.
     * On ATOMIC_MOVE-capable filesystems this guarantees the target file
     * is either fully written or not modified at all.
     */
    private boolean writeAtomically(Path target, Object data) {
        // The temp file sits beside the target, so the move is a rename within one directory. If
        // ATOMIC_MOVE is unsupported, the move throws an IOException, the failure is counted
        // below, and the target is left untouched.
        Path tmpFile = target.resolveSibling(target.getFileName() + TMP_SUFFIX);
        try {
            mapper.writeValue(tmpFile.toFile(), data);
            Files.move(tmpFile, target,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            // The failure is reported only through the return value and the counter. Callers never
            // see an exception.
            log.warn("Failed to persist state to {}: {}", target.getFileName(), e.getMessage());
            totalPersistFailures.incrementAndGet();
            // Clean up temp file on failure
            try {
                Files.deleteIfExists(tmpFile);
            } catch (IOException ignored) {
                // Best effort cleanup
            }
            return false;
        }
    }

    /**
     * Loads all existing state files from the data directory into memory.
     *
     * @return the number of unique agents restored
     */
    private int loadAllState() {
        // A set, so an agent with both files counts once. For example, a.checkpoint.json,
        // a.memory.json and b.memory.json give 2.
        Set<String> restoredAgents = ConcurrentHashMap.newKeySet();

        // Load checkpoints
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dataDir, "*" + CHECKPOINT_SUFFIX)) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                // Strips the suffix, so "alpha.checkpoint.json" becomes "alpha".
                String agentName = fileName.substring(0, fileName.length() - CHECKPOINT_SUFFIX.length());
                try {
                    AgentCheckpoint cp = loadCheckpoint(file, agentName);
                    checkpoints.put(agentName, cp);
                    restoredAgents.add(agentName);
                    log.debug("Loaded checkpoint for agent '{}' from {}", agentName, fileName);
                } catch (IOException e) {
                    // An unreadable file is skipped and counted, and the other agents still load.
                    log.warn("Failed to load checkpoint from {}: {}", fileName, e.getMessage());
                    totalPersistFailures.incrementAndGet();
                }
            }
        } catch (IOException e) {
            // If the directory cannot be listed, no checkpoints are loaded, but construction
            // continues.
            log.warn("Failed to scan checkpoint files in {}: {}", dataDir, e.getMessage());
        }

        // Load memories
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dataDir, "*" + MEMORY_SUFFIX)) {
            for (Path file : stream) {
                String fileName = file.getFileName().toString();
                String agentName = fileName.substring(0, fileName.length() - MEMORY_SUFFIX.length());
                try {
                    Map<String, Object> memory = loadMemory(file);
                    memories.put(agentName, new ConcurrentHashMap<>(memory));
                    restoredAgents.add(agentName);
                    log.debug("Loaded memory for agent '{}' from {}", agentName, fileName);
                } catch (IOException e) {
                    log.warn("Failed to load memory from {}: {}", fileName, e.getMessage());
                    totalPersistFailures.incrementAndGet();
                }
            }
        } catch (IOException e) {
            log.warn("Failed to scan memory files in {}: {}", dataDir, e.getMessage());
        }

        return restoredAgents.size();
    }

    /**
     * Deserializes an AgentCheckpoint from a JSON file.
     */
    @SuppressWarnings("unchecked")
    private AgentCheckpoint loadCheckpoint(Path file, String expectedAgentName) throws IOException {
        // With a raw Map target, JSON numbers arrive as Integer or Long, so lastOffset is read
        // through Number.
        Map<String, Object> data = mapper.readValue(file.toFile(), Map.class);
        String lastEventId = (String) data.get("lastEventId");
        long lastOffset = ((Number) data.get("lastOffset")).longValue();
        String timestampStr = (String) data.get("timestamp");
        Instant timestamp = Instant.parse(timestampStr);

        List<AgentAction> actions = new ArrayList<>();
        Object rawActions = data.get("lastActions");
        if (rawActions instanceof List<?> actionList) {
            for (Object item : actionList) {
                if (item instanceof Map<?, ?> actionMap) {
                    String type = (String) actionMap.get("type");
                    String target = (String) actionMap.get("target");
                    Map<String, Object> parameters = (Map<String, Object>) actionMap.get("parameters");
                    String reason = (String) actionMap.get("reason");
                    // Missing parameters become an empty map.
                    actions.add(new AgentAction(type, target, parameters != null ? parameters : Map.of(), reason));
                }
            }
        }

        // The agent name comes from the file name, not from the stored agentName field.
        return new AgentCheckpoint(expectedAgentName, lastEventId, lastOffset, actions, timestamp);
    }

    /**
     * Deserializes a memory map from a JSON file.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> loadMemory(Path file) throws IOException {
        return mapper.readValue(file.toFile(), Map.class);
    }
}
