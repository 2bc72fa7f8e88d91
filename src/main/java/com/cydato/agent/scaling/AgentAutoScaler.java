/*
 * Periodically reads queue depth, latency and error counts for every instance of each registered
 * agent from the trigger manager, then doubles or halves that agent's instance count and reports
 * the new target through the callback. register stores a config and a fresh ScaleState under the
 * agent id. start runs evaluate on one daemon thread, and evaluate skips ids that have a config
 * but no state. evaluateAgent updates the shared ScaleState in place, and getStates exposes that
 * object to readers on other threads.
 */
package com.cydato.agent.scaling;

import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.trigger.TriggerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors agent health metrics and automatically adjusts instance count
 * based on configurable scaling policies.
 *
 * <p>Evaluates three scaling signals:
 * <ul>
 *   <li><b>Queue depth</b> — high queue = need more instances</li>
 *   <li><b>Average latency</b> — high latency = instances are saturated</li>
 *   <li><b>Error rate</b> — high errors = possible agent failure, add replicas</li>
 * </ul>
 *
 * <p>Scale-up is fast (react to pressure), scale-down is slow (avoid flapping).
 * Cooldown prevents rapid oscillation.
 */
public class AgentAutoScaler implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AgentAutoScaler.class);

    private final TriggerManager triggerManager;
    /**
     * Called on the scheduler thread with the agent id, not its name, after state.currentInstances
     * already holds the new target.
     */
    private final BiConsumer<String, Integer> scaleCallback;  // (agentId, targetInstances)
    private final Map<String, AutoScaleConfig> configs = new ConcurrentHashMap<>();
    private final Map<String, ScaleState> states = new ConcurrentHashMap<>();
    /**
     * Null until start, which returns early once it is set, so a second start with another
     * interval is ignored. close leaves it set, so a start after close also does nothing.
     */
    private ScheduledExecutorService scheduler;

    public AgentAutoScaler(TriggerManager triggerManager, BiConsumer<String, Integer> scaleCallback) {
        this.triggerManager = triggerManager;
        this.scaleCallback = scaleCallback;
    }

    /** Register an agent for auto-scaling. */
    public void register(String agentId, String agentName, int currentInstances,
                         AutoScaleConfig config) {
        configs.put(agentId, config);
        // Registering an id again replaces its state, which resets the cooldown and
        // under-utilization timers.
        states.put(agentId, new ScaleState(agentName, currentInstances));
        log.info("AutoScaler: registered '{}' (min={}, max={}, latencyTarget={}ms, queueHigh={})",
                agentName, config.minInstances, config.maxInstances,
                config.latencyTargetMs, config.queueHighWatermark);
    }

    public void unregister(String agentId) {
        configs.remove(agentId);
        states.remove(agentId);
    }

    /** Start the periodic evaluation loop. */
    public void start(int evalIntervalSeconds) {
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-autoscaler");
            t.setDaemon(true);
            return t;
        });
        // The first evaluation runs one full interval after start, not at once.
        scheduler.scheduleAtFixedRate(this::evaluate, evalIntervalSeconds, evalIntervalSeconds, TimeUnit.SECONDS);
        log.info("AgentAutoScaler started (eval every {}s)", evalIntervalSeconds);
    }

    @Override
    public void close() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            log.info("AgentAutoScaler stopped");
        }
    }

    /** Get the current scale state for all agents. */
    public Map<String, ScaleState> getStates() {
        // The map is a snapshot, but its ScaleState values are the live objects, which keep
        // changing on the scheduler thread.
        return Map.copyOf(states);
    }

    public AutoScaleConfig getConfig(String agentId) {
        return configs.get(agentId);
    }

    // ── Evaluation loop ────────────────────────────────────────────────

    private void evaluate() {
        for (var entry : configs.entrySet()) {
            String agentId = entry.getKey();
            AutoScaleConfig config = entry.getValue();
            ScaleState state = states.get(agentId);
            if (state == null) continue;

            try {
                evaluateAgent(agentId, config, state);
            } catch (Exception e) {
                log.warn("AutoScaler error for {}: {}", agentId, e.getMessage());
            }
        }
    }

    private void evaluateAgent(String agentId, AutoScaleConfig config, ScaleState state) {
        // Gather metrics across all instances
        long totalQueueDepth = 0;
        long totalProcessed = 0;
        long totalErrors = 0;
        long maxLatency = 0;
        long sumLatency = 0;
        int liveCount = 0;

        // A single instance is looked up by the bare agent name, and several by "name/index". An
        // index with no agent is left out of liveCount.
        for (int i = 0; i < state.currentInstances; i++) {
            String instanceName = state.currentInstances == 1
                    ? state.agentName : state.agentName + "/" + i;
            AgentInstance inst = triggerManager.getAgent(instanceName);
            if (inst != null) {
                totalQueueDepth += triggerManager.getQueueSize(instanceName);
                totalProcessed += inst.getTotalProcessed();
                totalErrors += inst.getTotalErrors();
                long avgLat = inst.getAvgLatencyMs();
                sumLatency += avgLat;
                maxLatency = Math.max(maxLatency, avgLat);
                liveCount++;
            }
        }

        // With no live instances, the state is left unchanged and no action is taken.
        if (liveCount == 0) return;

        // Integer division. For example, a total queue of 12001 over 2 live instances gives 6000,
        // which is above the default high watermark of 5000, so a scale-up is wanted.
        long avgQueuePerInstance = totalQueueDepth / liveCount;
        long avgLatency = sumLatency / liveCount;
        // The error rate is a percentage of all outcomes. With 5 errors and 95 processed it is
        // 5.0, which is not above a 5.0 threshold.
        double errorRate = totalProcessed + totalErrors > 0
                ? (totalErrors * 100.0) / (totalProcessed + totalErrors) : 0;

        // Update state
        state.lastQueueDepth = totalQueueDepth;
        state.lastAvgLatencyMs = avgLatency;
        state.lastErrorRate = errorRate;
        state.lastEvalMs = System.currentTimeMillis();

        long now = System.currentTimeMillis();
        boolean scaleUp = false;
        String reason = "";

        // Scale-up signals
        if (avgQueuePerInstance > config.queueHighWatermark) {
            scaleUp = true;
            reason = "queue depth %d > %d".formatted(avgQueuePerInstance, config.queueHighWatermark);
        } else if (avgLatency > config.latencyTargetMs) {
            scaleUp = true;
            reason = "latency %dms > %dms target".formatted(avgLatency, config.latencyTargetMs);
        } else if (errorRate > config.errorRateThreshold) {
            scaleUp = true;
            reason = "error rate %.1f%% > %.1f%% threshold".formatted(errorRate, config.errorRateThreshold);
        }

        // lastScaleActionMs starts at 0, so the first action is never held back. When a scale-up
        // is wanted but still cooling down, control falls through to the scale-down check. With
        // the low watermark below the high one, each triggering signal then fails that check, so
        // the under-utilization timer is reset.
        if (scaleUp && now - state.lastScaleActionMs > config.cooldownMs) {
            // Doubling is capped at the maximum: 3 instances with a maximum of 5 gives 5. Already
            // at the maximum, no action is taken, but the method still returns.
            int target = Math.min(state.currentInstances * 2, config.maxInstances);
            if (target > state.currentInstances) {
                log.info("AutoScaler SCALE UP '{}': {} → {} instances (reason: {})",
                        state.agentName, state.currentInstances, target, reason);
                state.lastScaleActionMs = now;
                state.lastAction = "scale-up: " + reason;
                state.currentInstances = target;
                scaleCallback.accept(agentId, target);
            }
            return;
        }

        // Scale-down: only if sustained under-utilization
        boolean scaleDown = avgQueuePerInstance < config.queueLowWatermark
                && avgLatency < config.latencyTargetMs / 2
                && errorRate < config.errorRateThreshold / 2;

        if (scaleDown) {
            // A value of 0 means no idle period is open, so the first idle evaluation opens one.
            if (state.underUtilizedSinceMs == 0) {
                state.underUtilizedSinceMs = now;
            }
            long sustainedMs = now - state.underUtilizedSinceMs;
            // With the default cooldown of 30000 ms, the agent must be idle for more than 90 s,
            // and more than 30 s must have passed since the last action.
            if (sustainedMs > config.cooldownMs * 3 && now - state.lastScaleActionMs > config.cooldownMs) {
                // Halving is floored at the minimum: 5 instances gives 2, or 3 when the minimum is
                // 3.
                int target = Math.max(state.currentInstances / 2, config.minInstances);
                if (target < state.currentInstances) {
                    log.info("AutoScaler SCALE DOWN '{}': {} → {} instances (under-utilized for {}s)",
                            state.agentName, state.currentInstances, target, sustainedMs / 1000);
                    state.lastScaleActionMs = now;
                    state.lastAction = "scale-down: sustained under-utilization";
                    state.currentInstances = target;
                    // Clearing the timer means a further halving needs another full idle window of
                    // more than three cooldowns.
                    state.underUtilizedSinceMs = 0;
                    scaleCallback.accept(agentId, target);
                }
            }
        } else {
            // Any evaluation that is not idle restarts the idle window.
            state.underUtilizedSinceMs = 0;
        }
    }

    // ── Config ─────────────────────────────────────────────────────────

    /**
     * Auto-scale configuration for a single agent.
     *
     * @param minInstances      minimum instances (never scale below)
     * @param maxInstances      maximum instances (never scale above)
     * @param queueHighWatermark queue depth per instance that triggers scale-up
     * @param queueLowWatermark  queue depth per instance below which scale-down is considered
     * @param latencyTargetMs   target average latency in ms
     * @param errorRateThreshold error rate % that triggers scale-up
     * @param cooldownMs        minimum time between scaling actions
     */
    public record AutoScaleConfig(
            int minInstances,
            int maxInstances,
            int queueHighWatermark,
            int queueLowWatermark,
            long latencyTargetMs,
            double errorRateThreshold,
            long cooldownMs
    ) {
        /** Default config: auto-scale 1→100,000 instances. */
        public static AutoScaleConfig defaults() {
            // The 30000 ms cooldown here means a scale-down needs more than 90 s of continuous
            // under-utilization.
            return new AutoScaleConfig(1, 100_000, 5000, 100, 50, 5.0, 30_000);
        }

        /** Custom instance bounds and latency target, default watermarks and cooldown. */
        public static AutoScaleConfig of(int min, int max, long latencyTargetMs) {
            return new AutoScaleConfig(min, max, 5000, 100, latencyTargetMs, 5.0, 30_000);
        }
    }

    /** Current scaling state for an agent. */
    public static class ScaleState {
        public final String agentName;
        /**
         * Volatile so that getStates callers see writes made on the scheduler thread. Within
         * evaluation it is read and written only on that single thread.
         */
        public volatile int currentInstances;
        public volatile long lastQueueDepth;
        public volatile long lastAvgLatencyMs;
        public volatile double lastErrorRate;
        public volatile long lastScaleActionMs;
        /**
         * A value of 0 means no idle period is open. It is also set back to 0 after a scale-down.
         */
        public volatile long underUtilizedSinceMs;
        public volatile long lastEvalMs;
        public volatile String lastAction = "none";

        ScaleState(String agentName, int currentInstances) {
            this.agentName = agentName;
            this.currentInstances = currentInstances;
        }
    }
}
