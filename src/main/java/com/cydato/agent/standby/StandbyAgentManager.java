package com.cydato.agent.standby;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.state.AgentCheckpoint;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.core.geo.RegionRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages standby agent replicas across regions for hot failover.
 *
 * <h3>Architecture</h3>
 * <pre>
 *   Primary Region (US-East)              Standby Region (US-West)
 *   ┌──────────────────────────┐          ┌──────────────────────────┐
 *   │ Active Agent: fraud-det  │          │ Standby Replica:         │
 *   │  - Processing events     │──state──►│  - Offset tracking       │
 *   │  - Checkpointing state   │  repl    │  - Checkpoint warm-up    │
 *   │  - Sending heartbeats    │──beats──►│  - Heartbeat monitor     │
 *   └──────────────────────────┘          └──────────────────────────┘
 *              ↑                                       │
 *              │         PROMOTION                     │
 *              └──── agent migrates here ◄─────────────┘
 * </pre>
 *
 * <h3>Heartbeat Protocol</h3>
 * Active agents emit periodic heartbeats. If a heartbeat is missed for
 * longer than {@code failoverTimeout}, the standby replica marks FENCING
 * and initiates promotion.
 *
 * <h3>Promotion Flow</h3>
 * <ol>
 *   <li>Standby detects heartbeat timeout from active region</li>
 *   <li>Transitions to FENCING (prevents duplicate promotion)</li>
 *   <li>Loads latest checkpoint from the AgentStateStore</li>
 *   <li>Transitions to PROMOTING → ACTIVE</li>
 *   <li>Registers agent with local TriggerManager for event processing</li>
 *   <li>When original primary recovers: agent is demoted back to STANDBY</li>
 * </ol>
 */
public class StandbyAgentManager implements RegionRegistry.RegionChangeListener, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StandbyAgentManager.class);

    private final RegionRegistry regionRegistry;
    private final AgentStateStore stateStore;
    private final TriggerManager triggerManager;
    private final StandbyAgentConfig config;

    /** All standby replicas keyed by agent name */
    private final ConcurrentHashMap<String, List<StandbyAgentReplica>> standbyReplicas = new ConcurrentHashMap<>();

    /** Active agent registrations: agentName → regionId */
    private final ConcurrentHashMap<String, String> activeRegions = new ConcurrentHashMap<>();

    /** Local instances deployed as standby, handed on when their replica is promoted: agentName → instance */
    private final ConcurrentHashMap<String, AgentInstance> standbyInstances = new ConcurrentHashMap<>();

    /** Fencing tokens for concurrent promotion prevention: agentName → regionId performing promotion */
    private final ConcurrentHashMap<String, String> fencingTokens = new ConcurrentHashMap<>();

    private final ScheduledExecutorService scheduler;
    private final List<FailoverListener> failoverListeners = new CopyOnWriteArrayList<>();

    private final AtomicLong totalFailovers = new AtomicLong(0);
    private final AtomicLong totalPromotions = new AtomicLong(0);
    private final AtomicLong totalDemotions = new AtomicLong(0);

    private volatile boolean running = true;

    public StandbyAgentManager(
            RegionRegistry regionRegistry,
            AgentStateStore stateStore,
            TriggerManager triggerManager,
            StandbyAgentConfig config) {

        this.regionRegistry = Objects.requireNonNull(regionRegistry);
        this.stateStore = Objects.requireNonNull(stateStore);
        this.triggerManager = Objects.requireNonNull(triggerManager);
        this.config = Objects.requireNonNull(config);

        // The pool has two daemon threads sharing one name. It runs both the periodic heartbeat
        // check and the delayed completeFailover tasks, and does not keep the JVM alive.
        this.scheduler = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "standby-agent-mgr");
            t.setDaemon(true);
            return t;
        });

        if (config.isEnabled()) {
            // Start heartbeat checking
            long checkIntervalMs = config.heartbeatInterval().toMillis();
            // The first check runs one interval after construction. The catch keeps the periodic
            // task alive, because an exception escaping it would cancel all later runs.
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    checkHeartbeats();
                } catch (Exception e) {
                    log.error("Heartbeat check failed: {}", e.getMessage(), e);
                }
            }, checkIntervalMs, checkIntervalMs, TimeUnit.MILLISECONDS);

            // Listen for region topology changes
            regionRegistry.addListener(this);

            log.info("StandbyAgentManager started: replicas={}, heartbeat={}s, failoverTimeout={}s, " +
                            "mode={}, warmUp={}",
                    config.replicaCount(), config.heartbeatInterval().getSeconds(),
                    config.failoverTimeout().getSeconds(), config.stateReplicationMode(),
                    config.warmUpOnStandby());
        } else {
            log.info("StandbyAgentManager disabled (replicaCount=0)");
        }
    }

    // ================================================================
    // Active Agent Registration
    // ================================================================

    /**
     * Registers an agent as active in the local region.
     * Creates standby replicas in remote regions.
     */
    public void registerActiveAgent(String agentName, AgentInstance activeInstance) {
        if (!config.isEnabled()) return;

        String localRegion = regionRegistry.getLocalRegionId();
        activeRegions.put(agentName, localRegion);

        // Create standby replicas in remote regions
        List<StandbyAgentReplica> replicas = createStandbyReplicas(agentName);
        // This replaces any previous replica list for the agent, dropping replicas created earlier
        // by other registration paths.
        standbyReplicas.put(agentName, replicas);

        log.info("Registered active agent '{}' in region '{}' with {} standby replica(s)",
                agentName, localRegion, replicas.size());
    }

    /**
     * Registers a standby replica for an agent in the local region,
     * with the agent active in the given region.
     */
    public void registerStandbyReplica(String agentName, String activeRegion) {
        registerStandbyReplica(agentName, activeRegion, null);
    }

    /**
     * Registers a standby replica as above, holding the local instance that is promoted when the
     * replica takes over. The instance stays in the STANDBY role until then.
     */
    public void registerStandbyReplica(String agentName, String activeRegion, AgentInstance standbyInstance) {
        if (!config.isEnabled()) return;
        if (standbyInstance != null) {
            standbyInstance.setRole(AgentInstance.Role.STANDBY);
            standbyInstances.put(agentName, standbyInstance);
        }

        String localRegion = regionRegistry.getLocalRegionId();
        // This returns before touching activeRegions when the local region is the active one.
        if (localRegion.equals(activeRegion)) return; // Don't create standby on active region

        activeRegions.put(agentName, activeRegion);

        // The node id gets a "-standby-0" suffix only when the registry knows the local region;
        // otherwise the bare region id is used.
        String localNodeId = regionRegistry.getRegion(localRegion) != null
                ? localRegion + "-standby-0"
                : localRegion;

        StandbyAgentReplica replica = new StandbyAgentReplica(agentName, localRegion, localNodeId, computePriority(localRegion));
        standbyReplicas.computeIfAbsent(agentName, k -> new CopyOnWriteArrayList<>()).add(replica);

        // Warm up on standby if enabled
        if (config.warmUpOnStandby()) {
            // Warm-up must happen while the replica is still INITIALIZING, before it becomes a
            // STANDBY candidate.
            warmUpReplica(replica);
        }

        replica.transitionTo(StandbyState.STANDBY);
        log.info("Registered standby replica for agent '{}' in region '{}' (active in '{}')",
                agentName, localRegion, activeRegion);
    }

    /**
     * Removes an agent from the active region tracking.
     */
    public void unregisterAgent(String agentName) {
        activeRegions.remove(agentName);
        standbyReplicas.remove(agentName);
        standbyInstances.remove(agentName);
        fencingTokens.remove(agentName);
        log.info("Unregistered agent '{}' and all standby replicas", agentName);
    }

    // ================================================================
    // Heartbeat Protocol
    // ================================================================

    /**
     * Called when a heartbeat from the active agent is received.
     * Standby replicas reset their failover timer.
     */
    public void onHeartbeatReceived(String agentName, String fromRegion, long currentOffset) {
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null) return;

        for (StandbyAgentReplica replica : replicas) {
            if (replica.getState() == StandbyState.STANDBY
                    || replica.getState() == StandbyState.FENCING) {
                replica.onHeartbeat(currentOffset);

                // If heartbeat arrives while fencing, cancel the promotion
                if (replica.getState() == StandbyState.FENCING) {
                    log.info("Heartbeat resumed for agent '{}' from region '{}', canceling fencing",
                            agentName, fromRegion);
                    // FAILED is reachable from any state, so this succeeds unless another thread
                    // changed the state between the read and the swap. Only the winner clears the
                    // token and replaces the replica.
                    if (replica.transitionTo(StandbyState.FAILED)) {
                        fencingTokens.remove(agentName);
                        // Replace the failed replica with a fresh standby
                        reinitializeReplica(agentName, replica);
                    }
                }
            }
        }
    }

    /**
     * Generates a heartbeat for all locally active agents.
     */
    public Map<String, Long> emitHeartbeats() {
        String localRegion = regionRegistry.getLocalRegionId();
        Map<String, Long> heartbeats = new HashMap<>();

        for (var entry : activeRegions.entrySet()) {
            String agentName = entry.getKey();
            String activeRegion = entry.getValue();

            if (localRegion.equals(activeRegion)) {
                // This agent is active locally — emit heartbeat
                Optional<AgentCheckpoint> checkpoint = stateStore.getCheckpoint(agentName);
                // With no checkpoint yet, the offset is reported as 0.
                long offset = checkpoint.map(AgentCheckpoint::lastOffset).orElse(0L);
                heartbeats.put(agentName, offset);
            }
        }

        return heartbeats;
    }

    // ================================================================
    // Failover Detection and Promotion
    // ================================================================

    /**
     * Checks all standby replicas for heartbeat timeout.
     * If a replica hasn't received a heartbeat within the failover timeout,
     * it initiates promotion.
     */
    void checkHeartbeats() {
        if (!running) return;

        String localRegion = regionRegistry.getLocalRegionId();
        Instant now = Instant.now();

        for (var entry : standbyReplicas.entrySet()) {
            String agentName = entry.getKey();
            List<StandbyAgentReplica> replicas = entry.getValue();

            for (StandbyAgentReplica replica : replicas) {
                // Only check replicas in the local region
                if (!replica.getRegionId().equals(localRegion)) continue;

                // Split-brain detection: if this replica *thinks* it is ACTIVE, verify
                // that its held fencing token still matches the cluster's current fencing
                // token. If not, another region performed promotion while we were
                // partitioned. Self-demote to avoid split-brain.
                if (replica.getState() == StandbyState.ACTIVE) {
                    long current = stateStore.currentFencingToken(agentName);
                    // A token of 0 means this replica never acquired one, so it is never
                    // self-demoted here. Otherwise a strictly higher shared token means another
                    // region promoted later, and this replica must stop processing.
                    if (replica.getFencingToken() != 0 && current > replica.getFencingToken()) {
                        log.warn("Agent '{}': ACTIVE replica in region '{}' fenced (held token={}, current={}) " +
                                        "— self-demoting to avoid split-brain",
                                agentName, replica.getRegionId(),
                                replica.getFencingToken(), current);
                        selfDemoteFenced(agentName, replica);
                    }
                    continue;
                }

                // FENCING, PROMOTING, DEMOTED and FAILED replicas are not re-evaluated for
                // timeout.
                if (replica.getState() != StandbyState.STANDBY) continue;

                Duration sinceLastHeartbeat = Duration.between(
                        replica.getLastHeartbeat(), now);

                // The check is strictly greater than the timeout. Worst-case detection is
                // therefore the timeout plus one heartbeat interval, and promotion happens half a
                // timeout after that.
                if (sinceLastHeartbeat.compareTo(config.failoverTimeout()) > 0) {
                    log.warn("Agent '{}': heartbeat timeout ({}s > {}s) from active region '{}'. " +
                                    "Initiating fencing.",
                            agentName, sinceLastHeartbeat.getSeconds(),
                            config.failoverTimeout().getSeconds(), activeRegions.get(agentName));

                    initiateFailover(agentName, replica);
                }
            }
        }
    }

    /**
     * Demotes a local replica that was previously ACTIVE after discovering that
     * its fencing token has been superseded. Unregisters the agent instance from
     * the local TriggerManager so the replica no longer processes events, and
     * transitions state to DEMOTED, then back to STANDBY for later failovers.
     */
    private void selfDemoteFenced(String agentName, StandbyAgentReplica replica) {
        try {
            AgentInstance instance = replica.getLocalInstance();
            if (instance != null) {
                // The TriggerManager unregister only happens when a local instance was recorded.
                // Any exception is logged, and the replica's state may be left partly changed.
                instance.demoteToStandby(config.failoverTimeout().toMillis());
                triggerManager.unregisterAgent(agentName);
            }
            replica.demote();
            // As in demoteAgent, the replica returns to STANDBY. Its failover timer restarts, so the
            // region holding the newer token has a full timeout to send heartbeats.
            replica.transitionTo(StandbyState.STANDBY);
            replica.onHeartbeat(replica.getReplicationOffset() + replica.getReplicationLag());
            // The two-argument removes clear the entries only if they still point at this region.
            // Entries written by the region that won the newer token are kept.
            activeRegions.remove(agentName, replica.getRegionId());
            fencingTokens.remove(agentName, replica.getRegionId());
            totalDemotions.incrementAndGet();
        } catch (Exception e) {
            log.error("Agent '{}': self-demote after fencing failed: {}",
                    agentName, e.getMessage(), e);
        }
    }

    /**
     * Initiates the failover process for an agent.
     */
    private void initiateFailover(String agentName, StandbyAgentReplica replica) {
        // Check fencing token — only one replica per region can initiate
        String existing = fencingTokens.putIfAbsent(agentName, replica.getRegionId());
        if (existing != null && !existing.equals(replica.getRegionId())) {
            log.info("Agent '{}': another local replica '{}' is already fencing, deferring",
                    agentName, existing);
            return;
        }

        // Acquire a cluster-wide fencing token. It is compared against the current
        // token before promotion, so a superseded replica aborts its promotion.
        long token = stateStore.acquireFencingToken(agentName);
        replica.setFencingToken(token);

        if (!replica.transitionTo(StandbyState.FENCING)) {
            fencingTokens.remove(agentName);
            return;
        }

        totalFailovers.incrementAndGet();

        // Schedule promotion after a grace period (allows cancel from heartbeat resume)
        long fencingMs = config.failoverTimeout().toMillis() / 2;
        scheduler.schedule(() -> completeFailover(agentName, replica), fencingMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Completes the failover: promotes the standby to active.
     */
    private void completeFailover(String agentName, StandbyAgentReplica replica) {
        // This is a scheduled task that may fire after close(); it then does nothing, and the
        // fencing entry is left in place.
        if (!running) return;

        // Check if fencing was canceled
        if (replica.getState() != StandbyState.FENCING) {
            log.info("Agent '{}': fencing canceled (state={})", agentName, replica.getState());
            fencingTokens.remove(agentName);
            return;
        }

        // Verify we still hold the current fencing token in the cluster. If another
        // region acquired a newer token while we were fencing, we must abort our promotion.
        long currentToken;
        try {
            currentToken = stateStore.currentFencingToken(agentName);
        } catch (Exception e) {
            // Back to STANDBY, so the next heartbeat check fences again instead of leaving the
            // replica in FENCING, where no check reaches it.
            log.warn("Agent '{}': reading the fencing token failed: {}", agentName, e.getMessage());
            replica.transitionTo(StandbyState.STANDBY);
            fencingTokens.remove(agentName);
            return;
        }
        // Any mismatch aborts, not only a higher token. If the token were not rechecked after the
        // grace period, two regions that both timed out could each promote.
        if (replica.getFencingToken() != currentToken) {
            log.warn("Agent '{}': fencing token superseded (held={}, current={}) — " +
                            "another region won the failover, aborting promotion in region '{}'",
                    agentName, replica.getFencingToken(), currentToken, replica.getRegionId());
            replica.transitionTo(StandbyState.STANDBY);
            // The failover timer restarts (primary offset kept), so the winner has a full timeout
            // to send heartbeats before this replica fences again and supersedes it.
            replica.onHeartbeat(replica.getReplicationOffset() + replica.getReplicationLag());
            fencingTokens.remove(agentName);
            return;
        }

        // PROMOTING is entered before the checkpoint is loaded, so a heartbeat arriving now no
        // longer affects this replica. onHeartbeatReceived only handles STANDBY and FENCING.
        if (!replica.transitionTo(StandbyState.PROMOTING)) {
            fencingTokens.remove(agentName);
            return;
        }

        try {
            // Load the latest checkpoint
            Optional<AgentCheckpoint> checkpoint = stateStore.getCheckpoint(agentName);

            AgentInstance promotedInstance = standbyInstances.get(agentName);
            if (promotedInstance != null) {
                // With no checkpoint, the replica is promoted from a cold start (null checkpoint).
                // With no local instance, nothing is registered, but the replica still becomes
                // ACTIVE.
                replica.promote(promotedInstance, checkpoint.orElse(null));
                promotedInstance.promoteToActive();

                // Register with local TriggerManager for event processing
                triggerManager.registerAgent(promotedInstance);
            }

            // This is ACTIVE only from PROMOTING. If a concurrent FAILED transition won, the
            // return value is ignored, yet the bookkeeping below still runs.
            replica.transitionTo(StandbyState.ACTIVE);
            activeRegions.put(agentName, replica.getRegionId());
            fencingTokens.remove(agentName);
            totalPromotions.incrementAndGet();

            log.info("Agent '{}' PROMOTED in region '{}' (checkpoint offset={}, lag={})",
                    agentName, replica.getRegionId(),
                    checkpoint.map(AgentCheckpoint::lastOffset).orElse(-1L),
                    replica.getReplicationLag());

            // Notify listeners
            for (FailoverListener listener : failoverListeners) {
                try {
                    listener.onAgentPromoted(agentName, replica.getRegionId(), checkpoint.orElse(null));
                } catch (Exception e) {
                    log.warn("Failover listener error: {}", e.getMessage());
                }
            }

        } catch (Exception e) {
            log.error("Failed to promote agent '{}' in region '{}'",
                    agentName, replica.getRegionId(), e);
            replica.transitionTo(StandbyState.FAILED);
            fencingTokens.remove(agentName);
        }
    }

    // ================================================================
    // Demotion (Primary Recovery)
    // ================================================================

    /**
     * Demotes a promoted agent back to standby when the original primary recovers.
     */
    public void demoteAgent(String agentName, String originalPrimaryRegion) {
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null) return;

        for (StandbyAgentReplica replica : replicas) {
            // Every ACTIVE replica outside the restored primary is demoted. demote() yields
            // DEMOTED, which is the only state from which STANDBY is reachable after ACTIVE.
            if (replica.getState() == StandbyState.ACTIVE
                    && !replica.getRegionId().equals(originalPrimaryRegion)) {

                // Unregister from local TriggerManager
                AgentInstance instance = replica.getLocalInstance();
                if (instance != null) {
                    instance.demoteToStandby(config.failoverTimeout().toMillis());
                }
                triggerManager.unregisterAgent(agentName);

                replica.demote();
                replica.transitionTo(StandbyState.STANDBY);
                activeRegions.put(agentName, originalPrimaryRegion);
                totalDemotions.incrementAndGet();

                log.info("Agent '{}' demoted in region '{}', primary restored in '{}'",
                        agentName, replica.getRegionId(), originalPrimaryRegion);

                // Notify listeners
                for (FailoverListener listener : failoverListeners) {
                    try {
                        listener.onAgentDemoted(agentName, replica.getRegionId(), originalPrimaryRegion);
                    } catch (Exception e) {
                        log.warn("Failover listener error: {}", e.getMessage());
                    }
                }
            }
        }
    }

    // ================================================================
    // RegionChangeListener
    // ================================================================

    @Override
    public void onRegionDiscovered(String regionId) {
        if (!config.isEnabled()) return;

        log.info("New region '{}' discovered — creating standby replicas for existing agents", regionId);

        // For each agent active in the local region, create a standby on the new region
        String localRegion = regionRegistry.getLocalRegionId();
        for (var entry : activeRegions.entrySet()) {
            String agentName = entry.getKey();
            String activeRegion = entry.getValue();

            if (localRegion.equals(activeRegion)) {
                StandbyAgentReplica replica = new StandbyAgentReplica(
                        agentName, regionId, regionId + "-standby-0", computePriority(regionId));
                // Replicas created here skip warm-up. Their heartbeat clock starts now, so they
                // get one full failover timeout before fencing.
                replica.transitionTo(StandbyState.STANDBY);
                standbyReplicas.computeIfAbsent(agentName, k -> new CopyOnWriteArrayList<>()).add(replica);

                log.info("Created standby replica for agent '{}' in new region '{}'", agentName, regionId);
            }
        }
    }

    @Override
    public void onRegionRemoved(String regionId) {
        log.info("Region '{}' removed — cleaning up standby replicas", regionId);

        for (var entry : standbyReplicas.entrySet()) {
            // Agent keys stay in the map even when their list becomes empty. Fencing entries for
            // the removed region are not touched.
            entry.getValue().removeIf(r -> r.getRegionId().equals(regionId));
        }
    }

    // ================================================================
    // Internal Helpers
    // ================================================================

    private List<StandbyAgentReplica> createStandbyReplicas(String agentName) {
        List<StandbyAgentReplica> replicas = new CopyOnWriteArrayList<>();
        Set<String> remoteRegions = regionRegistry.getRemoteRegionIds();

        int created = 0;
        for (String regionId : remoteRegions) {
            // With a replica count of 0, no replicas are created. Which remote regions are chosen
            // depends on the set's iteration order.
            if (created >= config.replicaCount()) break;

            StandbyAgentReplica replica = new StandbyAgentReplica(
                    agentName, regionId, regionId + "-standby-0", computePriority(regionId));

            if (config.warmUpOnStandby()) {
                warmUpReplica(replica);
            }

            replica.transitionTo(StandbyState.STANDBY);
            replicas.add(replica);
            created++;
        }

        return replicas;
    }

    private void reinitializeReplica(String agentName, StandbyAgentReplica failedReplica) {
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null) return;

        StandbyAgentReplica fresh = new StandbyAgentReplica(
                agentName, failedReplica.getRegionId(), failedReplica.getNodeId(), failedReplica.getPriority());
        // The fresh replica keeps the region, node and priority but starts with a new heartbeat
        // time, no offsets and no fencing token.
        fresh.transitionTo(StandbyState.STANDBY);

        // Removal is by equals on the failed instance. If it was already removed, the fresh
        // replica is still added.
        replicas.remove(failedReplica);
        replicas.add(fresh);

        log.info("Reinitialized standby replica [{}/{}] after fencing cancel",
                agentName, failedReplica.getRegionId());
    }

    private void warmUpReplica(StandbyAgentReplica replica) {
        Optional<AgentCheckpoint> checkpoint = stateStore.getCheckpoint(replica.getAgentName());
        checkpoint.ifPresent(cp -> {
            replica.onStateReplicated(cp.lastOffset());
            log.debug("Warmed up standby replica [{}/{}] with checkpoint offset={}",
                    replica.getAgentName(), replica.getRegionId(), cp.lastOffset());
        });
    }

    private int computePriority(String regionId) {
        // Lower priority = closer region. Use index as a simple proxy.
        int index = 0;
        // The priority is the region's position in registry iteration order. For example, with ids
        // a, b, c: "c" gives 2, and an unknown "z" gives 3, which sorts after every known region.
        for (String id : regionRegistry.getRegionIds()) {
            if (id.equals(regionId)) return index;
            index++;
        }
        return index;
    }

    // ================================================================
    // Query and Introspection
    // ================================================================

    /**
     * Returns the best standby replica for promotion based on the configured strategy.
     */
    public Optional<StandbyAgentReplica> selectReplicaForPromotion(String agentName) {
        List<StandbyAgentReplica> replicas = standbyReplicas.get(agentName);
        if (replicas == null || replicas.isEmpty()) return Optional.empty();

        List<StandbyAgentReplica> candidates = replicas.stream()
                .filter(r -> r.getState() == StandbyState.STANDBY
                        || r.getState() == StandbyState.FENCING)
                .toList();

        if (candidates.isEmpty()) return Optional.empty();

        // The switch has no default, so adding a strategy constant breaks compilation until it is
        // handled here. CLOSEST_REGION and PRIORITY_BASED currently rank identically.
        StandbyAgentReplica selected = switch (config.promotionStrategy()) {
            case CLOSEST_REGION ->
                    // Lowest priority = closest
                    candidates.stream()
                            .min(Comparator.comparingInt(StandbyAgentReplica::getPriority))
                            .orElse(candidates.getFirst());
            case LOWEST_LAG ->
                    // Least replication lag
                    candidates.stream()
                            .min(Comparator.comparingLong(StandbyAgentReplica::getReplicationLag))
                            .orElse(candidates.getFirst());
            case PRIORITY_BASED ->
                    // Explicit priority ordering
                    candidates.stream()
                            .min(Comparator.comparingInt(StandbyAgentReplica::getPriority))
                            .orElse(candidates.getFirst());
        };

        return Optional.of(selected);
    }

    /** Adds a listener for promotion/demotion events. */
    public void addFailoverListener(FailoverListener listener) {
        failoverListeners.add(listener);
    }

    /** Removes a failover listener. */
    public void removeFailoverListener(FailoverListener listener) {
        failoverListeners.remove(listener);
    }

    public StandbyAgentConfig getConfig() { return config; }

    /** Returns all standby replicas for the given agent. */
    public List<StandbyAgentReplica> getReplicas(String agentName) {
        // This returns the live backing list, not a copy; the empty case is an immutable list.
        return standbyReplicas.getOrDefault(agentName, List.of());
    }

    /** Returns the currently active region for the given agent. */
    public String getActiveRegion(String agentName) {
        return activeRegions.get(agentName);
    }

    /** Returns all agent names managed by the standby system. */
    public Set<String> getTrackedAgents() {
        // This is a read-only live view; it reflects later registrations and removals.
        return Collections.unmodifiableSet(standbyReplicas.keySet());
    }

    public long getTotalFailovers() { return totalFailovers.get(); }
    public long getTotalPromotions() { return totalPromotions.get(); }
    public long getTotalDemotions() { return totalDemotions.get(); }

    @Override
    public void close() {
        // The flag is cleared first so pending checks and completeFailover tasks return early
        // while the pool drains for up to 5 s.
        running = false;
        regionRegistry.removeListener(this);
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        log.info("StandbyAgentManager closed. Failovers: {}, promotions: {}, demotions: {}",
                totalFailovers.get(), totalPromotions.get(), totalDemotions.get());
    }

    // ================================================================
    // Listener Interface
    // ================================================================

    /**
     * Listener for failover events (promotion and demotion).
     */
    public interface FailoverListener {
        void onAgentPromoted(String agentName, String newActiveRegion, AgentCheckpoint checkpoint);
        void onAgentDemoted(String agentName, String fromRegion, String restoredPrimaryRegion);
    }
}
