package com.cydato.agent.standby;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.core.geo.GeoRegion;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.GeoReplicationMode;
import com.cydato.core.geo.RegionRegistry;
import com.cydato.mcp.gateway.ToolGateway;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class StandbyFailoverTest {

    private static final String AGENT = "fraud";
    private static final StandbyAgentConfig CONFIG = new StandbyAgentConfig(1, Duration.ofMillis(50),
            Duration.ofMillis(300), StandbyAgentConfig.StateReplicationMode.NONE,
            StandbyAgentConfig.PromotionStrategy.CLOSEST_REGION, false);

    private final AgentStateStore store = new InMemoryStateStore();
    private final ToolGateway gateway = new ToolGateway(Map.of(), Map.of());
    private final List<AutoCloseable> closeables = new java.util.ArrayList<>();

    @AfterEach
    void close() throws Exception {
        for (AutoCloseable c : closeables) c.close();
        gateway.close();
    }

    private static RegionRegistry registry(String local) {
        RegionRegistry registry = new RegionRegistry(local);
        registry.addRegion(new GeoRegion("us-east"));
        registry.addRegion(new GeoRegion("eu-west"));
        return registry;
    }

    private AgentInstance agent() {
        RuleBasedReasoningEngine engine = new RuleBasedReasoningEngine();
        engine.addJsonRule(AGENT, "event_type == 'payment'", "emit", "alerts");
        return new AgentInstance(new AgentDefinition(AGENT, "detects fraud", List.of(), List.of("emit"), null),
                engine, gateway, store);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /** Carries the primary's heartbeats to the standby region for the given time. */
    private static void relayHeartbeats(StandbyAgentManager from, StandbyAgentManager to, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            from.emitHeartbeats().forEach((agent, offset) -> to.onHeartbeatReceived(agent, "us-east", offset));
            Thread.sleep(30);
        }
    }

    @Test
    void standbyIsPromotedWhenHeartbeatsStopAndDemotedWhenPrimaryReturns() throws Exception {
        TriggerManager eastTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        TriggerManager westTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        StandbyAgentManager east = new StandbyAgentManager(registry("us-east"), store, eastTriggers, CONFIG);
        StandbyAgentManager west = new StandbyAgentManager(registry("eu-west"), store, westTriggers, CONFIG);
        closeables.addAll(List.of(east, west));

        AgentInstance primary = agent();
        east.registerActiveAgent(AGENT, primary);
        eastTriggers.registerAgent(primary);
        AgentInstance standby = agent();
        west.registerStandbyReplica(AGENT, "us-east", standby);
        assertEquals(1, east.getReplicas(AGENT).size());

        relayHeartbeats(east, west, 500);
        assertNull(westTriggers.getAgent(AGENT), "no promotion while heartbeats arrive");
        assertTrue(standby.processEvent(StreamEvent.builder().type("payment").build()).isEmpty(),
                "a standby processes nothing");

        await(() -> westTriggers.getAgent(AGENT) == standby);
        assertEquals(AgentInstance.Role.ACTIVE, standby.getRole());
        assertEquals("eu-west", west.getActiveRegion(AGENT));
        assertEquals(1, west.getTotalPromotions());
        assertTrue(west.getReplicas(AGENT).get(0).getFencingToken() > 0);

        westTriggers.submit(AGENT, StreamEvent.builder().type("payment").offset(42).build());
        await(() -> store.getCheckpoint(AGENT).map(cp -> cp.lastOffset() == 42).orElse(false));

        west.demoteAgent(AGENT, "us-east");
        assertNull(westTriggers.getAgent(AGENT));
        assertEquals(AgentInstance.Role.STANDBY, standby.getRole());
        assertEquals("us-east", west.getActiveRegion(AGENT));
        assertEquals(StandbyState.STANDBY, west.getReplicas(AGENT).get(0).getState());
        assertEquals(1, west.getTotalDemotions());
    }

    @Test
    void heartbeatDuringFencingCancelsPromotion() throws Exception {
        TriggerManager westTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        StandbyAgentManager west = new StandbyAgentManager(registry("eu-west"), store, westTriggers, CONFIG);
        closeables.add(west);
        west.registerStandbyReplica(AGENT, "us-east", agent());

        await(() -> west.getReplicas(AGENT).get(0).getState() == StandbyState.FENCING);
        west.onHeartbeatReceived(AGENT, "us-east", 7);
        StandbyAgentReplica fresh = west.getReplicas(AGENT).get(0);
        assertEquals(StandbyState.STANDBY, fresh.getState(), "the failed replica is replaced by a fresh standby");
        assertEquals(1, west.getReplicas(AGENT).size());
        Thread.sleep(200); // past the fencing grace period
        assertEquals(0, west.getTotalPromotions());
        assertNull(westTriggers.getAgent(AGENT));
    }

    @Test
    void promotedReplicaSelfDemotesWhenAnotherRegionTakesANewerFencingToken() throws Exception {
        TriggerManager westTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        StandbyAgentManager west = new StandbyAgentManager(registry("eu-west"), store, westTriggers, CONFIG);
        closeables.add(west);
        AgentInstance standby = agent();
        west.registerStandbyReplica(AGENT, "us-east", standby);
        await(() -> westTriggers.getAgent(AGENT) == standby);

        store.acquireFencingToken(AGENT); // another region promoted later
        await(() -> west.getReplicas(AGENT).get(0).getState() == StandbyState.DEMOTED);
        assertNull(westTriggers.getAgent(AGENT));
        assertEquals(AgentInstance.Role.STANDBY, standby.getRole());
    }

    @Test
    void geoCoordinatorMovesThePrimaryRegionAndFollowsRegionChanges() throws Exception {
        RegionRegistry eastRegistry = registry("us-east");
        RegionRegistry westRegistry = registry("eu-west");
        GeoReplicationManager mode = new GeoReplicationManager(GeoReplicationMode.ACTIVE_PASSIVE);
        TriggerManager westTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        GeoAgentCoordinator east = GeoAgentCoordinator.builder().regionRegistry(eastRegistry)
                .geoReplicationManager(mode).stateStore(store).standbyConfig(CONFIG)
                .triggerManager(new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null)).build();
        GeoAgentCoordinator west = GeoAgentCoordinator.builder().regionRegistry(westRegistry)
                .geoReplicationManager(mode).stateStore(store).standbyConfig(CONFIG)
                .triggerManager(westTriggers).build();
        closeables.addAll(List.of(east, west));

        east.deployAgent(AGENT, agent());
        AgentInstance standby = agent();
        west.deployAgent(AGENT, standby);
        assertEquals("us-east", east.getStatus().get(AGENT).activeRegion());
        assertEquals("us-east", west.getStatus().get(AGENT).activeRegion());
        assertEquals(AgentInstance.Role.STANDBY, standby.getRole());

        // No heartbeats reach eu-west: it takes over and becomes the primary region there.
        await(() -> westTriggers.getAgent(AGENT) == standby);
        await(() -> westRegistry.getPrimaryRegion() != null);
        assertEquals("eu-west", westRegistry.getPrimaryRegion().getRegionId());

        west.onPrimaryRegionRecovered("us-east");
        assertEquals("us-east", westRegistry.getPrimaryRegion().getRegionId());
        assertNull(westTriggers.getAgent(AGENT));

        eastRegistry.addRegion(new GeoRegion("ap-south"));
        assertEquals(2, east.getStatus().get(AGENT).replicas().size());
        eastRegistry.removeRegion("eu-west");
        assertEquals(List.of("ap-south"),
                east.getStatus().get(AGENT).replicas().stream().map(GeoAgentCoordinator.ReplicaStatus::regionId).toList());
    }
}
