package com.cydato.agent.standby;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentCheckpoint;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.core.geo.GeoRegion;
import com.cydato.core.geo.GeoReplicationManager;
import com.cydato.core.geo.GeoReplicationMode;
import com.cydato.core.geo.RegionRegistry;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates standby agent deployment across geo-regions, bridging
 * geo-replication topology and agent lifecycle management.
 *
 * <h3>Integration with Geo-Replication</h3>
 * <ul>
 *   <li>On agent deploy: registers the agent as active in the primary region
 *       and as a standby replica in other regions via {@link RegionRegistry}.</li>
 *   <li>Heartbeats: active agents emit heartbeats periodically through
 *       {@link StandbyAgentManager}; the caller carries them to the other regions
 *       ({@link #setOnHeartbeats}, {@link #onRemoteHeartbeats}).</li>
 *   <li>On promotion/demotion in ACTIVE_PASSIVE mode: updates the primary region
 *       in the {@link RegionRegistry}.</li>
 * </ul>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * GeoAgentCoordinator coordinator = GeoAgentCoordinator.builder()
 *         .regionRegistry(registry)
 *         .geoReplicationManager(geoReplicationManager)
 *         .stateStore(stateStore)
 *         .triggerManager(triggerManager)
 *         .standbyConfig(StandbyAgentConfig.multiRegionHot())
 *         .build();
 *
 * // The other regions pass what they receive to onRemoteHeartbeats("us-east", heartbeats).
 * coordinator.setOnHeartbeats(heartbeats -> transport.send(heartbeats));
 * coordinator.deployAgent("order-processor", agentInstance);
 * }</pre>
 */
public class GeoAgentCoordinator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(GeoAgentCoordinator.class);

    private final RegionRegistry regionRegistry;
    private final GeoReplicationManager geoReplicationManager;
    private final StandbyAgentManager standbyAgentManager;
    private final AgentStateStore stateStore;
    private final StandbyAgentConfig standbyConfig;

    // ── Deployed agents ────────────────────────────────────────────
    private final ConcurrentHashMap<String, AgentInstance> deployedAgents = new ConcurrentHashMap<>();
    private final ScheduledExecutorService heartbeatEmitter;
    private volatile boolean running = true;
    private volatile Consumer<Map<String, Long>> onHeartbeats;

    private GeoAgentCoordinator(RegionRegistry regionRegistry,
                                GeoReplicationManager geoReplicationManager,
                                StandbyAgentManager standbyAgentManager,
                                AgentStateStore stateStore,
                                StandbyAgentConfig standbyConfig) {
        this.regionRegistry = regionRegistry;
        this.geoReplicationManager = geoReplicationManager;
        this.standbyAgentManager = standbyAgentManager;
        this.stateStore = stateStore;
        this.standbyConfig = standbyConfig;

        // The executor exists even when standby is disabled, so close() always has something to
        // shut down. Daemon threads do not keep the JVM alive.
        this.heartbeatEmitter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "geo-agent-heartbeat");
            t.setDaemon(true);
            return t;
        });

        // Start heartbeat emission for active agents
        if (standbyConfig.isEnabled()) {
            long intervalMs = standbyConfig.heartbeatInterval().toMillis();
            heartbeatEmitter.scheduleAtFixedRate(
                    this::emitHeartbeats, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        }

        // Register as failover listener to coordinate geo-replication
        standbyAgentManager.addFailoverListener(new StandbyAgentManager.FailoverListener() {
            @Override
            public void onAgentPromoted(String agentName, String newActiveRegion,
                                        AgentCheckpoint checkpoint) {
                onFailoverCompleted(agentName, newActiveRegion, checkpoint);
            }

            @Override
            public void onAgentDemoted(String agentName, String demotedRegion,
                                       String newPrimaryRegion) {
                onDemotionCompleted(agentName, demotedRegion, newPrimaryRegion);
            }
        });

        log.info("GeoAgentCoordinator initialized: region={}, geoMode={}, standby={}",
                regionRegistry.getLocalRegionId(),
                geoReplicationManager.getMode(),
                standbyConfig.isEnabled() ? "enabled" : "disabled");
    }

    // ── Agent Deployment ───────────────────────────────────────────

    /**
     * Deploys an agent with automatic geo-awareness:
     * <ol>
     *   <li>If deployed in the primary region → registers as active</li>
     *   <li>If deployed in a secondary region → registers as standby replica</li>
     * </ol>
     */
    public void deployAgent(String agentName, AgentInstance instance) {
        // A second deploy under the same name replaces the stored instance.
        deployedAgents.put(agentName, instance);

        String localRegion = regionRegistry.getLocalRegionId();
        // The role is fixed at deploy time. A later change of primary region does not re-register
        // already deployed agents.
        boolean isPrimary = isPrimaryRegion(localRegion);

        if (isPrimary) {
            standbyAgentManager.registerActiveAgent(agentName, instance);
            log.info("Agent '{}' deployed as ACTIVE in primary region '{}'",
                    agentName, localRegion);
        } else {
            String primaryRegion = getPrimaryRegionId();
            standbyAgentManager.registerStandbyReplica(agentName, primaryRegion, instance);
            log.info("Agent '{}' deployed as STANDBY in region '{}' (primary: '{}')",
                    agentName, localRegion, primaryRegion);
        }
    }

    /**
     * Undeploys an agent from this region.
     */
    public void undeployAgent(String agentName) {
        deployedAgents.remove(agentName);
        standbyAgentManager.unregisterAgent(agentName);
        log.info("Agent '{}' undeployed from all regions", agentName);
    }

    // ── Heartbeat Emission ─────────────────────────────────────────

    private void emitHeartbeats() {
        // Once close() has started, a pending run exits early without touching the closing standby
        // manager.
        if (!running) return;
        // The catch keeps the periodic task alive, because an exception escaping
        // scheduleAtFixedRate would cancel all later heartbeats.
        try {
            Map<String, Long> heartbeats = standbyAgentManager.emitHeartbeats();
            if (!heartbeats.isEmpty()) {
                log.debug("Emitted heartbeats for {} active agent(s)", heartbeats.size());
                if (onHeartbeats != null) onHeartbeats.accept(heartbeats);
            }
        } catch (Exception e) {
            log.warn("Error emitting heartbeats: {}", e.getMessage());
        }
    }

    /**
     * Sets the consumer that carries this region's heartbeats (agent name to checkpoint offset)
     * to the other regions, which pass them to {@link #onRemoteHeartbeats}.
     */
    public void setOnHeartbeats(Consumer<Map<String, Long>> bridge) {
        this.onHeartbeats = bridge;
    }

    /**
     * Takes heartbeats emitted by another region; each resets the failover timer of the local
     * standby replicas of that agent.
     */
    public void onRemoteHeartbeats(String fromRegion, Map<String, Long> heartbeats) {
        heartbeats.forEach((agent, offset) -> standbyAgentManager.onHeartbeatReceived(agent, fromRegion, offset));
    }

    // ── Failover Coordination ──────────────────────────────────────

    /**
     * Called when a standby is promoted to active.
     * In ACTIVE_PASSIVE mode, makes the new active region the primary region.
     */
    private void onFailoverCompleted(String agentName, String newActiveRegion,
                                     AgentCheckpoint checkpoint) {
        log.info("Failover completed: agent '{}' now active in region '{}' (offset={})",
                agentName, newActiveRegion,
                checkpoint != null ? checkpoint.lastOffset() : "N/A");

        // Update geo-replication: new active region becomes the routing target
        if (geoReplicationManager.getMode() == GeoReplicationMode.ACTIVE_PASSIVE) {
            regionRegistry.setPrimaryRegion(newActiveRegion);
            log.info("Updated primary region to '{}' after failover", newActiveRegion);
        }
    }

    /**
     * Called when a promoted standby is demoted (original primary recovered).
     */
    private void onDemotionCompleted(String agentName, String demotedRegion,
                                     String newPrimaryRegion) {
        log.info("Demotion completed: agent '{}' demoted in '{}', primary restored in '{}'",
                agentName, demotedRegion, newPrimaryRegion);

        if (geoReplicationManager.getMode() == GeoReplicationMode.ACTIVE_PASSIVE) {
            regionRegistry.setPrimaryRegion(newPrimaryRegion);
        }
    }

    // ── Primary Region Recovery ────────────────────────────────────

    /**
     * Demotes promoted standbys for every tracked agent whose active region
     * is not the recovered original primary region.
     */
    public void onPrimaryRegionRecovered(String originalPrimaryRegion) {
        log.info("Primary region '{}' recovered. Initiating demotion of promoted standbys.",
                originalPrimaryRegion);

        // Agents with an unknown active region, or already active in the recovered region, are
        // left alone.
        for (String agentName : standbyAgentManager.getTrackedAgents()) {
            String currentActive = standbyAgentManager.getActiveRegion(agentName);
            if (currentActive != null && !currentActive.equals(originalPrimaryRegion)) {
                standbyAgentManager.demoteAgent(agentName, originalPrimaryRegion);
            }
        }
    }

    // ── Status & Monitoring ────────────────────────────────────────

    /**
     * Returns the replication status for all tracked agents.
     */
    public Map<String, AgentGeoStatus> getStatus() {
        // LinkedHashMap keeps the order in which getTrackedAgents() returns agents.
        Map<String, AgentGeoStatus> status = new LinkedHashMap<>();
        for (String agentName : standbyAgentManager.getTrackedAgents()) {
            String activeRegion = standbyAgentManager.getActiveRegion(agentName);
            List<StandbyAgentReplica> replicas = standbyAgentManager.getReplicas(agentName);
            List<ReplicaStatus> replicaStatuses = replicas.stream()
                    .map(r -> new ReplicaStatus(
                            r.getRegionId(), r.getState(), r.getReplicationLag(),
                            r.getLastHeartbeat()))
                    .toList();
            status.put(agentName, new AgentGeoStatus(agentName, activeRegion, replicaStatuses));
        }
        return status;
    }

    /**
     * Returns the number of agents deployed in this region.
     */
    public int getDeployedAgentCount() {
        return deployedAgents.size();
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private boolean isPrimaryRegion(String regionId) {
        // An explicit primary wins. Otherwise the first registered region counts as primary, and
        // an empty registry makes every region primary, so a lone node deploys as active.
        GeoRegion primary = regionRegistry.getPrimaryRegion();
        if (primary != null) {
            return primary.getRegionId().equals(regionId);
        }
        // Fallback: first region in registry is primary
        return regionRegistry.getRegionIds().stream()
                .findFirst()
                .map(id -> id.equals(regionId))
                .orElse(true);
    }

    private String getPrimaryRegionId() {
        GeoRegion primary = regionRegistry.getPrimaryRegion();
        if (primary != null) return primary.getRegionId();
        // With no explicit primary and no regions, the local region is reported as primary.
        return regionRegistry.getRegionIds().stream()
                .findFirst()
                .orElse(regionRegistry.getLocalRegionId());
    }

    // ── Close ──────────────────────────────────────────────────────

    @Override
    public void close() {
        // The flag is cleared first so that a heartbeat run already queued returns early. Shutdown
        // then blocks new runs, and the manager is closed after waiting up to 5 s for a run in
        // progress.
        running = false;
        heartbeatEmitter.shutdown();
        try {
            if (!heartbeatEmitter.awaitTermination(5, TimeUnit.SECONDS)) {
                heartbeatEmitter.shutdownNow();
            }
        } catch (InterruptedException e) {
            heartbeatEmitter.shutdownNow();
            // The interrupt flag is restored so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
        standbyAgentManager.close();
        log.info("GeoAgentCoordinator closed");
    }

    // ── Builder ────────────────────────────────────────────────────

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private RegionRegistry regionRegistry;
        private GeoReplicationManager geoReplicationManager;
        private AgentStateStore stateStore;
        /**
         * Warm standby is used when no config is given.
         */
        private StandbyAgentConfig standbyConfig = StandbyAgentConfig.warmStandby();
        private TriggerManager triggerManager;

        public Builder regionRegistry(RegionRegistry registry) {
            this.regionRegistry = registry;
            return this;
        }

        public Builder geoReplicationManager(GeoReplicationManager manager) {
            this.geoReplicationManager = manager;
            return this;
        }

        public Builder stateStore(AgentStateStore store) {
            this.stateStore = store;
            return this;
        }

        public Builder standbyConfig(StandbyAgentConfig config) {
            this.standbyConfig = config;
            return this;
        }

        public Builder triggerManager(TriggerManager triggerManager) {
            this.triggerManager = triggerManager;
            return this;
        }

        public GeoAgentCoordinator build() {
            Objects.requireNonNull(regionRegistry, "regionRegistry");
            Objects.requireNonNull(geoReplicationManager, "geoReplicationManager");
            Objects.requireNonNull(stateStore, "stateStore");
            Objects.requireNonNull(triggerManager, "triggerManager");

            // Each build() creates its own StandbyAgentManager. The coordinator owns it and closes
            // it in close().
            StandbyAgentManager standbyManager = new StandbyAgentManager(
                    regionRegistry, stateStore, triggerManager, standbyConfig);

            return new GeoAgentCoordinator(
                    regionRegistry, geoReplicationManager, standbyManager,
                    stateStore, standbyConfig);
        }
    }

    // ── DTOs ───────────────────────────────────────────────────────

    /**
     * Geo-replication status for an agent.
     */
    public record AgentGeoStatus(
            String agentName,
            String activeRegion,
            List<ReplicaStatus> replicas) {
    }

    /**
     * Status of a standby replica.
     */
    public record ReplicaStatus(
            String regionId,
            StandbyState state,
            long replicationLag,
            Instant lastHeartbeat) {
    }
}
