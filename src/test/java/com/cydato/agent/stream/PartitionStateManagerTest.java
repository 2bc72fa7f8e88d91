/*
 * Tests per-partition state in the manager. Values written through the partition-aware store land
 * under the partition set in PartitionContext. Revoking a partition flushes its state to the
 * backing store, losing a partition discards it, and a later assignment restores what was flushed.
 * Optional changelog writer and reader callbacks carry the same state as keyed events. Removed
 * keys must stay removed when restored from either the store or the changelog.
 */
package com.cydato.agent.stream;

import com.cydato.agent.state.DurableAgentStateStore;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.stream.PartitionStateManager.TopicPartition;
import com.cydato.common.event.StreamEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PartitionStateManagerTest {

    private static final TopicPartition P0 = new TopicPartition("orders", 0);
    private static final TopicPartition P1 = new TopicPartition("orders", 1);

    @Test
    void partitionStateIsScopedFlushedOnRevokeAndRestoredAfterReopen(@TempDir Path dir) {
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            PartitionStateManager psm = new PartitionStateManager("agent", store);
            PartitionAwareStateStore scoped = new PartitionAwareStateStore(store, psm);
            psm.onPartitionsAssigned(List.of(P0, P1));
            PartitionContext.set("orders", 0);
            scoped.putMemory("agent", "count", 5);
            // The manager belongs to agent, so the write for other does not become its partition
            // state. The write made after clearing the context has no partition either, so
            // totalStateEntries counts only the two count values.
            scoped.putMemory("other", "count", 9);
            PartitionContext.set("orders", 1);
            scoped.putMemory("agent", "count", 7);
            PartitionContext.clear();
            scoped.putMemory("agent", "unscoped", 1);
            assertEquals(5, (int) psm.getState("orders", 0, "count"));
            assertEquals(7, (int) psm.getState("orders", 1, "count"));
            assertEquals(2, psm.totalStateEntries());

            // Revoke persists P0's state and lost drops P1's, so after the reopen only P0 has a
            // count.
            psm.onPartitionsRevoked(List.of(P0));
            psm.onPartitionsLost(List.of(P1));
            assertEquals(Set.of(), psm.ownedPartitions());
        }
        try (DurableAgentStateStore store = new DurableAgentStateStore(dir)) {
            PartitionStateManager psm = new PartitionStateManager("agent", store);
            psm.onPartitionsAssigned(List.of(P0, P1));
            assertEquals(5, (int) psm.getState("orders", 0, "count"));
            assertEquals(Set.of(), psm.stateKeys("orders", 1));
        }
    }

    @Test
    void changelogWrittenOnRevokeRestoresSameKeys() {
        List<StreamEvent> changelog = new ArrayList<>();
        PartitionStateManager writer = new PartitionStateManager("agent", new InMemoryStateStore());
        // Each changelog record becomes an event whose key is the record key decoded as UTF-8.
        writer.setChangelogWriter((topic, key, value) -> changelog.add(StreamEvent.builder()
                .topic(topic).key(new String(key, StandardCharsets.UTF_8)).payload(value).build()));
        writer.onPartitionsAssigned(List.of(P0));
        writer.putState("orders", 0, "sum", 12);
        writer.putState("orders", 0, "last", "x");
        writer.onPartitionsRevoked(List.of(P0));
        // A record with an unparseable payload is added. Its key orders:0:bad passes the reader's
        // filter, yet only sum and last are expected back.
        changelog.add(StreamEvent.builder().key("orders:0:bad").payload("{".getBytes()).build());

        PartitionStateManager reader = new PartitionStateManager("agent", new InMemoryStateStore());
        // The reader returns records whose key starts with topic:partition:, for example orders:0:
        // for P0.
        reader.setChangelogReader((agent, topic, partition) -> changelog.stream()
                .filter(e -> e.getKey().startsWith(topic + ":" + partition + ":")).toList());
        reader.onPartitionsAssigned(List.of(P0));
        assertEquals(Set.of("sum", "last"), reader.stateKeys("orders", 0));
        assertEquals(12, (int) reader.getState("orders", 0, "sum"));
    }

    @Test
    void removedKeysStayRemovedAfterRevokeInStoreAndChangelog() {
        List<StreamEvent> changelog = new ArrayList<>();
        InMemoryStateStore store = new InMemoryStateStore();
        PartitionStateManager psm = new PartitionStateManager("agentA", store);
        psm.setChangelogWriter((topic, key, value) -> changelog.add(StreamEvent.builder()
                .topic(topic).key(new String(key, StandardCharsets.UTF_8)).payload(value).build()));
        // The reader returns every record ever written, including those from earlier revokes. The
        // key sets below therefore depend on later records for a key taking effect over earlier
        // ones.
        psm.setChangelogReader((agent, topic, partition) -> changelog);
        psm.onPartitionsAssigned(List.of(P0));
        psm.putState("orders", 0, "count", 1);
        psm.putState("orders", 0, "lastCustomer", "c1");
        psm.onPartitionsRevoked(List.of(P0));

        psm.onPartitionsAssigned(List.of(P0));
        // Both keys are removed and count is then put again at 2, so after the revoke only count
        // may come back.
        psm.removeState("orders", 0, "lastCustomer");
        psm.removeState("orders", 0, "count");
        psm.putState("orders", 0, "count", 2);
        psm.onPartitionsRevoked(List.of(P0));
        // With an empty changelog, restoredKeys reads the store; with a fresh store, it reads only
        // the changelog.
        assertEquals(Set.of("count"), restoredKeys(store, List.of()));
        assertEquals(Set.of("count"), restoredKeys(new InMemoryStateStore(), changelog));

        psm.onPartitionsAssigned(List.of(P0));
        assertEquals(Set.of("count"), psm.stateKeys("orders", 0));
        // Removing the last key must clear it from both sources, which leaves an empty key set.
        psm.removeState("orders", 0, "count");
        psm.onPartitionsRevoked(List.of(P0));
        assertEquals(Set.of(), restoredKeys(store, List.of()));
        assertEquals(Set.of(), restoredKeys(new InMemoryStateStore(), changelog));
    }

    /**
     * Builds a new agentA manager over the given store and changelog, assigns P0, and returns the
     * keys it restored.
     */
    private static Set<String> restoredKeys(InMemoryStateStore store, List<StreamEvent> changelog) {
        PartitionStateManager psm = new PartitionStateManager("agentA", store);
        psm.setChangelogReader((agent, topic, partition) -> changelog);
        psm.onPartitionsAssigned(List.of(P0));
        return psm.stateKeys("orders", 0);
    }
}
