package com.cydato.agent.trigger;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.state.AgentStateStore;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.fail;

/** Real agents for the trigger manager's readers: a rule-based engine and a tool gateway with no servers. */
public final class TestAgents {
    private TestAgents() {}

    private static final ToolGateway NO_TOOLS = new ToolGateway(Map.of(), Map.of());

    public static AgentDefinition def(String name) {
        return new AgentDefinition(name, "test agent", List.of(), List.of("emit_event"), null);
    }

    /** An agent with one rule: when {@code condition} holds, emit an alert naming the agent. */
    public static AgentInstance agent(String name, AgentStateStore store, Function<Map<String, Object>, Boolean> condition) {
        var engine = new RuleBasedReasoningEngine();
        engine.addRule(name, new RuleBasedReasoningEngine.Rule("r", condition, List.of(),
                List.of(AgentAction.emitEvent("alerts", "alert", Map.of("agent", name), "matched"))));
        return new AgentInstance(def(name), engine, NO_TOOLS, store);
    }

    /** A rule condition that holds until {@code gate} opens, so its agent stays busy. */
    public static Function<Map<String, Object>, Boolean> blockedOn(CountDownLatch gate) {
        return ctx -> {
            try {
                return gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    public static StreamEvent event(long offset) {
        return StreamEvent.builder().id("e" + offset).type("order").topic("orders").offset(offset).build();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("condition not reached in time");
            Thread.sleep(10);
        }
    }
}
