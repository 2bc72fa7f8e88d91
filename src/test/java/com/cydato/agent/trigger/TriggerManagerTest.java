/*
 * Runs the trigger manager with real rule-based agents that share one in-memory state store. Each
 * test checks three results: the actions passed to a recording executor, the checkpoints in the
 * store, and the manager's queue, drop and dead-letter counters. Events are handled off the test
 * thread, so every check polls with await.
 */
package com.cydato.agent.trigger;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.EventActionExecutor;
import com.cydato.agent.reasoning.ConditionEvaluator;
import com.cydato.agent.state.InMemoryStateStore;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.cydato.agent.trigger.TestAgents.*;
import static org.junit.jupiter.api.Assertions.*;

class TriggerManagerTest {

    /**
     * Actions are added as they reach the executor while the test thread reads the list in await
     * loops, so it needs a concurrent list.
     */
    private final List<String> dispatched = new CopyOnWriteArrayList<>();
    /**
     * Records each action as agent, arrow, target; the rule built in TestAgents targets "alerts",
     * so a match for agent "orders" appears as "orders->alerts".
     */
    private final EventActionExecutor executor = (agent, actions) ->
            actions.forEach(a -> dispatched.add(agent + "->" + a.target()));
    private final InMemoryStateStore store = new InMemoryStateStore();

    @Test
    void job10EventsReachTheirAgentActionsTheExecutorAndDropsAndDlqAreCounted() throws Exception {
        var tm = new TriggerManager(2, executor);
        tm.registerAgent(agent("orders", store, ConditionEvaluator.parse("event_type == 'order'")));
        // A condition that throws stands in for a failing agent; the test expects its event in the
        // dead-letter queue.
        tm.registerAgent(agent("bad", store, ctx -> { throw new IllegalStateException("bad order"); }));
        CountDownLatch gate = new CountDownLatch(1);
        tm.registerAgent(agent("slow", store, blockedOn(gate)));
        try {
            assertTrue(tm.submit("orders", event(7)));
            await(() -> store.getCheckpoint("orders").isPresent());
            assertEquals(List.of("orders->alerts"), dispatched);
            assertEquals(7, store.getCheckpoint("orders").get().lastOffset());

            tm.submit("bad", event(8));
            await(() -> tm.getDeadLetterQueueSize() == 1);

            // Event 1 must leave the queue for the blocked worker before the next five are sent.
            // With the capacity of 2 given to the constructor, events 2 and 3 are queued and 4, 5
            // and 6 are dropped, which gives the counts of 2 and 3 asserted below.
            tm.submit("slow", event(1));
            await(() -> tm.getQueueSize("slow") == 0);   // taken by the busy worker
            for (int i = 2; i <= 6; i++) tm.submit("slow", event(i));
            assertEquals(2, tm.getQueueSize("slow"));
            assertEquals(3, tm.getDroppedEventCount());
            assertEquals(3, tm.getDroppedEventCount("slow"));
            assertEquals(Map.of("slow", 3L), tm.getPerAgentDropCounts());
        } finally {
            // Opening the gate in finally means a failed assertion does not leave the worker
            // blocked for its full 20-second await.
            gate.countDown();
        }
        // The trigger manager commits the checkpoint after the agent counts the event.
        await(() -> tm.getAgent("slow").getTotalProcessed() == 3
                && store.getCheckpoint("slow").get().lastOffset() == 3);
        // An unknown agent name is refused, and the test expects that refusal not to add to the
        // drop count.
        assertFalse(tm.submit("nobody", event(9)));
        assertEquals(3, tm.getDroppedEventCount());
    }

    @Test
    void eventsAPausedOrUnregisteredAgentDidNotProcessAreNeitherDispatchedNorCheckpointed() throws Exception {
        var tm = new TriggerManager(2, executor);
        var paused = agent("paused", store, ctx -> true);
        paused.pause();
        tm.registerAgent(paused);
        tm.submit("paused", event(1));
        await(() -> tm.getQueueSize("paused") == 0);
        CountDownLatch gate = new CountDownLatch(1);
        var agent = agent("slow", store, blockedOn(gate));
        tm.registerAgent(agent);
        tm.submit("slow", event(1));
        await(() -> agent.getInFlightCount() == 1);
        tm.unregisterAgent("slow");
        // The count must reach zero before the gate opens, so the rule, which then holds, is still
        // expected to reach neither the executor nor the store.
        await(() -> agent.getInFlightCount() == 0);
        gate.countDown();
        // Leaves time for any late dispatch or checkpoint to show up before the negative
        // assertions.
        Thread.sleep(200);
        assertEquals(List.of(), dispatched);
        assertTrue(store.getCheckpoint("slow").isEmpty());
        assertTrue(store.getCheckpoint("paused").isEmpty());
        assertNull(tm.getAgent("slow"));
        assertFalse(tm.submit("slow", event(2)));
    }

    @Test
    void aRedeliveredEventKeepsTheCheckpointAndAFailedOneIsNotCheckpointed() throws Exception {
        var tm = new TriggerManager(10, executor);
        AtomicBoolean failing = new AtomicBoolean();
        tm.registerAgent(agent("orders", store, ctx -> {
            if (failing.get()) throw new IllegalStateException("lookup down");
            return true;
        }));
        for (int i = 0; i <= 4; i++) tm.submit("orders", event(i));
        await(() -> dispatched.size() == 5 && store.getCheckpoint("orders").isPresent());
        failing.set(true);
        // Failing is already on, so if offset 2, which is at or below checkpoint 4, were processed
        // instead of skipped, its condition would throw.
        tm.submit("orders", event(2));   // redelivered: skipped, not dispatched again
        tm.submit("orders", event(5));   // fails into the DLQ
        await(() -> tm.getDeadLetterQueueSize() == 1);
        assertEquals(4, store.getCheckpoint("orders").get().lastOffset());
        assertEquals(5, dispatched.size());
        failing.set(false);
        tm.submit("orders", event(5));   // redelivered once its cause is fixed: processed
        await(() -> dispatched.size() == 6);
        await(() -> store.getCheckpoint("orders").get().lastOffset() == 5);
    }
}
