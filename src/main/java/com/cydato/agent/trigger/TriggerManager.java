package com.cydato.agent.trigger;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.lifecycle.EventActionExecutor;
import com.cydato.common.event.StreamEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runtime's event path to its agents.
 *
 * <p>Each registered agent gets a bounded event queue drained by its own worker thread. The worker
 * runs {@link AgentInstance#processEvent(StreamEvent, boolean)} with a deferred checkpoint, hands
 * the actions to the {@link EventActionExecutor}, then calls
 * {@link AgentInstance#commitCheckpoint(StreamEvent, List)}. An event the agent skipped (paused,
 * standby, already checkpointed), one that failed, or one cut short by unregistering, is neither
 * dispatched nor checkpointed. A full queue drops the event and
 * counts it, in total and per agent.
 *
 * <p>Thread-safe: read from metric callbacks and schedulers while workers run.
 */
public class TriggerManager {

    private static final Logger log = LoggerFactory.getLogger(TriggerManager.class);

    /** Default per-agent queue capacity; above the health check's 8000-event queue threshold. */
    public static final int DEFAULT_QUEUE_CAPACITY = 10_000;

    private final int queueCapacity;
    private final EventActionExecutor actionExecutor;
    private final Map<String, Registration> agents = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> perAgentDrops = new ConcurrentHashMap<>();
    private final AtomicLong totalDropped = new AtomicLong();

    /**
     * @param queueCapacity  bounded queue size per agent
     * @param actionExecutor dispatcher for the actions agents decide on; null means NOOP
     */
    public TriggerManager(int queueCapacity, EventActionExecutor actionExecutor) {
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException("queueCapacity must be positive: " + queueCapacity);
        }
        this.queueCapacity = queueCapacity;
        this.actionExecutor = actionExecutor != null ? actionExecutor : EventActionExecutor.NOOP;
    }

    /**
     * Register an agent under its definition name. Registering the same name again replaces the
     * previous instance; its queued events are discarded.
     */
    public void registerAgent(AgentInstance instance) {
        Objects.requireNonNull(instance, "instance");
        String name = instance.getDefinition().getName();
        Registration reg = new Registration(instance, new ArrayBlockingQueue<>(queueCapacity));
        // The worker exists before the entry is visible, so a concurrent unregister can stop it.
        reg.worker = Thread.ofVirtual().name("trigger-" + name).unstarted(() -> drain(name, reg));
        Registration old = agents.put(name, reg);
        if (old != null) {
            old.worker.interrupt();
        }
        reg.worker.start();
        log.info("Registered agent '{}' (queueCapacity={})", name, queueCapacity);
    }

    /** Stop delivering events to the named agent; its queued events are discarded. */
    public void unregisterAgent(String agentName) {
        Registration reg = agents.remove(agentName);
        if (reg != null) {
            reg.worker.interrupt();
            log.info("Unregistered agent '{}' ({} queued events discarded)", agentName, reg.queue.size());
        }
    }

    /**
     * Put an event on the named agent's queue.
     *
     * @return true if queued; false if the agent is unknown or its queue is full (then the event is
     *         dropped and counted)
     */
    public boolean submit(String agentName, StreamEvent event) {
        Registration reg = agents.get(agentName);
        if (reg == null) {
            log.warn("No agent '{}' registered; event {} not delivered", agentName, event.getId());
            return false;
        }
        if (!reg.queue.offer(event)) {
            totalDropped.incrementAndGet();
            perAgentDrops.computeIfAbsent(agentName, k -> new AtomicLong()).incrementAndGet();
            log.warn("Agent '{}' queue full; dropped event {}", agentName, event.getId());
            return false;
        }
        return true;
    }

    /** @return the registered instance, or null if unknown */
    public AgentInstance getAgent(String name) {
        Registration reg = agents.get(name);
        return reg != null ? reg.instance : null;
    }

    public Set<String> getRegisteredAgentNames() {
        return Set.copyOf(agents.keySet());
    }

    /** @return events waiting in the agent's queue; 0 if unknown */
    public int getQueueSize(String agentName) {
        Registration reg = agents.get(agentName);
        return reg != null ? reg.queue.size() : 0;
    }

    public long getDroppedEventCount() {
        return totalDropped.get();
    }

    public long getDroppedEventCount(String agentName) {
        AtomicLong drops = perAgentDrops.get(agentName);
        return drops != null ? drops.get() : 0;
    }

    public Map<String, Long> getPerAgentDropCounts() {
        Map<String, Long> counts = new HashMap<>();
        perAgentDrops.forEach((name, drops) -> counts.put(name, drops.get()));
        return counts;
    }

    /** @return the total dead letter queue size of the registered agents */
    public int getDeadLetterQueueSize() {
        int total = 0;
        for (Registration reg : agents.values()) {
            total += reg.instance.getDeadLetterQueueSize();
        }
        return total;
    }

    private void drain(String name, Registration reg) {
        while (agents.get(name) == reg) {
            StreamEvent event;
            try {
                event = reg.queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                long processedBefore = reg.instance.getTotalProcessed();
                List<AgentAction> actions = reg.instance.processEvent(event, true);
                if (Thread.currentThread().isInterrupted()) {
                    return; // unregistered mid-event: processing was cut short, so no checkpoint
                }
                if (reg.instance.getTotalProcessed() == processedBefore) {
                    // Skipped (paused, standby, already checkpointed) or failed into the DLQ: not
                    // processed, so neither dispatched nor checkpointed.
                    continue;
                }
                actionExecutor.execute(name, actions);
                reg.instance.commitCheckpoint(event, actions);
            } catch (RuntimeException e) {
                // The event is not checkpointed, so it is processed again on redelivery.
                log.error("Agent '{}' failed to dispatch event {}: {}", name, event.getId(), e.getMessage(), e);
            }
        }
    }

    private static final class Registration {
        final AgentInstance instance;
        final BlockingQueue<StreamEvent> queue;
        Thread worker;

        Registration(AgentInstance instance, BlockingQueue<StreamEvent> queue) {
            this.instance = instance;
            this.queue = queue;
        }
    }
}
