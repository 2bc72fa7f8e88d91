package com.cydato.agent.reasoning;

import com.cydato.agent.reasoning.llm.FallbackLlmClient;
import com.cydato.agent.reasoning.llm.HttpLlmClient;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmReasoningEngine;
import com.cydato.agent.reasoning.mcp.McpReasoningEngine;
import com.cydato.common.config.StreamFlowConfig;
import com.cydato.mcp.gateway.ToolGateway;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating reasoning engines based on configuration.
 *
 * <p>Centralizes reasoning engine construction so that the
 * configuration-to-engine mapping lives in one place.
 *
 * <p>Supported engines:
 * <ul>
 *   <li>{@code "llm"} — Direct LLM engine via {@link HttpLlmClient} (provider-specific)</li>
 *   <li>{@code "mcp"} — MCP tool-based reasoning via external agent</li>
 *   <li>{@code "rule-based"} — Built-in rule-based engine (default)</li>
 * </ul>
 */
public final class ReasoningEngineFactory {

    private static final Logger log = LoggerFactory.getLogger(ReasoningEngineFactory.class);

    private ReasoningEngineFactory() { /* utility class */ }

    /**
     * Create a reasoning engine from the given configuration.
     *
     * <p>Configuration keys read:
     * <ul>
     *   <li>{@code agent.reasoning.engine} — engine type (llm, mcp, rule-based)</li>
     *   <li>{@code langgraph.default.llm.provider} — LLM provider (default: anthropic)</li>
     *   <li>{@code langgraph.default.llm.model} — LLM model</li>
     *   <li>{@code langgraph.default.llm.api.key.env} — env var name for API key</li>
     *   <li>{@code langgraph.default.llm.base.url} — optional base URL override</li>
     *   <li>{@code langgraph.default.llm.temperature} — LLM temperature (default: 0.0)</li>
     *   <li>{@code agent.llm.max.tokens} — max tokens for LLM responses (default: 4096)</li>
     *   <li>{@code agent.reasoning.mcp.tool} — MCP tool name for reasoning</li>
     *   <li>{@code agent.reasoning.mcp.agent} — MCP agent name</li>
     *   <li>{@code agent.reasoning.llm.fallback_providers} — comma-separated
     *       fallback providers (e.g., "openai,anthropic"). Each is tried in order
     *       if the primary provider fails. Requires additional API keys via
     *       {provider}_API_KEY environment variables (e.g., OPENAI_API_KEY).</li>
     * </ul>
     *
     * @param config StreamFlow configuration
     * @return configured reasoning engine
     */
    public static ReasoningEngine create(StreamFlowConfig config) {
        return create(config, null);
    }

    /**
     * Create a reasoning engine from the given configuration and tool gateway.
     *
     * <p>Unknown engine types fall back to a {@link RuleBasedReasoningEngine}.
     * An MCP engine without a gateway or tool name throws
     * {@link IllegalStateException}.
     *
     * @param config      StreamFlow configuration
     * @param toolGateway Tool gateway for MCP engine (may be null for non-MCP engines)
     * @return configured reasoning engine (never null)
     */
    public static ReasoningEngine create(StreamFlowConfig config, ToolGateway toolGateway) {
        // An unset key gives "rule-based". An unrecognised value also falls through to rule-based,
        // without the warning the explicit-parameter overload logs.
        String engineType = config.get("agent.reasoning.engine", "rule-based");

        if ("llm".equalsIgnoreCase(engineType)) {
            String provider = config.get("langgraph.default.llm.provider", "anthropic");
            String model = config.get("langgraph.default.llm.model",
                    "claude-sonnet-4-20250514");
            // No default here. A null env var name is passed unchanged to HttpLlmClient.fromEnv.
            String apiKeyEnv = config.get("langgraph.default.llm.api.key.env");
            String baseUrl = config.get("langgraph.default.llm.base.url");
            double temperature = config.getDouble("langgraph.default.llm.temperature", 0.0);
            // A value of 0 or below is later replaced by 4096.
            int maxTokens = config.getInt("agent.llm.max.tokens", 4096);
            String fallbackProviders = config.get("agent.reasoning.llm.fallback_providers");
            // A blank fallback list is treated as absent and gives a single-provider engine.
            if (fallbackProviders != null && !fallbackProviders.isBlank()) {
                return createLlmEngineWithFallback(provider, model, apiKeyEnv, baseUrl,
                        temperature, maxTokens, fallbackProviders);
            }
            return createLlmEngine(provider, model, apiKeyEnv, baseUrl, temperature, maxTokens);

        } else if ("mcp".equalsIgnoreCase(engineType)) {
            String mcpTool = config.get("agent.reasoning.mcp.tool");
            // The agent defaults to "_system", but the tool has no default. A missing tool key
            // reaches createMcpEngine and throws there.
            String mcpAgent = config.get("agent.reasoning.mcp.agent", McpReasoningEngine.DEFAULT_MCP_AGENT);
            return createMcpEngine(toolGateway, mcpTool, mcpAgent);
        }

        log.info("Creating rule-based reasoning engine");
        return new RuleBasedReasoningEngine();
    }

    /**
     * Create a reasoning engine directly from explicit parameters.
     *
     * <p>Use this when the LLM configuration is already resolved
     * rather than read directly from {@link StreamFlowConfig}.
     *
     * @param engineType  "llm", "rule-based", "mcp", etc.
     * @param provider    LLM provider — null for rule-based
     * @param model       LLM model name — null for rule-based
     * @param apiKeyEnv   env var name for API key — null if using default
     * @param baseUrl     base URL override — null for default
     * @param temperature LLM temperature
     * @param maxTokens   max tokens for LLM responses (default 4096)
     * @return configured reasoning engine
     */
    public static ReasoningEngine create(String engineType, String provider,
                                         String model, String apiKeyEnv,
                                         String baseUrl, double temperature,
                                         int maxTokens) {
        if ("llm".equalsIgnoreCase(engineType)) {
            return createLlmEngine(provider, model, apiKeyEnv, baseUrl, temperature, maxTokens);
        }
        // For mcp and rule-based without gateway context, fall back to rule-based
        if (!"rule-based".equalsIgnoreCase(engineType)) {
            log.warn("Unknown reasoning engine type '{}', falling back to rule-based", engineType);
        }
        return new RuleBasedReasoningEngine();
    }

    /**
     * Create a reasoning engine from just an engine type string.
     *
     * <p>Use this when only the engine type is known and defaults should
     * be used for LLM settings.
     *
     * @param engineType "rule-based", "llm", etc.
     * @return configured reasoning engine
     */
    public static ReasoningEngine create(String engineType) {
        // These hard-coded values match the config defaults of create(StreamFlowConfig), except
        // that the key env var is fixed.
        if ("llm".equalsIgnoreCase(engineType)) {
            return createLlmEngine("anthropic", "claude-sonnet-4-20250514",
                    "ANTHROPIC_API_KEY", null, 0.0, 4096);
        }
        if ("mcp".equalsIgnoreCase(engineType)) {
            throw new IllegalArgumentException(
                    "MCP reasoning engine requires a ToolGateway. "
                        + "Use ReasoningEngineFactory.createMcp(toolGateway, toolName, agent) instead.");
        }
        // Any other value, including null, gives a rule-based engine silently.
        return new RuleBasedReasoningEngine();
    }

    /**
     * Create an LLM reasoning engine with a custom client.
     *
     * <p>Use this for testing with custom LLM clients or when the
     * API key and model are already resolved.
     *
     * @param client Pre-configured LLM client
     * @param model LLM model name
     * @param temperature LLM temperature
     * @param maxTokens max tokens for LLM responses
     * @return configured LLM reasoning engine
     */
    public static ReasoningEngine createLlm(LlmClient client, String model,
                                            double temperature, int maxTokens) {
        log.info("Creating LLM reasoning engine (model: {}, temp: {})",
                model, temperature);
        // maxTokens is passed unchanged here, with no 4096 substitution for values of 0 or below.
        return new LlmReasoningEngine(client, model, temperature, maxTokens);
    }

    /**
     * Create an MCP reasoning engine with an explicit tool gateway.
     *
     * @param toolGateway the tool gateway for routing MCP tool calls
     * @param mcpToolName the MCP tool name for reasoning
     * @param mcpAgent the MCP agent name
     * @return configured MCP reasoning engine
     */
    public static ReasoningEngine createMcp(ToolGateway toolGateway, String mcpToolName,
                                             String mcpAgent) {
        return createMcpEngine(toolGateway, mcpToolName, mcpAgent);
    }

    /**
     * Create an LLM reasoning engine with fallback providers for redundancy.
     *
     * <p>The primary provider is tried first; if it fails, each fallback
     * provider is tried in order. Fallback API keys are read from environment
     * variables following the convention {@code {PROVIDER}_API_KEY}.
     */
    private static ReasoningEngine createLlmEngineWithFallback(
            String primaryProvider, String model, String apiKeyEnv,
            String baseUrl, double temperature, int maxTokens,
            String fallbackProviders) {
        log.info("Creating LLM reasoning engine with fallback providers: {}",
                fallbackProviders);

        // List order is the order in which FallbackLlmClient receives the clients: the primary
        // first, then the fallbacks as listed.
        List<LlmClient> clients = new ArrayList<>();

        // Primary client
        clients.add(HttpLlmClient.fromEnv(primaryProvider, apiKeyEnv, baseUrl));

        // Fallback clients
        for (String fallback : fallbackProviders.split(",")) {
            fallback = fallback.strip();
            // Skips empty pieces from inputs like "openai,,anthropic" or a trailing comma.
            if (!fallback.isEmpty()) {
                // "openai" becomes OPENAI_API_KEY. Fallbacks never get a base URL override, and
                // entries are not deduplicated.
                String envVar = fallback.toUpperCase() + "_API_KEY";
                clients.add(HttpLlmClient.fromEnv(fallback, envVar, null));
                log.info("Added fallback LLM provider: {} (key env: {})",
                        fallback, envVar);
            }
        }

        // If every fallback entry was blank, the primary client is used directly without the
        // fallback wrapper.
        LlmClient client = clients.size() > 1
                ? new FallbackLlmClient(clients)
                : clients.getFirst();

        return new LlmReasoningEngine(client, model, temperature,
                maxTokens > 0 ? maxTokens : 4096);
    }

    private static ReasoningEngine createLlmEngine(String provider, String model,
                                                    String apiKeyEnv, String baseUrl,
                                                    double temperature, int maxTokens) {
        log.info("Creating LLM reasoning engine (provider: {}, model: {}, temp: {})",
                provider, model, temperature);
        LlmClient client = HttpLlmClient.fromEnv(provider, apiKeyEnv, baseUrl);
        return new LlmReasoningEngine(client, model, temperature,
                maxTokens > 0 ? maxTokens : 4096);
    }

    private static ReasoningEngine createMcpEngine(ToolGateway toolGateway, String mcpToolName,
                                                    String mcpAgent) {
        // Fails at construction, so a misconfigured MCP engine never reaches a reasoning call.
        if (toolGateway == null) {
            throw new IllegalStateException(
                    "MCP reasoning engine requires a ToolGateway, but none was provided. "
                        + "Ensure ToolGateway is initialized before creating the reasoning engine.");
        }
        if (mcpToolName == null || mcpToolName.isBlank()) {
            throw new IllegalStateException(
                    "MCP reasoning engine requires 'agent.reasoning.mcp.tool' to be configured. "
                        + "Set it to the name of the MCP tool that implements reasoning logic.");
        }
        log.info("Creating MCP reasoning engine (tool: {}, agent: {})", mcpToolName, mcpAgent);
        return new McpReasoningEngine(toolGateway, mcpToolName, mcpAgent);
    }
}
