/*
 * Builds LLM engines through ReasoningEngineFactory in three ways: from StreamFlowConfig keys,
 * from plain strings, and around an existing HttpLlmClient. All three are pointed at a local
 * LlmServerStandIn, and each engine must map the event to a "page" action aimed at the event
 * topic. The fallback provider named in the configuration must be registered with
 * LlmProviderRegistry before create reads that key. Without an engine setting, or with "mcp"
 * passed as a string, the factory returns a RuleBasedReasoningEngine. Upper-case "MCP" in the
 * configuration throws IllegalStateException.
 */
package com.cydato.agent.reasoning;

import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmProviderRegistry;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.reasoning.llm.provider.AnthropicProvider;
import com.cydato.common.config.StreamFlowConfig;
import com.cydato.common.model.AgentDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import com.cydato.stubs.llm.LlmServerStandIn;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class ReasoningEngineFactoryTest {

    /**
     * The agent permits only the "page" action. EVENT offers the same action and uses the topic
     * "infra", which the test expects as the action target.
     */
    static final AgentDefinition AGENT = new AgentDefinition("ops", null, List.of(), List.of("page"), null);
    static final Map<String, Object> EVENT = Map.of("event_type", "disk_full", "event_topic", "infra",
            "payload", "page the on-call", "available_actions", List.of("page"));

    @Test
    void buildsLlmEnginesFromConfigurationStringsAndAClient() throws Exception {
        try (LlmServerStandIn server = LlmServerStandIn.start(0)) {
            // Fallback providers get no base URL from the configuration; this one is registered at runtime.
            LlmProviderRegistry.register("standin-backup",
                    (key, url) -> new AnthropicProvider(key, server.url() + "/v1/messages"));
            ReasoningEngine fromConfig = ReasoningEngineFactory.create(new StreamFlowConfig(Map.of(
                    "agent.reasoning.engine", "llm",
                    "langgraph.default.llm.provider", "openai",
                    "langgraph.default.llm.model", "gpt-test",
                    "langgraph.default.llm.base.url", server.url() + "/v1/chat/completions",
                    "agent.reasoning.llm.fallback_providers", "standin-backup")));
            ReasoningEngine fromStrings = ReasoningEngineFactory.create("llm", "ollama", "llama-test", null,
                    server.url(), 0.2, 0);
            ReasoningEngine withClient = ReasoningEngineFactory.createLlm(
                    new HttpLlmClient("vllm", null, server.url() + "/v1/chat/completions", null), "qwen-test", 0, 64);

            // Only the next request fails. The loop runs fromConfig first, so its OpenAI primary
            // takes the 503, and that engine is the one with a fallback.
            server.failNext(503, 1);
            for (ReasoningEngine engine : List.of(fromConfig, fromStrings, withClient)) {
                ReasoningResult r = engine.reason(AGENT, EVENT);
                assertEquals("page", r.getActions().getFirst().type());
                assertEquals("infra", r.getActions().getFirst().target());
            }
            // The model comes from the langgraph.default.llm.model key.
            assertEquals("gpt-test", ((LlmReasoningEngine) fromConfig).getModel());
            // The primary's 503 went to the fallback: one more request than engines.
            assertEquals(4, server.chatRequests());
        }
        assertInstanceOf(RuleBasedReasoningEngine.class, ReasoningEngineFactory.create(new StreamFlowConfig(Map.of())));
        // Through the string overload, "mcp" yields the rule-based engine. Through the
        // configuration below, "MCP" is rejected instead.
        assertInstanceOf(RuleBasedReasoningEngine.class, ReasoningEngineFactory.create("mcp", null, null, null, null, 0, 0));
        assertThrows(IllegalStateException.class, () -> ReasoningEngineFactory.create(
                new StreamFlowConfig(Map.of("agent.reasoning.engine", "MCP"))));
    }
}
