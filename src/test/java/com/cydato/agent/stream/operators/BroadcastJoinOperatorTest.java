/*
 * Checks a broadcast join that keeps a small dimension table in a state backend and enriches each
 * streaming event by looking up a join key. Upsert and delete records from a refresh source keep
 * the table current. The first test drives the join from a CDC feed polled on another thread and
 * checks how matched JSON and non-JSON payloads are rewritten. It then reopens the off-heap
 * backend to show that the table and its byte size survive, and that a registry tracks live
 * operators by agent and name. The second test checks the byte budget on single upserts and on
 * whole reloads.
 */
package com.cydato.agent.stream.operators;

import com.cydato.agent.stream.operators.BroadcastRefreshSource.BroadcastRecord;
import com.cydato.agent.stream.state.OffHeapTieredStateBackend;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class BroadcastJoinOperatorTest {

    @TempDir
    Path dir;

    /**
     * Wraps the payload in an event keyed by key and returns, as text, the payload of the first
     * event that process emits.
     */
    private static String join(BroadcastJoinOperator op, String key, String payload) {
        StreamEvent e = StreamEvent.builder().id("e").topic("orders").key(key).payload(payload.getBytes()).build();
        return new String(op.process(e).get(0).payloadDirect());
    }

    /**
     * Polls every 10 ms for up to 5 seconds and then asserts once more, because refresh records
     * are applied off the test thread.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void cdcRefreshedDimensionsEnrichEventsAndSurviveRestart() throws Exception {
        OffHeapTieredStateBackend backend = new OffHeapTieredStateBackend("agent", dir);
        BlockingQueue<BroadcastRecord> feed = new LinkedBlockingQueue<>();
        BroadcastJoinOperator op = BroadcastJoinOperator.builder().agentId("agent").name("regions")
                .streamingTopic("orders").joinKeyField("region").stateBackend(backend).maxBytes(4096)
                .refreshSource(BroadcastRefreshSource.cdc(() -> {
                    try {
                        // Each poll blocks for up to 5 seconds; on interrupt the flag is restored
                        // and null is returned in place of a record.
                        return feed.poll(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }))
                .build();
        feed.add(BroadcastRecord.upsert("eu", new HashMap<>(Map.of("name", "Europe"))));
        feed.add(BroadcastRecord.upsert("us", "United States"));
        feed.add(BroadcastRecord.upsert("xx", "gone"));
        feed.add(BroadcastRecord.delete("xx"));
        // The delete of xx is the last record queued, so a tombstone count of 1 shows that the
        // feed has been drained up to it.
        await(() -> op.tombstoneCount() == 1);

        // The key comes from the payload's region field, and a map value is merged in as one field
        // per entry with a _dim_ prefix.
        assertEquals("{\"region\":\"eu\",\"amt\":1,\"_dim_name\":\"Europe\"}", join(op, "k", "{\"region\":\"eu\",\"amt\":1}"));
        // A non-JSON payload is wrapped under _original, the event key us is used for the lookup,
        // and a plain string value is added as _dim.
        assertEquals("{\"_original\":\"plain\",\"_dim\":\"United States\"}", join(op, "us", "plain"));
        // No dimension exists for none, so the payload passes through unchanged.
        assertEquals("{\"region\":\"none\"}", join(op, "k", "{\"region\":\"none\"}"));
        // Building the operator registers it under its agent id and name, and close removes it
        // again.
        assertSame(op, BroadcastJoinRegistry.getInstance().get("agent", "regions"));

        long bytes = op.sizeBytes();
        op.close();
        backend.close();
        assertNull(BroadcastJoinRegistry.getInstance().get("agent", "regions"));

        OffHeapTieredStateBackend reopened = new OffHeapTieredStateBackend("agent", dir);
        // The recovered operator has no refresh source and keys by the event key, so its two
        // entries come only from the reopened backend, with xx's delete kept.
        BroadcastJoinOperator recovered = BroadcastJoinOperator.builder().agentId("agent").name("regions")
                .joinKey(StreamEvent::getKey).stateBackend(reopened).build();
        assertEquals(2, recovered.size());
        assertEquals(bytes, recovered.sizeBytes());
        assertEquals(Map.of("name", "Europe"), recovered.lookup("eu"));
        // reloadAll reaches recovered through the registry by its agent id.
        assertEquals(1, BroadcastJoinRegistry.getInstance().reloadAll("agent", List.of(BroadcastRecord.upsert("ap", "Asia"))));
        assertEquals("Asia", recovered.lookup("ap"));
        recovered.close();
        reopened.close();
    }

    @Test
    void byteBudgetRefusesUpsertsAndWholeReloadsLeavingTheTableIntact() {
        BroadcastJoinOperator op = BroadcastJoinOperator.builder().agentId("a2").name("dim")
                .joinKey(StreamEvent::getKey).stateBackend(new com.cydato.agent.stream.state.InMemoryStateBackend())
                .maxBytes(2048).build();
        op.applyRecord(BroadcastRecord.upsert("k1", "v1"));
        long bytes = op.sizeBytes();
        op.applyRecord(BroadcastRecord.upsert("k1", "v2"));
        // Replacing k1's value with one of the same length leaves the byte size unchanged, so an
        // upsert over an existing key is sized as a replacement, not as an addition.
        assertEquals(bytes, op.sizeBytes());

        // A single 3000-byte value already exceeds the 2048-byte budget.
        assertThrows(BroadcastJoinOperator.BoundedSizeExceededException.class,
                () -> op.applyRecord(BroadcastRecord.upsert("big", "y".repeat(3000))));
        // Two 1000-byte values would take the table past 2048 bytes, so the whole reload is
        // refused and k1 stays the only entry; both refusals, the upsert and the reload, count as
        // alerts.
        assertThrows(BroadcastJoinOperator.BoundedSizeExceededException.class, () -> op.reload(List.of(
                BroadcastRecord.upsert("r1", "z".repeat(1000)), BroadcastRecord.upsert("r2", "z".repeat(1000)))));
        assertEquals(1, op.size());
        assertEquals(2, op.reloadAlertCount());

        // reload applies deletes as well as upserts, so it edits the table rather than replacing
        // it: k1 goes and r1 arrives.
        op.reload(List.of(BroadcastRecord.delete("k1"), BroadcastRecord.upsert("r1", "small")));
        assertNull(op.lookup("k1"));
        assertEquals("small", op.lookup("r1"));
        // Several records for one key are projected against each other, not each against the table.
        op.reload(List.of(BroadcastRecord.upsert("r2", "z".repeat(1000)), BroadcastRecord.upsert("r2", "z".repeat(1000))));
        // Deleting r2 and re-adding it with 1950 bytes is netted per key into a 1950-byte r2,
        // which is over budget, so the reload is refused and the 1000-byte r2 remains beside r1.
        assertThrows(BroadcastJoinOperator.BoundedSizeExceededException.class, () -> op.reload(List.of(
                BroadcastRecord.delete("r2"), BroadcastRecord.upsert("r2", "z".repeat(1950)))));
        assertEquals(1155, op.sizeBytes());
        op.close();
        // A closed operator refuses even an empty reload, and an upsert needs a non-null value.
        assertThrows(IllegalStateException.class, () -> op.reload(List.of()));
        assertThrows(IllegalArgumentException.class, () -> BroadcastRecord.upsert("k", null));
    }
}
