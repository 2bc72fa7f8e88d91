/*
 * Two replicators for different regions share one EventLog. Each creates the topic, registers a
 * callback and starts polling. Events published from us-east must reach eu-west in order, tagged
 * with their source region, and must not come back to us-east. A third replicator that never polls
 * then gets the whole history through replay, including events its own side would skip.
 */
package com.cydato.agent.replication;

import com.cydato.core.engine.EventLog;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class AgentDefinitionReplicatorTest {

    @Test
    void remoteRegionReceivesDefinitionsAndOwnEventsAreNotEchoed() throws Exception {
        EventLog log = new EventLog();
        try (AgentDefinitionReplicator east = new AgentDefinitionReplicator(log, "us-east");
             AgentDefinitionReplicator west = new AgentDefinitionReplicator(log, "eu-west")) {
            // Both replicators call this, so the second call finds the topic already present.
            east.createTopicIfNeeded();
            west.createTopicIfNeeded();
            // The callbacks may run on the polling threads while the test thread reads these
            // lists, hence copy-on-write lists.
            List<AgentDefinitionReplicator.DefinitionEvent> atEast = new CopyOnWriteArrayList<>();
            List<AgentDefinitionReplicator.DefinitionEvent> atWest = new CopyOnWriteArrayList<>();
            east.setOnDefinitionReceived(atEast::add);
            west.setOnDefinitionReceived(atWest::add);
            east.startPolling(1);
            west.startPolling(1);

            east.publishCreated("fraud-detector", Map.of("model", "rules", "version", 2));
            east.publishDeleted("old-agent");

            // Delivery is asynchronous, so the test polls for up to 5 seconds before it asserts
            // the count.
            long deadline = System.currentTimeMillis() + 5000;
            while (atWest.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(2, atWest.size());
            AgentDefinitionReplicator.DefinitionEvent created = atWest.get(0);
            assertEquals("agent.created", created.type());
            assertEquals("fraud-detector", created.agentId());
            assertEquals("us-east", created.sourceRegion());
            assertEquals(2, created.payload().get("version"));
            assertEquals("agent.deleted", atWest.get(1).type());
            assertTrue(atEast.isEmpty(), "a region's own events are not echoed back");

            // Replay delivers the whole history, local events included, to a late joiner.
            AgentDefinitionReplicator late = new AgentDefinitionReplicator(log, "ap-south");
            List<AgentDefinitionReplicator.DefinitionEvent> replayed = new CopyOnWriteArrayList<>();
            late.setOnDefinitionReceived(replayed::add);
            assertEquals(2, late.replay());
            assertEquals("fraud-detector", replayed.get(0).agentId());
        }
    }
}
