/*
 * Checks that AgentRuntimeMetrics exports counters and gauges through a global OpenTelemetry SDK
 * read in memory. It registers a real LLM engine, trigger manager and Raft-backed state store,
 * then drives each into a known state. It records one success and one failure, syncs the LLM
 * counters, and compares each metric's summed long points to the expected value.
 */
package com.cydato.agent.metrics;

import com.cydato.agent.lifecycle.EventActionExecutor;
import com.cydato.agent.reasoning.llm.LlmClient.LlmResponse;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.state.AgentStateReplicationConfig;
import com.cydato.agent.state.DistributedAgentStateStore;
import com.cydato.agent.trigger.TriggerManager;
import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.LongPointData;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.cydato.agent.trigger.TestAgents.*;
import static org.junit.jupiter.api.Assertions.*;

class AgentRuntimeMetricsTest {

    @Test
    void job12ExportsCountersAndGaugesThroughOpenTelemetry(@TempDir Path dir) throws Exception {
        var reader = InMemoryMetricReader.create();
        var sdk = OpenTelemetrySdk.builder()
                .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(reader).build()).build();
        // The global instance is reset before being set, since set fails if one is already
        // registered.
        GlobalOpenTelemetry.resetForTest();
        GlobalOpenTelemetry.set(sdk);
        CountDownLatch gate = new CountDownLatch(1);
        try (var store = new DistributedAgentStateStore(dir, AgentStateReplicationConfig.none());
             var metrics = new AgentRuntimeMetrics()) {
            // The stub reports input tokens equal to the request's message count (2, asserted
            // below) and output tokens equal to maxTokens, 64.
            var llm = new LlmReasoningEngine(request -> new LlmResponse("", List.of(), "stop",
                    new LlmResponse.Usage(request.messages().size(), request.maxTokens())), "m1", 0.0, 64);
            llm.reason(def("orders"), Map.of("amount", 5));

            // A capacity of 1 makes the third event overflow.
            var tm = new TriggerManager(1, EventActionExecutor.NOOP);
            tm.registerAgent(agent("orders", store, blockedOn(gate)));
            tm.submit("orders", event(0));
            // Event 0 is taken by the blocked worker. Event 1 then fills the queue and event 2 is
            // dropped, giving queue size 1 and dropped 1.
            await(() -> tm.getQueueSize("orders") == 0);
            tm.submit("orders", event(1));
            tm.submit("orders", event(2));   // dropped

            metrics.registerLlmEngine(llm);
            metrics.registerTriggerManager(tm);
            metrics.registerStateStore(store);
            metrics.recordAgentProcessing("orders", true);
            metrics.recordAgentProcessing("orders", false);
            // One memory write proposes and commits a single Raft command.
            store.putMemory("orders", "seen", 1);
            metrics.syncLlmCounters();

            Map<String, Long> v = new HashMap<>();
            for (MetricData m : reader.collectAllMetrics()) {
                // Points are summed per metric name, so attributes such as agent name collapse
                // into one total.
                v.put(m.getName(), m.getData().getPoints().stream().mapToLong(p -> ((LongPointData) p).getValue()).sum());
            }
            assertEquals(1L, v.get("agent.llm.requests"));
            assertEquals(2L, v.get("agent.llm.tokens.input"));
            assertEquals(64L, v.get("agent.llm.tokens.output"));
            assertEquals(0L, v.get("agent.llm.circuit_breaker.open"));
            assertEquals(0L, v.get("agent.llm.consecutive_failures"));
            assertTrue(v.containsKey("agent.llm.latency.p99"));
            assertEquals(1L, v.get("agent.events.processed"));
            assertEquals(1L, v.get("agent.events.errors"));
            assertEquals(1L, v.get("agent.queue.size"));
            assertEquals(0L, v.get("agent.trigger.dlq.size"));
            assertEquals(1L, v.get("agent.trigger.dropped"));
            // The single-node store elects itself, so the leader gauge reads 1.
            assertEquals(1L, v.get("agent.raft.leader"));
            assertEquals(store.getCurrentTerm(), v.get("agent.raft.term"));
            assertEquals(1L, v.get("agent.raft.commands.proposed"));
            assertEquals(1L, v.get("agent.raft.commands.committed"));
        } finally {
            // The gate is released, the global instance reset and the SDK closed even if an
            // assertion fails, so other tests start clean.
            gate.countDown();
            GlobalOpenTelemetry.resetForTest();
            sdk.close();
        }
    }
}
