package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replicated agent state store built on the Raft state machine.
 *
 * <p>Every mutation is proposed as an {@link AgentStateCommand}: it gets the next log index in the
 * current term, is appended to the {@link WriteAheadLog} and is then applied to the
 * {@link AgentStateRaftStateMachine}. Reads come from the state machine. Every
 * {@link AgentStateReplicationConfig#snapshotIntervalMs()} a snapshot is saved through
 * {@link SnapshotPersistence} and the WAL is truncated. On start the last snapshot is restored and
 * the WAL replayed on top of it.
 *
 * <p>There is no peer transport or election in this runtime: the node is a single-node cluster and
 * therefore the leader of its log while it is open. Fencing tokens are issued by that leader.
 */
public class DistributedAgentStateStore implements AgentStateStore, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(DistributedAgentStateStore.class);
    /** Turns the command maps read back from the WAL into their typed values. */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AgentStateRaftStateMachine stateMachine = new AgentStateRaftStateMachine();
    private final FencingTokens fencingTokens = new FencingTokens();
    private final SnapshotPersistence snapshots;
    private final WriteAheadLog wal;
    /** Null when snapshotIntervalMs is 0 (no periodic snapshots). */
    private final ScheduledExecutorService snapshotScheduler;
    private final AtomicLong totalCommandsProposed = new AtomicLong();
    private final AtomicLong totalCommandsCommitted = new AtomicLong();
    private final long currentTerm;
    /** Next log index to assign; guarded by this. */
    private long nextIndex;
    private volatile boolean leader;

    /**
     * Opens the store on the given directory, restoring the last snapshot and replaying the WAL.
     *
     * @param dataDir directory holding the snapshot and the WAL (created if absent)
     * @param config  replication settings; only snapshotIntervalMs applies to a single node
     * @throws IOException if the snapshot or WAL cannot be read or written
     */
    public DistributedAgentStateStore(Path dataDir, AgentStateReplicationConfig config) throws IOException {
        Objects.requireNonNull(config, "config");
        this.snapshots = new SnapshotPersistence(dataDir);
        this.wal = new WriteAheadLog(dataDir, true);

        AgentStateSnapshot snapshot = snapshots.loadSnapshot();
        if (snapshot != null) {
            stateMachine.restore(snapshot);
        }
        long lastTerm = 0;
        List<WriteAheadLog.WalEntry> entries = wal.readAll();
        for (WriteAheadLog.WalEntry entry : entries) {
            try {
                stateMachine.apply(entry.logIndex(), entry.term(), toCommand(entry));
            } catch (RuntimeException e) {
                // Entries are logged before they are applied, so one that failed when proposed (e.g. a
                // null memory value) fails the same way here; skipping it gives the state it left then.
                log.warn("Skipping WAL entry {} that does not apply: {}", entry.logIndex(), e.toString());
            }
            lastTerm = Math.max(lastTerm, entry.term());
        }
        // A lone node never meets a rival candidate, so it keeps the term its log was written in.
        this.currentTerm = Math.max(1, lastTerm);
        this.nextIndex = entries.isEmpty() ? 0 : entries.get(entries.size() - 1).logIndex() + 1;
        // Compacting now also drops a torn tail left by a crash, which would otherwise hide every
        // entry appended behind it from the next recovery.
        takeSnapshot();
        this.leader = true;

        if (config.isReplicationEnabled()) {
            log.warn("replicationFactor={} configured, but no peer transport exists; running as a single node",
                    config.replicationFactor());
        }
        if (config.snapshotIntervalMs() > 0) {
            snapshotScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "agent-state-snapshot");
                t.setDaemon(true);
                return t;
            });
            snapshotScheduler.scheduleWithFixedDelay(this::periodicSnapshot,
                    config.snapshotIntervalMs(), config.snapshotIntervalMs(), TimeUnit.MILLISECONDS);
        } else {
            snapshotScheduler = null;
        }
        log.info("DistributedAgentStateStore opened at {}: {} WAL entries replayed, term={}, agents={}",
                dataDir, entries.size(), currentTerm, stateMachine.getAgentCount());
    }

    // ── AgentStateStore ────────────────────────────────────────────────────

    @Override
    public void checkpoint(String agentName, StreamEvent event, List<AgentAction> actions) {
        propose(new AgentStateCommand.Checkpoint(agentName, event.getId(), event.getOffset(), actions,
                Instant.now()));
    }

    @Override
    public Optional<AgentCheckpoint> getCheckpoint(String agentName) {
        return stateMachine.getCheckpoint(agentName);
    }

    @Override
    public Map<String, Object> getMemory(String agentName) {
        return stateMachine.getMemory(agentName);
    }

    @Override
    public void putMemory(String agentName, String key, Object value) {
        propose(new AgentStateCommand.PutMemory(agentName, key, value));
    }

    @Override
    public void clearMemory(String agentName) {
        propose(new AgentStateCommand.ClearMemory(agentName));
    }

    @Override
    public AgentStateSnapshot snapshot() {
        return stateMachine.snapshot();
    }

    @Override
    public void restore(AgentStateSnapshot snapshot) {
        propose(new AgentStateCommand.Restore(snapshot));
    }

    /** Issues a token from this store's leader, above every token it issued before. */
    @Override
    public long acquireFencingToken(String agentName) {
        return fencingTokens.acquire(agentName);
    }

    @Override
    public long currentFencingToken(String agentName) {
        return fencingTokens.current(agentName);
    }

    /** The leader is the only issuer of tokens for every caller of this store. */
    @Override
    public boolean hasGlobalFencingAuthority() {
        return isLeader();
    }

    // ── Raft status ────────────────────────────────────────────────────────

    /** True while the store is open: a single node is the leader of its own log. */
    public boolean isLeader() { return leader; }

    public long getCurrentTerm() { return currentTerm; }

    public long getTotalCommandsProposed() { return totalCommandsProposed.get(); }

    public long getTotalCommandsCommitted() { return totalCommandsCommitted.get(); }

    /** Names of all agents with a checkpoint. */
    public Set<String> getCheckpointedAgents() { return stateMachine.getCheckpointedAgents(); }

    /** Stops periodic snapshots and closes the WAL; every committed command is already in it. */
    @Override
    public void close() throws IOException {
        leader = false;
        if (snapshotScheduler != null) {
            snapshotScheduler.shutdown();
            try {
                snapshotScheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            wal.close();
        }
        log.info("DistributedAgentStateStore closed: proposed={}, committed={}",
                totalCommandsProposed.get(), totalCommandsCommitted.get());
    }

    // ── Internals ──────────────────────────────────────────────────────────

    private synchronized void propose(AgentStateCommand command) {
        long index = nextIndex;
        totalCommandsProposed.incrementAndGet();
        try {
            wal.append(index, currentTerm, command);
        } catch (IOException e) {
            throw new UncheckedIOException("WAL append failed at index " + index, e);
        }
        nextIndex++;
        stateMachine.apply(index, currentTerm, command);
        totalCommandsCommitted.incrementAndGet();
    }

    private synchronized void takeSnapshot() throws IOException {
        snapshots.saveSnapshot(stateMachine.snapshot());
        wal.truncate();
    }

    private void periodicSnapshot() {
        try {
            takeSnapshot();
        } catch (IOException | RuntimeException e) {
            log.warn("Periodic agent state snapshot failed: {}", e.toString());
        }
    }

    /** Rebuilds a command from the map WriteAheadLog wrote for it. */
    private static AgentStateCommand toCommand(WriteAheadLog.WalEntry entry) {
        Map<String, Object> d = entry.commandData();
        String agentName = (String) d.get("agentName");
        return switch (entry.commandType()) {
            case "Checkpoint" -> new AgentStateCommand.Checkpoint(agentName, (String) d.get("lastEventId"),
                    ((Number) d.get("lastOffset")).longValue(),
                    MAPPER.convertValue(d.get("actions"),
                            MAPPER.getTypeFactory().constructCollectionType(List.class, AgentAction.class)),
                    MAPPER.convertValue(d.get("timestamp"), Instant.class));
            case "PutMemory" -> new AgentStateCommand.PutMemory(agentName, (String) d.get("key"), d.get("value"));
            case "ClearMemory" -> new AgentStateCommand.ClearMemory(agentName);
            case "Restore" -> new AgentStateCommand.Restore(
                    MAPPER.convertValue(d.get("snapshot"), AgentStateSnapshot.class));
            default -> throw new IllegalStateException("Unknown WAL command type: " + entry.commandType());
        };
    }
}
