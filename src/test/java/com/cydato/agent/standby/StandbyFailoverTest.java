/*
 * Exercises standby failover between regions that share one in-memory state store. A primary's
 * heartbeats reach standbys in other regions, either relayed by hand or through coordinator
 * callbacks. When heartbeats stop, a standby passes through fencing, takes a fencing token, is
 * registered with its region's trigger manager and becomes ACTIVE. A returning primary or a newer
 * token from another region demotes it again. Every manager and coordinator is added to
 * closeables, so @AfterEach closes it before closing the gateway.
 */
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class StandbyFailoverTest {

    private static final String AGENT = "fraud";
    /**
     * The short durations of 50 ms and 300 ms keep every promotion inside the tests' 5-second
     * waits. State replication is NONE, and promotion uses the closest-region strategy.
     */
    private static final StandbyAgentConfig CONFIG = new StandbyAgentConfig(1, Duration.ofMillis(50),
            Duration.ofMillis(300), StandbyAgentConfig.StateReplicationMode.NONE,
            StandbyAgentConfig.PromotionStrategy.CLOSEST_REGION, false);

    /**
     * JUnit creates a new instance for each test. Within one test, every region uses this store,
     * so checkpoints and fencing tokens written in one region are seen by all.
     */
    private final AgentStateStore store = new InMemoryStateStore();
    /**
     * The gateway has no tools, and the agents here need none.
     */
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
        registry.addRegion(new GeoRegion("ap-south"));
        return registry;
    }

    /**
     * Each agent has one rule that emits to "alerts" for payment events. An ACTIVE agent therefore
     * produces output, and the "a standby processes nothing" check relies on that difference.
     */
    private AgentInstance agent(String name) {
        RuleBasedReasoningEngine engine = new RuleBasedReasoningEngine();
        engine.addJsonRule(name, "event_type == 'payment'", "emit", "alerts");
        return new AgentInstance(new AgentDefinition(name, "detects fraud", List.of(), List.of("emit"), null),
                engine, gateway, store);
    }

    /**
     * Polls every 20 ms for up to 5 seconds. The final assert re-reads the condition, so a timeout
     * fails the test.
     */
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
            // emitHeartbeats returns each agent with its offset, and every heartbeat is delivered
            // as coming from us-east.
            from.emitHeartbeats().forEach((agent, offset) -> to.onHeartbeatReceived(agent, "us-east", offset));
            // Heartbeats are sent every 30 ms, far more often than the 300 ms duration in CONFIG,
            // so the standby sees no gap.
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

        AgentInstance primary = agent(AGENT);
        east.registerActiveAgent(AGENT, primary);
        eastTriggers.registerAgent(primary);
        AgentInstance standby = agent(AGENT);
        west.registerStandbyReplica(AGENT, "us-east", standby);
        assertEquals(1, east.getReplicas(AGENT).size());

        // Relaying runs for 500 ms, longer than the 300 ms duration in CONFIG. The absence of a
        // promotion shows that heartbeats keep resetting the wait.
        relayHeartbeats(east, west, 500);
        assertNull(westTriggers.getAgent(AGENT), "no promotion while heartbeats arrive");
        assertTrue(standby.processEvent(StreamEvent.builder().type("payment").build()).isEmpty(),
                "a standby processes nothing");

        await(() -> west.getTotalPromotions() == 1); // counted last in the promotion
        assertSame(standby, westTriggers.getAgent(AGENT));
        assertEquals(AgentInstance.Role.ACTIVE, standby.getRole());
        assertEquals("eu-west", west.getActiveRegion(AGENT));
        // A positive token shows that the promotion took a fencing token from the shared store.
        assertTrue(west.getReplicas(AGENT).get(0).getFencingToken() > 0);

        // The promoted standby now runs under west's triggers. A checkpoint at offset 42 in the
        // shared store proves it processed the event.
        westTriggers.submit(AGENT, StreamEvent.builder().type("payment").offset(42).build());
        await(() -> store.getCheckpoint(AGENT).map(cp -> cp.lastOffset() == 42).orElse(false));

        // Demoting toward us-east undoes each promotion step. The agent is removed from the
        // triggers, its role returns to STANDBY, the active region goes back to us-east, and the
        // demotion counter rises to 1.
        west.demoteAgent(AGENT, "us-east");
        assertNull(westTriggers.getAgent(AGENT));
        assertEquals(AgentInstance.Role.STANDBY, standby.getRole());
        assertEquals("us-east", west.getActiveRegion(AGENT));
        assertEquals(StandbyState.STANDBY, west.getReplicas(AGENT).get(0).getState());
        assertEquals(1, west.getTotalDemotions());
    }

    @Test
    void heartbeatDuringFencingCancelsPromotion() throws Exception {
        // No heartbeat is ever relayed here, so the replica reaches FENCING by itself.
        TriggerManager westTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        StandbyAgentManager west = new StandbyAgentManager(registry("eu-west"), store, westTriggers, CONFIG);
        closeables.add(west);
        west.registerStandbyReplica(AGENT, "us-east", agent(AGENT));

        await(() -> west.getReplicas(AGENT).get(0).getState() == StandbyState.FENCING);
        // A heartbeat that arrives during fencing must cancel the promotion.
        west.onHeartbeatReceived(AGENT, "us-east", 7);
        StandbyAgentReplica fresh = west.getReplicas(AGENT).get(0);
        assertEquals(StandbyState.STANDBY, fresh.getState(), "the failed replica is replaced by a fresh standby");
        assertEquals(1, west.getReplicas(AGENT).size());
        Thread.sleep(200); // past the fencing grace period
        // Even after the grace period the promotion counter stays 0, and nothing is registered
        // with the triggers.
        assertEquals(0, west.getTotalPromotions());
        assertNull(westTriggers.getAgent(AGENT));
    }

    @Test
    void promotedReplicaSelfDemotesWhenAnotherRegionTakesANewerFencingToken() throws Exception {
        TriggerManager westTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        StandbyAgentManager west = new StandbyAgentManager(registry("eu-west"), store, westTriggers, CONFIG);
        closeables.add(west);
        AgentInstance standby = agent(AGENT);
        west.registerStandbyReplica(AGENT, "us-east", standby);
        // With no heartbeats, the standby promotes itself and is registered with west's triggers.
        await(() -> westTriggers.getAgent(AGENT) == standby);

        store.acquireFencingToken(AGENT); // another region promoted later, and its heartbeats arrive
        await(() -> {
            // The heartbeat is sent inside the polled condition, so it is repeated until the
            // manager has compared tokens and demoted the replica.
            west.onHeartbeatReceived(AGENT, "us-east", 0);
            return west.getTotalDemotions() == 1;
        });
        assertEquals(StandbyState.STANDBY, west.getReplicas(AGENT).get(0).getState());
        assertNull(westTriggers.getAgent(AGENT));
        assertEquals(AgentInstance.Role.STANDBY, standby.getRole());

        // that region's heartbeats stop: this replica takes over again
        await(() -> west.getTotalPromotions() == 2 && westTriggers.getAgent(AGENT) == standby);
    }

    @Test
    void failoverStillHappensWhenTheStateStoreFailsOnceOnTheFencingToken() throws Exception {
        // Each override fails only its first call. The post-decrement turns 1 into a throw and 0
        // into a normal call, so the first attempt to acquire or read a token fails and a later
        // attempt succeeds.
        AgentStateStore flaky = new InMemoryStateStore() {
            int acquireFailures = 1, readFailures = 1;
            @Override public long acquireFencingToken(String agentName) {
                if (acquireFailures-- > 0) throw new IllegalStateException("store unavailable");
                return super.acquireFencingToken(agentName);
            }
            @Override public long currentFencingToken(String agentName) {
                if (readFailures-- > 0) throw new IllegalStateException("store unavailable");
                return super.currentFencingToken(agentName);
            }
        };
        TriggerManager westTriggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        StandbyAgentManager west = new StandbyAgentManager(registry("eu-west"), flaky, westTriggers, CONFIG);
        closeables.add(west);
        AgentInstance standby = agent(AGENT);
        west.registerStandbyReplica(AGENT, "us-east", standby);
        // One promotion must still happen despite the two store errors.
        await(() -> west.getTotalPromotions() == 1);
        assertSame(standby, westTriggers.getAgent(AGENT));
    }

    @Test
    void geoCoordinatorsKeepThePrimaryWhileItsHeartbeatsArriveAndFailOverWhenItStops() throws Exception {
        // All three coordinators share one replication manager in ACTIVE_PASSIVE mode.
        GeoReplicationManager mode = new GeoReplicationManager(GeoReplicationMode.ACTIVE_PASSIVE);
        List<String> regions = List.of("us-east", "eu-west", "ap-south");
        List<String> agents = List.of("orders", AGENT);
        Map<String, RegionRegistry> registries = new HashMap<>();
        Map<String, TriggerManager> triggers = new HashMap<>();
        Map<String, GeoAgentCoordinator> coordinators = new HashMap<>();
        for (String region : regions) {
            registries.put(region, registry(region));
            triggers.put(region, new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null));
            coordinators.put(region, GeoAgentCoordinator.builder().regionRegistry(registries.get(region))
                    .geoReplicationManager(mode).stateStore(store).standbyConfig(CONFIG)
                    .triggerManager(triggers.get(region)).build());
            closeables.add(coordinators.get(region));
        }
        // Each coordinator's heartbeats go to every other coordinator, tagged with the sender's
        // region, so no relay loop is needed.
        coordinators.forEach((from, c) -> c.setOnHeartbeats(beats -> coordinators.forEach((to, other) -> {
            if (!to.equals(from)) other.onRemoteHeartbeats(from, beats);
        })));
        // Each agent is deployed in us-east, which the activeRegion checks below show to be the
        // primary. Standbys are deployed in eu-west and ap-south.
        for (String name : agents) {
            AgentInstance primary = agent(name);
            coordinators.get("us-east").deployAgent(name, primary);
            // Processing offset 10 writes a checkpoint to the shared store. The promoted replica
            // must report that offset later.
            primary.processEvent(StreamEvent.builder().type("payment").offset(10).build());
            coordinators.get("eu-west").deployAgent(name, agent(name));
            coordinators.get("ap-south").deployAgent(name, agent(name));
        }

        Thread.sleep(700); // over two failover timeouts
        for (String region : regions) {
            // No region, us-east included, has the agents in its trigger manager, so the checks
            // after failover count only promotions.
            assertEquals(Set.of(), triggers.get(region).getRegisteredAgentNames(), "no promotion in " + region);
            assertEquals("us-east", coordinators.get(region).getStatus().get(AGENT).activeRegion());
        }

        RegionRegistry eastRegistry = registries.get("us-east");
        eastRegistry.addRegion(new GeoRegion("sa-east"));
        // The replica list follows us-east's registry: adding sa-east gives two entries.
        assertEquals(2, coordinators.get("us-east").getStatus().get(AGENT).replicas().size());
        // Removing eu-west from the registry leaves only sa-east.
        eastRegistry.removeRegion("eu-west");
        assertEquals(List.of("sa-east"), coordinators.get("us-east").getStatus().get(AGENT).replicas().stream()
                .map(GeoAgentCoordinator.ReplicaStatus::regionId).toList());

        // us-east stops: each agent takes over in one other region, from its checkpoint.
        coordinators.get("us-east").close();
        for (String name : agents) {
            await(() -> regions.stream().filter(r -> triggers.get(r).getAgent(name) != null).count() == 1);
        }
        // The extra 500 ms lets a late second promotion show up, and the loop below must then
        // still find exactly one active region per agent.
        Thread.sleep(500);
        Set<String> promotedIn = new java.util.HashSet<>();
        for (String name : agents) {
            List<String> active = regions.stream().filter(r -> triggers.get(r).getAgent(name) != null).toList();
            assertEquals(1, active.size(), name + " active in " + active);
            promotedIn.add(active.get(0));
            AgentInstance promoted = triggers.get(active.get(0)).getAgent(name);
            assertEquals(AgentInstance.Role.ACTIVE, promoted.getRole());
            assertEquals(10, promoted.getLastCheckpointOffset());
            // A promotion also makes its region the primary in that region's own registry.
            assertEquals(active.get(0), registries.get(active.get(0)).getPrimaryRegion().getRegionId());
        }

        for (String region : List.of("eu-west", "ap-south")) {
            // Both surviving regions are told, since either may hold a promoted agent. Recovery
            // unregisters the agents and points every active region back to us-east.
            coordinators.get(region).onPrimaryRegionRecovered("us-east");
            assertEquals(Set.of(), triggers.get(region).getRegisteredAgentNames());
            for (String name : agents) assertEquals("us-east", coordinators.get(region).getStatus().get(name).activeRegion());
        }
        // Recovery also restores us-east as the primary in each registry that had taken over.
        for (String region : promotedIn) assertEquals("us-east", registries.get(region).getPrimaryRegion().getRegionId());
    }
}
