/*
 * Tests the log-backed state store in a temporary directory. Every command, such as a memory
 * write, checkpoint, restore or clear, goes through a write-ahead log under a leader and a term.
 * On reopen, state is rebuilt from the latest snapshot plus the WAL entries replayed in order. The
 * cases cover reopen with and without periodic snapshots, replay order on top of a snapshot, a
 * torn WAL tail, a command rejected by the state machine, and fencing tokens issued by the store
 * rather than by the process-wide LOCAL counter.
 */
package com.cydato.agent.state;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class DistributedAgentStateStoreTest {

    private static final AgentStateReplicationConfig NO_SNAPSHOTS = AgentStateReplicationConfig.none();

    private static StreamEvent event(String id, long offset) {
        return StreamEvent.builder().id(id).topic("orders").offset(offset).build();
    }

    @Test
    void job9StateGoesThroughTheLogAndComesBackAfterReopen(@TempDir Path dir) throws Exception {
        List<AgentAction> actions = List.of(AgentAction.apiCall("alerts", Map.of("level", "high"), "score"));
        Instant stamped, refundsStamped;
        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            store.putMemory("fraud", "seen", 1);
            store.checkpoint("fraud", event("e-7", 7), actions);
            stamped = store.getCheckpoint("fraud").orElseThrow().timestamp();
            AgentStateSnapshot before = store.snapshot();   // its timestamp goes through the WAL and a snapshot
            store.putMemory("fraud", "seen", 99);
            // The restore sets "seen" back to 1, which the first reopen confirms.
            store.restore(before);
            store.putMemory("audit", "x", "y");
            store.clearMemory("audit");

            assertTrue(store.isLeader());
            assertEquals(1, store.getCurrentTerm());
            // Six commands were logged: three memory writes, a checkpoint, a restore and a clear.
            // snapshot() is not counted.
            assertEquals(6, store.getTotalCommandsProposed());
            assertEquals(6, store.getTotalCommandsCommitted());
            // "audit" had only memory, and "refunds" is checkpointed only after this check.
            assertEquals(Set.of("fraud"), store.getCheckpointedAgents());
            store.checkpoint("refunds", event("r-1", 1), List.of());
            refundsStamped = store.getCheckpoint("refunds").orElseThrow().timestamp();
        }

        // Reopen from the WAL, then let a periodic snapshot truncate it before the next reopen.
        try (var store = new DistributedAgentStateStore(dir, new AgentStateReplicationConfig(1, 20, 0, 10, false))) {
            assertEquals(1, store.getMemory("fraud").get("seen"));
            // Replay keeps the recorded timestamp rather than stamping a new one.
            assertEquals(refundsStamped, store.getCheckpoint("refunds").orElseThrow().timestamp());
            store.putMemory("fraud", "seen", 2);
            long deadline = System.currentTimeMillis() + 5_000;
            // The snapshot file is read straight from disk until it holds seen=2, which shows a
            // snapshot ran after the last write.
            while (!Map.of("seen", 2).equals(new SnapshotPersistence(dir).loadSnapshot().memories().get("fraud"))) {
                assertTrue(System.currentTimeMillis() < deadline, "no periodic snapshot");
                Thread.sleep(10);
            }
        }
        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            assertEquals(Map.of("seen", 2), store.getMemory("fraud"));
            assertNull(store.getMemory("audit"));
            AgentCheckpoint cp = store.getCheckpoint("fraud").orElseThrow();
            StreamEvent redelivered = event("e-7", 7);
            assertEquals(redelivered.getId(), cp.lastEventId());
            // The checkpoint keeps the event id and offset, so an event with offset 7 redelivered
            // after reopen counts as already processed.
            assertTrue(redelivered.getOffset() <= cp.lastOffset(), "redelivered event must count as processed");
            assertEquals(actions, cp.lastActions());
            assertEquals(stamped, cp.timestamp());
            // The counters start at zero on each open, and replayed entries are not counted as
            // proposed.
            assertEquals(0, store.getTotalCommandsProposed());
        }
    }

    @Test
    void walEntriesAreReplayedOnTopOfTheSnapshotInLogOrder(@TempDir Path dir) throws Exception {
        AgentCheckpoint old = AgentCheckpoint.of("a", "e-1", 1, List.of());
        // The snapshot holds "a" with k=snap and keep=1. The WAL then overwrites k, adds a
        // checkpoint for "b" and clears "c", which does not exist.
        new SnapshotPersistence(dir).saveSnapshot(new AgentStateSnapshot(
                4, Map.of("a", old), Map.of("a", Map.of("k", "snap", "keep", 1)), Instant.now()));
        try (var wal = new WriteAheadLog(dir, false)) {
            // All three entries carry term 3, which the store reports as its current term after
            // replay.
            wal.append(0, 3, new AgentStateCommand.PutMemory("a", "k", "wal"));
            wal.append(1, 3, new AgentStateCommand.Checkpoint("b", "e-9", 9, List.of(), null));
            wal.append(2, 3, new AgentStateCommand.ClearMemory("c"));
        }

        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            // "keep" comes from the snapshot and "k" from the WAL, showing the entries were
            // applied on top of the snapshot.
            assertEquals(Map.of("k", "wal", "keep", 1), store.getMemory("a"));
            assertEquals(Set.of("a", "b"), store.getCheckpointedAgents());
            assertEquals(9, store.getCheckpoint("b").orElseThrow().lastOffset());
            assertEquals(3, store.getCurrentTerm());
            // This write follows the replayed entries, so the next reopen must see "new".
            store.putMemory("a", "k", "new");
        }
        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            assertEquals("new", store.getMemory("a").get("k"));
        }
    }

    @Test
    void tornWalTailIsDroppedAndLaterWritesStillRecover(@TempDir Path dir) throws Exception {
        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            store.putMemory("a", "first", 1);
            store.putMemory("a", "second", 2);
        }
        Path walFile = dir.resolve("agent-state.wal");
        try (FileChannel ch = FileChannel.open(walFile, StandardOpenOption.WRITE)) {
            // Cutting off the last 3 bytes leaves the second entry incomplete. Replay drops it and
            // keeps "first".
            ch.truncate(Files.size(walFile) - 3);
        }

        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            assertEquals(Map.of("first", 1), store.getMemory("a"));
            // A write made after the torn tail was dropped must also come back on the next reopen,
            // with "second" still gone.
            store.putMemory("a", "third", 3);
        }
        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            assertEquals(Map.of("first", 1, "third", 3), store.getMemory("a"));
        }
    }

    @Test
    void aCommandRejectedByTheStateMachineDoesNotBlockReopen(@TempDir Path dir) throws Exception {
        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            // The null value is rejected, and the counts 2 proposed and 1 committed show the
            // rejected command was proposed but not applied. Reopen then rebuilds only "after".
            assertThrows(NullPointerException.class, () -> store.putMemory("a", "k", null));
            store.putMemory("a", "after", 1);
            assertEquals(2, store.getTotalCommandsProposed());
            assertEquals(1, store.getTotalCommandsCommitted());
        }
        try (var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS)) {
            assertEquals(Map.of("after", 1), store.getMemory("a"));
        }
    }

    @Test
    void fencingTokensComeFromTheLeaderNotTheProcessWideCounter(@TempDir Path dir) throws Exception {
        // The process-wide counter's value is saved first, so the test can show the store's tokens
        // do not touch it.
        long local = FencingTokens.LOCAL.current("agent");
        var store = new DistributedAgentStateStore(dir, NO_SNAPSHOTS);
        long first = store.acquireFencingToken("agent");
        long second = store.acquireFencingToken("agent");
        assertTrue(second > first);
        assertEquals(second, store.currentFencingToken("agent"));
        assertEquals(local, FencingTokens.LOCAL.current("agent"));
        assertTrue(store.hasGlobalFencingAuthority());
        // Closing the store gives up both leadership and fencing authority.
        store.close();
        assertFalse(store.hasGlobalFencingAuthority());
        assertFalse(store.isLeader());
    }
}
