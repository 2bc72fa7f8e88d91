/*
 * Drives the auto-scaler with three agents, each built to trip one scale-up rule. "queued" blocks
 * on a latch, so later events pile up. "slow" sleeps 60 ms per event. "bad" always throws. The
 * scaler's callback records each "id->n" request and registers n replicas named "<id>/<i>". After
 * every agent scales to 2, the idle replicas must bring "queued" back to 1. The latch is released
 * in finally, so the blocked thread ends even if an assertion fails.
 */
package com.cydato.agent.scaling;

import com.cydato.agent.scaling.AgentAutoScaler.AutoScaleConfig;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TriggerManager;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static com.cydato.agent.trigger.TestAgents.*;
import static org.junit.jupiter.api.Assertions.*;

class AgentAutoScalerTest {

    @Test
    void job13ScalesUpOnQueueDepthLatencyAndErrorsAndDownWhenReplicasStayIdle() throws Exception {
        var store = new InMemoryStateStore();
        var tm = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
        CountDownLatch gate = new CountDownLatch(1);
        tm.registerAgent(agent("queued", store, blockedOn(gate)));
        tm.registerAgent(agent("slow", store, ctx -> {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }));
        tm.registerAgent(agent("bad", store, ctx -> { throw new IllegalStateException("bad order"); }));
        List<String> calls = new CopyOnWriteArrayList<>();
        // The callback starts the replicas "<name>/<i>" that the scaler then reads.
        try (var scaler = new AgentAutoScaler(tm, (id, n) -> {
            calls.add(id + "->" + n);
            for (int i = 0; i < n; i++) tm.registerAgent(agent(id + "/" + i, store, ctx -> true));
        })) {
            tm.submit("slow", event(1));
            tm.submit("bad", event(1));
            // Waiting for one processed event and one error first gives the scaler latency and
            // error figures to read.
            await(() -> tm.getAgent("slow").getTotalProcessed() == 1 && tm.getAgent("bad").getTotalErrors() == 1);
            // Last, as its event holds a thread of the shared pool that agents process on.
            for (int i = 0; i < 3; i++) tm.submit("queued", event(i));
            // The first event is held by the blocked worker, so the other two wait in the queue,
            // giving depth 2.
            await(() -> tm.getQueueSize("queued") == 2);
            var config = new AutoScaleConfig(1, 4, 1, 1, 30, 5.0, 0);
            for (String id : List.of("queued", "slow", "bad")) scaler.register(id, id, 1, config);
            scaler.start(1);

            // Each agent trips one rule, which moves it from 1 to 2 replicas.
            await(() -> calls.containsAll(List.of("queued->2", "slow->2", "bad->2")));
            var states = scaler.getStates();
            assertTrue(states.get("queued").lastAction.startsWith("scale-up: queue depth 2 > 1"), states.get("queued").lastAction);
            assertTrue(states.get("slow").lastAction.startsWith("scale-up: latency"), states.get("slow").lastAction);
            // The single event of "bad" failed, so its error rate is 1 of 1, shown as 100.0%.
            assertTrue(states.get("bad").lastAction.startsWith("scale-up: error rate 100.0%"), states.get("bad").lastAction);
            // The replicas registered by the callback receive no events and stay idle, so the
            // scaler later asks for "queued" to drop to 1.
            await(() -> calls.contains("queued->1"));
        } finally {
            gate.countDown();
        }
    }
}
