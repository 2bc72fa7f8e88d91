/*
 * Checks that AgentRuntimeHealthCheck reports one component each for the trigger manager, LLM
 * engine, state store and each named agent, and that the overall status is the worst of these. The
 * first test degrades a live runtime step by step: a dead-lettered event under tight thresholds
 * gives DEGRADED, and an open LLM circuit breaker gives DOWN. The second test shows a value equal
 * to its threshold stays UP and only a value above it degrades.
 */
package com.cydato.agent.health;

import com.cydato.agent.health.AgentRuntimeHealthCheck.HealthThresholds;
import com.cydato.agent.lifecycle.EventActionExecutor;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.reasoning.llm.LlmResilienceConfig;
import com.cydato.agent.state.AgentStateReplicationConfig;
import com.cydato.agent.state.DistributedAgentStateStore;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TriggerManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static com.cydato.agent.health.AgentRuntimeHealthCheck.Status.*;
import static com.cydato.agent.trigger.TestAgents.*;
import static org.junit.jupiter.api.Assertions.*;

class AgentRuntimeHealthCheckTest {

    @Test
    void job11ReportsTheWorstOfTriggerManagerLlmEngineStateStoreAndAgents(@TempDir Path dir) throws Exception {
        // The LLM client always throws an LlmException carrying status 400, so any reason call
        // fails.
        var llm = new LlmReasoningEngine(request -> {
            throw new LlmClient.LlmException("rejected " + request.messages().size() + " messages", 400);
        }, "m1", 0.0, 64);
        // With this resilience config, a single failed reason call leaves the circuit breaker
        // open, which the DOWN check below relies on.
        llm.setResilienceConfig(new LlmResilienceConfig(0, 10, 1, 60_000, Set.of()));
        try (var store = new DistributedAgentStateStore(dir, AgentStateReplicationConfig.none())) {
            var tm = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, null);
            tm.registerAgent(agent("orders", store, ctx -> true));
            tm.registerAgent(agent("bad", store, ctx -> { throw new IllegalStateException("bad order"); }));
            tm.submit("orders", event(1));
            // Waiting for the checkpoint ensures "orders" has processed its event before the
            // check, so totalProcessed reads 1.
            await(() -> store.getCheckpointedAgents().contains("orders"));

            var check = new AgentRuntimeHealthCheck(tm, store, llm, List.of("orders", "bad"));
            var report = check.check();
            // "bad" has not yet received an event, so nothing has failed and the status is UP.
            assertEquals(UP, report.status());
            // Components come in a fixed order: the three shared parts, then one "agent:" entry
            // per name, in list order.
            assertEquals(List.of("trigger_manager", "llm_engine", "state_store", "agent:orders", "agent:bad"),
                    List.copyOf(report.components().keySet()));
            assertEquals(1L, report.components().get("agent:orders").details().get("totalProcessed"));

            tm.submit("bad", event(2));
            await(() -> tm.getDeadLetterQueueSize() == 1);
            // With one event now in the dead letter queue, these thresholds make the report
            // DEGRADED rather than UP.
            var strict = new AgentRuntimeHealthCheck(tm, store, llm, List.of(), new HealthThresholds(0, 10, 10, 10));
            assertEquals(DEGRADED, strict.check().status());

            assertThrows(RuntimeException.class, () -> llm.reason(def("orders"), Map.of("x", 1)));
            report = check.check();
            assertEquals(DOWN, report.status());
            assertEquals(DOWN, report.components().get("llm_engine").status());
            assertEquals(true, report.components().get("llm_engine").details().get("circuitBreakerOpen"));
        }
        // Missing parts (null) are reported DOWN rather than throwing.
        var orphan = new AgentRuntimeHealthCheck(null, null, null, List.of("orders")).check();
        assertEquals(DOWN, orphan.components().get("trigger_manager").status());
        assertEquals(DOWN, orphan.components().get("agent:orders").status());
    }

    @Test
    void queueAndDropThresholdsAreStrict() throws Exception {
        // Queue capacity 3 lets the overflow below produce a known drop count.
        var tm = new TriggerManager(3, EventActionExecutor.NOOP);
        CountDownLatch gate = new CountDownLatch(1);
        tm.registerAgent(agent("slow", new InMemoryStateStore(), blockedOn(gate)));
        try {
            tm.submit("slow", event(0));
            // The first event is taken by the worker, which then blocks on the gate. That empties
            // the queue before the burst.
            await(() -> tm.getQueueSize("slow") == 0);
            for (int i = 1; i <= 5; i++) tm.submit("slow", event(i));   // 3 queued, 2 dropped

            // Each later row lowers one threshold by one below the observed value. Only that row
            // turns the matching component DEGRADED, so an equal value counts as healthy.
            assertStatuses(tm, new HealthThresholds(0, 2, 3, 2), UP, UP);
            assertStatuses(tm, new HealthThresholds(0, 1, 3, 2), DEGRADED, UP);
            assertStatuses(tm, new HealthThresholds(0, 2, 2, 2), UP, DEGRADED);
            assertStatuses(tm, new HealthThresholds(0, 2, 3, 1), UP, DEGRADED);
        } finally {
            // Opening the gate frees the blocked worker even when an assertion fails.
            gate.countDown();
        }
    }

    private static void assertStatuses(TriggerManager tm, HealthThresholds thresholds,
                                       AgentRuntimeHealthCheck.Status trigger, AgentRuntimeHealthCheck.Status agent) {
        var report = new AgentRuntimeHealthCheck(tm, null, null, List.of("slow"), thresholds).check();
        assertEquals(trigger, report.components().get("trigger_manager").status(), "trigger manager " + thresholds);
        assertEquals(agent, report.components().get("agent:slow").status(), "agent " + thresholds);
    }
}
