/*
 * Checks that a cross-shard join session re-keys events onto its own shuffle topic, registered on
 * a local key partitioner with the session's partition count, and hands them to a caller-supplied
 * publisher. It also checks that closing the session removes that topic and updates the
 * coordinator's counters. A second test pins the partitioner's murmur2 hashing and the set
 * arithmetic of ownership change events.
 */
package com.cydato.agent.stream.cluster;

import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CrossShardJoinCoordinatorTest {

    @Test
    void shuffleSessionRekeysEventsOntoTheShuffleTopicAndReapsIt() {
        LocalKeyPartitioner partitioner = new LocalKeyPartitioner(4);
        CrossShardJoinCoordinator coordinator = new CrossShardJoinCoordinator(partitioner);
        // The shuffle topic name is the prefix, then the source topic, then a dash and a suffix,
        // so the test only checks its start.
        CrossShardJoinCoordinator.Session session = coordinator.open("orders", "streamflow.shuffle.", 8, 60_000);
        List<StreamEvent> published = new ArrayList<>();
        // The publisher must be set before publishAll; this one only collects events so their
        // topic, key and partition can be inspected.
        session.publisher((e, p) -> published.add(e));

        List<StreamEvent> in = List.of(
                StreamEvent.builder().id("e1").topic("orders").key("o1").payload("{\"u\":\"a\"}".getBytes()).offset(3).build(),
                StreamEvent.builder().id("e2").topic("orders").key("o2").payload("{\"u\":\"b\"}".getBytes()).offset(4).build());
        // The key function derives each new key from the event, here from its offset, so e1 at
        // offset 3 becomes user-3 and e2 at offset 4 becomes user-4; the returned list gives each
        // event's partition in input order.
        List<Integer> parts = session.publishAll(in, e -> "user-" + e.getOffset());

        assertTrue(session.topic().startsWith("streamflow.shuffle.orders-"));
        assertEquals(8, partitioner.partitionCount(session.topic()));
        for (int i = 0; i < 2; i++) {
            StreamEvent out = published.get(i);
            assertEquals(session.topic(), out.getTopic());
            assertEquals("user-" + (3 + i), out.getKey());
            // Each partition must equal what the partitioner computes for the new key on the
            // shuffle topic, and the same number must be stamped on the event itself.
            assertEquals(partitioner.partitionFor(out.getKey(), session.topic()), (int) parts.get(i));
            assertEquals(parts.get(i), out.getPartition());
            assertEquals(in.get(i).getId(), out.getId());
            assertArrayEquals(in.get(i).getPayload(), out.getPayload());
        }
        assertEquals(2, session.shuffledCount());

        session.close();
        // A second close must be harmless: it must not count another closed session.
        session.close();
        assertTrue(partitioner.shuffleTopics().isEmpty());
        assertEquals(0, coordinator.openSessionCount());
        assertEquals(1, coordinator.closedSessions());
        // A closed session refuses to publish, and a partition count of zero is rejected before
        // any session is counted as open.
        assertThrows(IllegalStateException.class, () -> session.publish(in.get(0), "x"));
        assertThrows(IllegalArgumentException.class, () -> coordinator.open("j", "p.", 0, 1000));
        assertEquals(0, coordinator.openSessionCount());
    }

    @Test
    void murmur2PartitioningIsStableAndOwnershipDiffsAreExact() {
        // Known murmur2 vector: a changed seed or mixing step moves every key.
        assertEquals(-973932308, LocalKeyPartitioner.murmur2("21".getBytes()));
        LocalKeyPartitioner partitioner = new LocalKeyPartitioner();
        partitioner.registerTopic("t", 3);
        // The partition is the hash taken with floorMod, so even a negative hash lands in 0..2.
        assertEquals(Math.floorMod(-973932308, 3), partitioner.partitionFor("21", "t"));
        // A freshly registered topic with 3 partitions reports partitions 0, 1 and 2 as this
        // node's shards.
        assertEquals(java.util.Set.of(0, 1, 2), partitioner.shardsForThisNode("t"));

        // Going from {0,1,2} to {1,2,3}, assigned is new minus old, {3}, and revoked is old minus
        // new, {0}.
        ShardOwnershipEvent change = new ShardOwnershipEvent("t", java.util.Set.of(0, 1, 2), java.util.Set.of(1, 2, 3), 1);
        assertEquals(java.util.Set.of(3), change.assigned());
        assertEquals(java.util.Set.of(0), change.revoked());
    }
}
