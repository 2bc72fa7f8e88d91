/*
 * Runs one agent the way a library user would. It loads a properties file (the first argument, or
 * example/agent.properties) and builds the tool gateway and reasoning engine from it. It adds
 * rules when the engine is rule based, then registers an AgentInstance in a TriggerManager. Three
 * payment events are submitted, and the main thread polls until each one is dispatched or
 * dead-lettered, or 60 seconds pass. It then prints the dead letter queue and a health report,
 * unregisters the agent and closes the gateway.
 */
package com.cydato.agent.example;

import com.cydato.agent.health.AgentRuntimeHealthCheck;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.lifecycle.AgentInstance;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningEngineFactory;
import com.cydato.agent.reasoning.RuleBasedReasoningEngine;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.state.InMemoryStateStore;
import com.cydato.agent.trigger.TriggerManager;
import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;
import com.cydato.mcp.gateway.ToolGateway;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.json.McpJsonDefaults;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Example: one agent run the way a user of the library runs it. The reasoning engine comes from
 * a properties file through {@link ReasoningEngineFactory}; the agent is registered in a
 * {@link TriggerManager}, fed a few events, and the actions of each event and the health report
 * are printed.
 *
 * <p>Run: {@code mvn -B -q test-compile exec:exec@example [-Dexample.config=FILE]}.
 */
public final class AgentExample {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private AgentExample() {}

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        // The reader is closed once the properties are loaded; a missing file ends main with an
        // IOException.
        try (Reader in = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "example/agent.properties"))) {
            props.load(in);
        }
        StreamFlowConfig config = new StreamFlowConfig(props);
        String agentName = config.get("example.agent.name", "payments-watch");
        // The split regex also removes spaces around commas, so "a , b" gives a and b; an empty
        // setting splits into one empty string, which the blank filter drops, leaving no tools.
        List<String> tools = List.of(config.get("example.agent.tools", "").split("\\s*,\\s*")).stream()
                .filter(t -> !t.isBlank()).toList();

        // The gateway is closed when this block ends, after the agent has been unregistered.
        try (ToolGateway gateway = gateway(config, agentName, tools)) {
            ReasoningEngine engine = ReasoningEngineFactory.create(config, gateway);
            // Rules are added only when the factory chose the rule-based engine; other engines get
            // the events without them.
            if (engine instanceof RuleBasedReasoningEngine rules) {
                // example.rules holds a JSON array of objects with condition, action and target
                // strings; an absent key is passed on as null.
                List<Map<String, String>> jsonRules = MAPPER.readValue(config.get("example.rules", "[]"),
                        new TypeReference<>() {});
                for (Map<String, String> r : jsonRules) {
                    rules.addJsonRule(agentName, r.get("condition"), r.get("action"), r.get("target"));
                }
                // A rule written in Java reads the payload's amount; a payload that is not JSON makes
                // it throw, and that event goes to the agent's dead letter queue.
                rules.addRule(agentName, new RuleBasedReasoningEngine.Rule("large amount", ctx -> {
                    try {
                        return MAPPER.readTree((String) ctx.get("payload")).path("amount").asDouble() > 1000;
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }, List.of(), List.of(AgentAction.emitEvent("alerts", "large_payment", Map.of("limit", 1000),
                        "amount over limit"))));
            }

            AgentDefinition definition = new AgentDefinition(agentName, config.get("example.agent.description"),
                    tools, List.of("alert"), null);
            AgentInstance agent = new AgentInstance(definition, engine, gateway, new InMemoryStateStore(),
                    config.getInt("example.processing.timeout.ms", 30_000));
            // Atomic because the wait loop below reads it while the dispatch callback increments
            // it.
            AtomicInteger dispatched = new AtomicInteger();
            // The callback receives the agent name and one event's actions; it prints each action
            // and counts the event once, however many actions there are.
            TriggerManager triggers = new TriggerManager(TriggerManager.DEFAULT_QUEUE_CAPACITY, (name, actions) -> {
                actions.forEach(a -> System.out.println(name + " -> " + a));
                dispatched.incrementAndGet();
            });
            triggers.registerAgent(agent);

            List<String> payloads = List.of(
                    "{\"amount\": 250, \"currency\": \"EUR\"}",
                    "{\"amount\": 4200, \"currency\": \"USD\", \"note\": \"alert: over limit\"}",
                    "amount=lots");
            long offset = 0;
            for (String payload : payloads) {
                // The key is built before offset++ runs, so the events carry key account-0 with
                // offset 0, account-1 with 1 and account-2 with 2.
                triggers.submit(agentName, StreamEvent.builder().topic("payments").type("payment")
                        .key("account-" + offset).header("region", "eu").offset(offset++)
                        .payload(payload.getBytes(StandardCharsets.UTF_8)).build());
            }
            // If the events have not all settled within 60 seconds, the loop gives up and the
            // report is printed anyway.
            long deadline = System.currentTimeMillis() + 60_000;
            // Each event is either dispatched (its actions printed) or in the dead letter queue.
            while (dispatched.get() + agent.getDeadLetterQueueSize() < payloads.size()
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }

            agent.getDeadLetterQueue().forEach(f -> System.out.println("DLQ: " + f));
            // The engine is passed to the health check only when it is an LlmReasoningEngine;
            // otherwise that argument is null.
            AgentRuntimeHealthCheck.HealthReport report = new AgentRuntimeHealthCheck(triggers, null,
                    engine instanceof LlmReasoningEngine llm ? llm : null, List.of(agentName)).check();
            System.out.println("Health: " + report.status());
            report.components().forEach((name, health) -> System.out.println("  " + name + ": " + health));
            triggers.unregisterAgent(agentName);
        }
    }

    /**
     * A gateway to the MCP server that {@code example.mcp.command} starts ({java} and {classpath}
     * stand for this JVM's), or to none.
     */
    private static ToolGateway gateway(StreamFlowConfig config, String agentName, List<String> tools) {
        String command = config.get("example.mcp.command");
        // A missing or blank command gives a gateway with no servers and no tool permissions.
        if (command == null || command.isBlank()) {
            return new ToolGateway(Map.of(), Map.of());
        }
        // {java} becomes the java binary under java.home and {classpath} this JVM's class path;
        // the result is split on whitespace, so "{java} -cp {classpath} Main" yields the java
        // path, -cp, the class path and Main.
        String[] words = command.trim()
                .replace("{java}", Path.of(System.getProperty("java.home"), "bin", "java").toString())
                .replace("{classpath}", System.getProperty("java.class.path"))
                .split("\\s+");
        // The first word is the program to start; the remaining words are its arguments.
        ServerParameters server = ServerParameters.builder(words[0])
                .args(Arrays.copyOfRange(words, 1, words.length)).build();
        // The server name defaults to stub. The agent may use its configured tools, and the
        // reasoning agent (default _system) may use only the one configured reasoning tool; Map.of
        // throws IllegalArgumentException if the two agent names are equal.
        return new ToolGateway(Map.of(config.get("example.mcp.server", "stub"),
                new StdioClientTransport(server, McpJsonDefaults.getMapper())),
                Map.of(agentName, Set.copyOf(tools),
                        config.get("agent.reasoning.mcp.agent", "_system"),
                        Set.of(config.get("agent.reasoning.mcp.tool", ""))));
    }
}
