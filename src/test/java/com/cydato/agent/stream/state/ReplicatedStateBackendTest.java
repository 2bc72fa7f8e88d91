/*
 * Checks a state backend that writes locally and publishes each change as a replication record
 * carrying a vector-clock header. It also checks the resolvers that decide, on the receiving side,
 * whether a record is applied. Two nodes are wired by hand: Wire keeps published records with
 * their headers, and deliver replays them into the other node's local store through that node's
 * resolver. A second test pins the last-writer-wins and vector-clock resolvers, the
 * concurrent-conflict policies and the clock codec.
 */
package com.cydato.agent.stream.state;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ReplicatedStateBackendTest {

    /** Publisher that keeps what it is given, as a transport would carry it. */
    private static final class Wire implements StateReplicationPublisher {
        final List<Map.Entry<StateReplicationRecord, Map<String, String>>> sent = new ArrayList<>();
        /**
         * When set, every publish throws, as a failed transport would.
         */
        boolean down;

        @Override public void publish(StateReplicationRecord r) { publish(r, Map.of()); }
        @Override public void publish(StateReplicationRecord r, Map<String, String> headers) {
            if (down) throw new IllegalStateException("broker down");
            sent.add(Map.entry(r, headers));
        }
        @Override public long publishedCount() { return sent.size(); }
        @Override public long droppedCount() { return 0; }
        @Override public String name() { return "wire"; }
        @Override public void close() { }
    }

    /** Replica side: ask the resolver, apply what it accepts and record it as the consumer does. */
    private static void deliver(Wire from, StateBackend to, VectorClockResolver resolver) {
        for (var m : from.sent) {
            StateReplicationRecord r = m.getKey();
            // The header is decoded into per-node counters before the resolver sees the record.
            Map<String, Long> vc = VectorClockCodec.decode(m.getValue().get(VectorClockCodec.HEADER_NAME));
            // Checkpoint records still pass through shouldApply but are then skipped, so they
            // change neither the store nor the resolver's recorded writes.
            if (!resolver.shouldApply(r, vc) || r.type() == StateReplicationRecord.Type.CHECKPOINT) continue;
            if (r.type() == StateReplicationRecord.Type.PUT) to.put(r.key(), TieredStateBackend.deserialize(r.value()));
            else to.delete(r.key());
            // Recording the applied write with its clock lets later records for the same key be
            // compared against it, as the replayed delete below relies on.
            resolver.recordLocalWrite(r.key(), r.timestamp(), vc);
        }
        // Clearing after delivery makes sent.get(0) below the first record published since the
        // last delivery.
        from.sent.clear();
    }

    @Test
    void twoNodesConvergeThroughVectorClocksAndConcurrentWritesFollowThePolicy() {
        Wire wireA = new Wire();
        Wire wireB = new Wire();
        InMemoryStateBackend localA = new InMemoryStateBackend();
        InMemoryStateBackend localB = new InMemoryStateBackend();
        ReplicatedStateBackend a = new ReplicatedStateBackend(localA, wireA, "agent", "nodeA");
        ReplicatedStateBackend b = new ReplicatedStateBackend(localB, wireB, "agent", "nodeB");
        VectorClockResolver ra = new VectorClockResolver(new VectorClockState("nodeA"));
        VectorClockResolver rb = new VectorClockResolver(new VectorClockState("nodeB"));
        a.setConflictResolver(ra);
        b.setConflictResolver(rb);

        a.put("k", "a1");
        assertEquals("nodeA:1", wireA.sent.get(0).getValue().get(VectorClockCodec.HEADER_NAME));
        deliver(wireA, localB, rb);
        assertEquals("a1", localB.get("k"));
        // b1 is written after B has applied a1, so A must apply it as newer rather than treat it
        // as concurrent.
        b.put("k", "b1");
        deliver(wireB, localA, ra);
        assertEquals("b1", localA.get("k"));

        // Concurrent writes: lexicographic origin wins on both sides, so both keep nodeA's value.
        a.put("k", "a2");
        b.put("k", "b2");
        deliver(wireA, localB, rb);
        deliver(wireB, localA, ra);
        assertEquals("a2", localA.get("k"));
        assertEquals("a2", localB.get("k"));
        // A rejects B's concurrent b2 and B accepts A's a2, one count on each side.
        assertEquals(1, ra.skippedConcurrentRejectCount());
        assertEquals(1, rb.appliedConcurrentAcceptCount());

        // A replayed delete is applied once, then skipped as EQUAL.
        a.delete("k");
        // The delete record is queued a second time to replay it.
        wireA.sent.add(wireA.sent.get(0));
        deliver(wireA, localB, rb);
        assertNull(localB.get("k"));
        assertEquals(1, rb.skippedEqualCount());

        // A checkpoint is published too, with its id as the key, and sets the local checkpoint id.
        a.markCheckpoint(9);
        StateReplicationRecord ckpt = wireA.sent.get(0).getKey();
        assertEquals(StateReplicationRecord.Type.CHECKPOINT, ckpt.type());
        assertEquals("9", ckpt.key());
        assertEquals(9, localA.lastCheckpointId());
        // A has published four operations, a1, a2, the delete and the checkpoint, so the next
        // sequence number is 4.
        assertEquals(4, a.nextOpSeq());

        // With the wire down the local write still lands, and the failure is counted instead of
        // thrown.
        wireA.down = true;
        a.put("z", 1);
        assertEquals(1, localA.get("z"));
        assertEquals(1, a.publishFailures());
    }

    @Test
    void resolversPoliciesAndClockCodecRules() {
        LastWriterWinsResolver lww = new LastWriterWinsResolver();
        lww.recordLocalWrite("x", 10);
        // LWW keeps the highest timestamp per key, so after 10 and then 7 the bar stays at 10: a
        // record at 10 is refused and one at 11 is accepted.
        lww.recordLocalWrite("x", 7);
        assertFalse(lww.shouldApply(put("n", 10), Map.of("n", 1L)));
        assertTrue(lww.shouldApply(put("n", 11)));
        // A checkpoint record at timestamp 0 is accepted despite that bar.
        assertTrue(lww.shouldApply(new StateReplicationRecord(StateReplicationRecord.Type.CHECKPOINT, "a", 0, "n", 0, "1", null)));

        VectorClockResolver vcr = new VectorClockResolver(new VectorClockState("me"),
                ConcurrentConflictPolicy.preserveLocal(), lww);
        vcr.recordLocalWrite("x", 12, Map.of("me", 2L));
        // Against the local clock me:2, an empty clock is accepted, me:1 is older and refused,
        // me:2,n:1 is newer and accepted, and me:1,n:1 is concurrent, so preserveLocal keeps the
        // local value.
        assertTrue(vcr.shouldApply(put("n", 13), Map.of()));
        assertFalse(vcr.shouldApply(put("n", 13), Map.of("me", 1L)));
        assertTrue(vcr.shouldApply(put("n", 13), Map.of("me", 2L, "n", 1L)));
        assertFalse(vcr.shouldApply(put("n", 13), Map.of("me", 1L, "n", 1L)));

        // The record from origin a wins against the clock naming only b, because a sorts first.
        assertTrue(ConcurrentConflictPolicy.lexicographicOriginWins()
                .resolveConcurrent(put("a", 0), Map.of("b", 1L), Map.of("a", 1L)));
        assertFalse(ConcurrentConflictPolicy.lastTimestampWins()
                .resolveConcurrent(put("n", 9), Map.of(), Map.of("a", 5L, "b", 9L)));

        // A missing entry counts as 0, so a:1 equals a:1,b:0.
        assertEquals(VectorClockMath.Ordering.EQUAL, VectorClockMath.compare(Map.of("a", 1L), Map.of("a", 1L, "b", 0L)));
        // merge takes the maximum for each node: a stays 2 and b rises to 3.
        assertEquals(Map.of("a", 2L, "b", 3L), VectorClockMath.merge(Map.of("a", 2L, "b", 1L), Map.of("b", 3L)));
        // Entries are encoded sorted by node id.
        assertEquals("a:1,b:2", VectorClockCodec.encode(Map.of("b", 2L, "a", 1L)));
        // decode drops malformed, empty-named and negative entries instead of failing: bad, b:x,
        // :4 and d:-1 are all skipped.
        assertEquals(Map.of("a", 1L, "c", 3L), VectorClockCodec.decode("a:1,bad,b:x,c:3,:4,d:-1"));
        // A node id containing the colon separator cannot be encoded.
        assertThrows(IllegalArgumentException.class, () -> VectorClockCodec.encode(Map.of("a:b", 1L)));
        // A PUT record must carry a value.
        assertThrows(IllegalArgumentException.class,
                () -> new StateReplicationRecord(StateReplicationRecord.Type.PUT, "a", 0, "n", 0, "k", null));
    }

    private static StateReplicationRecord put(String origin, long ts) {
        return new StateReplicationRecord(StateReplicationRecord.Type.PUT, "agent", 0, origin, ts, "x", new byte[] {1});
    }
}
