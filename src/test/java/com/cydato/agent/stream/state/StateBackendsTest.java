/*
 * Checks the in-memory, tiered and off-heap tiered state backends against one shared scenario in
 * fill. For the two durable backends, it checks that a reopen sees what was written before close,
 * and after a crash only what the last checkpoint covered. Helpers for watermarks, event
 * deduplication and periodic checkpointing run over the same backends. The checkpointer is also
 * run on its own schedule and against a closed backend.
 */
package com.cydato.agent.stream.state;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

class StateBackendsTest {

    @TempDir
    Path dir;

    /**
     * Collects key=value for each entry that scan returns between from and to, closing the
     * iterator when done.
     */
    private static List<String> keys(StateBackend b, String from, String to) {
        List<String> out = new ArrayList<>();
        try (StateBackend.ScanIterator it = b.scan(from, to)) {
            it.forEachRemaining(e -> out.add(e.getKey() + "=" + e.getValue()));
        }
        return out;
    }

    /** Writes past a 2 KiB hot budget, checkpoints, and checks reads, scans and dedup. */
    private static void fill(StateBackend b) {
        // Thirty values of over 100 bytes each exceed the 2048-byte hot budget the durable
        // backends are opened with, so some must leave the hot tier.
        for (int i = 10; i < 40; i++) b.put("k" + i, "v" + i + "x".repeat(100));
        b.put("a", 1);
        b.put("b", 2L);
        b.delete("b");
        // Putting null must leave no key, as containsKey c shows below.
        b.put("c", null);
        new WatermarkCursor(5_000, 3).save(b);
        IdempotentEventDedup dedup = new IdempotentEventDedup(b);
        // seenBefore marks the id and reports whether it was already marked, so the second call
        // returns true.
        assertFalse(dedup.seenBefore("agent", 42));
        assertTrue(dedup.seenBefore("agent", 42));
        assertThrows(IllegalArgumentException.class, () -> dedup.seenBefore(" ", 1));
        StateCheckpointer checkpointer = new StateCheckpointer("agent", b, Duration.ofHours(1));
        // Each checkpointOnce returns the next id after the backend's last checkpoint.
        assertEquals(1, checkpointer.checkpointOnce());
        assertEquals(2, checkpointer.checkpointOnce());
        checkpointer.close();

        assertEquals(1, b.get("a"));
        assertNull(b.get("b"));
        assertFalse(b.containsKey("c"));
        assertTrue(((String) b.get("k10")).startsWith("v10x"));
        // k11 itself is excluded, so the upper bound is exclusive, and the deleted b and the null
        // c do not appear.
        assertEquals(List.of("a=1", "k10=v10" + "x".repeat(100)), keys(b, "a", "k11"));
        assertEquals(2, b.lastCheckpointId());
    }

    private static void checkReopened(StateBackend b) {
        assertEquals(1, b.get("a"));
        assertTrue(((String) b.get("k39")).startsWith("v39x"));
        assertEquals(new WatermarkCursor(5_000, 3), WatermarkCursor.load(b));
        assertEquals(2, b.lastCheckpointId());
        assertEquals(33, b.coldSize());
        IdempotentEventDedup dedup = new IdempotentEventDedup(b);
        assertTrue(dedup.wasSeen("agent", 42));
        // Evicting with Long.MAX_VALUE removes the one recorded entry, id 42.
        assertEquals(1, dedup.evictOlderThan(Long.MAX_VALUE));
        assertFalse(dedup.wasSeen("agent", 42));
        StateCheckpointer resumed = new StateCheckpointer("agent", b, Duration.ofHours(1));
        // A new checkpointer continues from the reopened backend's checkpoint 2.
        assertEquals(3, resumed.checkpointOnce());
        b.close();
        // A closed backend refuses reads.
        assertThrows(IllegalStateException.class, () -> b.get("a"));
    }

    @Test
    void inMemoryTieredAndOffHeapBackendsKeepStateAndDurableOnesSurviveReopen() throws InterruptedException {
        StateBackend mem = StateBackends.inMemory();
        fill(mem);
        // Loading from an empty backend yields the initial cursor.
        assertEquals(WatermarkCursor.initial(), WatermarkCursor.load(new InMemoryStateBackend()));

        List<Supplier<StateBackend>> durable = List.of(
                () -> new TieredStateBackend("agent:1", dir, 2048),
                () -> new OffHeapTieredStateBackend("agent:1", dir.resolve("off"), 2048));
        // Each supplier opens the same path every time, so the second get reopens what the first
        // wrote and closed.
        for (Supplier<StateBackend> open : durable) {
            StateBackend b = open.get();
            fill(b);
            // The hot cache evicts on the common pool, which other tests' agents may still hold.
            long deadline = System.currentTimeMillis() + 10_000;
            while (b.hotSize() >= 30 && System.currentTimeMillis() < deadline) Thread.sleep(10);
            assertTrue(b.hotSize() < 30, "hot tier must stay within its budget");
            b.close();
            checkReopened(open.get());
        }
        // A hot budget of 10 bytes is rejected.
        assertThrows(IllegalArgumentException.class, () -> new TieredStateBackend("x", dir, 10));
        StateBackend tiered = new TieredStateBackend("bad", dir);
        // A plain Object is refused on put, so the tiered backend only takes values it can
        // serialize.
        assertThrows(IllegalArgumentException.class, () -> tiered.put("k", new Object()));
        tiered.close();
    }

    @Test
    void aCrashAfterACheckpointRestoresTheCheckpointedStateOnly() throws Exception {
        List<Function<Path, StateBackend>> durable = List.of(
                p -> new TieredStateBackend("crash", p, 2048),
                p -> new OffHeapTieredStateBackend("crash", p, 2048));
        List<StateBackend> live = new ArrayList<>();
        for (int i = 0; i < durable.size(); i++) {
            StateBackend b = durable.get(i).apply(dir.resolve("live" + i));
            b.put("a", 1);
            // Checkpoint 1 captures a=1; the writes after it are never checkpointed.
            b.markCheckpoint(1);
            b.put("a", 2);
            b.put("b", 3);
            live.add(b);
        }
        // Longer than the store's default one-second background commit, which must stay off.
        Thread.sleep(2_000);
        for (int i = 0; i < durable.size(); i++) {
            // The file as a crash would leave it, before any further commit.
            Files.createDirectories(dir.resolve("crashed" + i));
            // The copy is taken while the live store is still open, so its later close cannot add
            // to the file.
            Files.copy(dir.resolve("live" + i + "/crash.mv.db"), dir.resolve("crashed" + i + "/crash.mv.db"));
            live.get(i).close();
            StateBackend restored = durable.get(i).apply(dir.resolve("crashed" + i));
            // The copy must show a=1 and no b, so nothing written after checkpoint 1 reached the
            // file.
            assertEquals(1, restored.get("a"));
            assertFalse(restored.containsKey("b"));
            assertEquals(1, restored.lastCheckpointId());
            restored.close();
        }
    }

    @Test
    void checkpointerTicksOnScheduleCountsFailuresAndCheckpointsOnClose() throws Exception {
        InMemoryStateBackend backend = new InMemoryStateBackend();
        // Starting from 4, each checkpoint adds one, so the final id is 4 plus the checkpoint
        // count.
        backend.markCheckpoint(4);
        StateCheckpointer checkpointer = new StateCheckpointer("agent", backend, Duration.ofMillis(20));
        checkpointer.start();
        long deadline = System.currentTimeMillis() + 5_000;
        while (checkpointer.checkpointCount() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        checkpointer.close();
        long count = checkpointer.checkpointCount();
        // At least two scheduled checkpoints were awaited, and close adds one more.
        assertTrue(count >= 3);
        assertEquals(4 + count, backend.lastCheckpointId());
        // A zero interval is rejected.
        assertThrows(IllegalArgumentException.class, () -> new StateCheckpointer("a", backend, Duration.ZERO));

        TieredStateBackend closed = new TieredStateBackend("closed", dir);
        closed.close();
        StateCheckpointer failing = new StateCheckpointer("closed", closed, Duration.ofHours(1));
        // On a closed backend checkpointOnce returns -1 and counts a failure rather than throwing,
        // and with no successful checkpoint the lag reads -1.
        assertEquals(-1, failing.checkpointOnce());
        assertEquals(1, failing.checkpointFailures());
        assertEquals(-1, failing.snapshotLagMillis());
        failing.close();
    }
}
