package com.cydato.agent.reasoning.llm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.LlmCallResilience;
import com.cydato.agent.reasoning.ReasoningAuthorizer;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.model.AgentDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoning engine that asks an LLM through an {@link LlmClient}.
 *
 * <p>The agent's description, tools and actions go into a system message, the event context as
 * JSON into the user message, and the tool schemas as tool specifications. Native tool calls of
 * the reply become {@link ReasoningResult.ToolCall}s; reasoning, further tool calls, actions and
 * confidence are read from the reply text, a JSON object in the same shape as the MCP contract:
 *
 * <pre>{@code
 * {"reasoning": "...", "tool_calls": [{"tool": "name", "input": {}}],
 *  "actions": [{"type": "emit_event", "target": "topic", "parameters": {}, "reason": "..."}],
 *  "confidence": 0.9}
 * }</pre>
 *
 * <p>A reply that is not such an object gives a zero-confidence result with the text as its
 * reasoning and no actions.
 *
 * <p>Each call runs through an {@link LlmCallResilience} of this engine, configured from an
 * {@link LlmResilienceConfig} ({@code DEFAULT} unless set): statuses in its retryable set are
 * retried with backoff, and consecutive failures open the circuit breaker. When the calls are
 * exhausted or the circuit is open the engine throws an {@link LlmCallResilience.LlmCallException},
 * whose message marks it non-transient, so an outer resilience wrapper does not retry again.
 * Before a call, the {@link ReasoningAuthorizer} is asked with engine type "llm" and the
 * optional {@link AgentRateLimiter} takes a token; every call is reported to the
 * {@link LlmCallObserver}.
 */
public class LlmReasoningEngine implements ReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(LlmReasoningEngine.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    /** Confidence of an answer that gives none, as in the MCP contract. */
    private static final double DEFAULT_CONFIDENCE = 0.8;

    /** Number of recent call latencies kept for the percentiles. */
    private static final int LATENCY_BUFFER_SIZE = 1024;

    private static final String ANSWER_FORMAT = """
            Answer with one JSON object and nothing else:
            {"reasoning": "<why>", "tool_calls": [{"tool": "<tool name>", "input": {}}],
             "actions": [{"type": "<action>", "target": "<topic or endpoint>", "parameters": {}, "reason": "<why>"}],
             "confidence": <number from 0 to 1>}""";

    private final LlmClient client;
    private final String model;
    private final double temperature;
    private final int maxTokens;

    private volatile LlmResilienceConfig resilienceConfig = LlmResilienceConfig.DEFAULT;
    private volatile LlmCallResilience resilience = resilienceFor(LlmResilienceConfig.DEFAULT);
    private volatile ReasoningAuthorizer authorizer = ReasoningAuthorizer.PERMIT_ALL;
    private volatile LlmCallObserver callObserver = LlmCallObserver.NOOP;
    /** Null means no rate limit. */
    private volatile AgentRateLimiter rateLimiter;

    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong totalErrors = new AtomicLong();
    private final AtomicLong totalInputTokens = new AtomicLong();
    private final AtomicLong totalOutputTokens = new AtomicLong();
    private final long[] latencyBuffer = new long[LATENCY_BUFFER_SIZE];
    private final AtomicLong latencyIndex = new AtomicLong();

    /**
     * @param client      the LLM client (one provider, or a fallback chain)
     * @param model       the model identifier sent with each request
     * @param temperature sampling temperature
     * @param maxTokens   maximum output tokens
     */
    public LlmReasoningEngine(LlmClient client, String model, double temperature, int maxTokens) {
        this.client = Objects.requireNonNull(client, "client");
        this.model = Objects.requireNonNull(model, "model");
        this.temperature = temperature;
        this.maxTokens = maxTokens;
    }

    public void setAuthorizer(ReasoningAuthorizer authorizer) {
        this.authorizer = authorizer != null ? authorizer : ReasoningAuthorizer.PERMIT_ALL;
    }

    public void setCallObserver(LlmCallObserver callObserver) {
        this.callObserver = callObserver != null ? callObserver : LlmCallObserver.NOOP;
    }

    /** A null limiter removes the limit. */
    public void setRateLimiter(AgentRateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }

    /** Replaces the retry and circuit-breaker settings; the breaker starts closed. */
    public void setResilienceConfig(LlmResilienceConfig config) {
        LlmResilienceConfig c = config != null ? config : LlmResilienceConfig.DEFAULT;
        this.resilienceConfig = c;
        this.resilience = resilienceFor(c);
    }

    private static LlmCallResilience resilienceFor(LlmResilienceConfig c) {
        return new LlmCallResilience(c.maxRetries(), c.initialBackoffMs(),
                c.circuitBreakerThreshold(), c.circuitBreakerResetMs());
    }

    @Override
    public ReasoningResult reason(AgentDefinition definition, Map<String, Object> context) {
        String agentName = definition.getName();
        // Outside any handling, so a refusal reaches the caller unchanged.
        authorizer.authorize(agentName, "llm");
        AgentRateLimiter limiter = rateLimiter;
        if (limiter != null && !limiter.tryAcquire(agentName)) {
            throw new LlmClient.LlmException("Agent '" + agentName + "' hit its LLM rate limit", 429);
        }

        LlmClient.LlmRequest request = buildRequest(definition, context);
        LlmClient.LlmResponse response = resilience.execute("llm[" + agentName + "]",
                () -> call(agentName, request));
        return toResult(response);
    }

    // ---- request ----

    LlmClient.LlmRequest buildRequest(AgentDefinition definition, Map<String, Object> context) {
        StringBuilder system = new StringBuilder("You are the agent '").append(definition.getName()).append("'.");
        if (definition.getDescription() != null) system.append(' ').append(definition.getDescription());
        system.append("\nAvailable tools: ").append(definition.getTools())
                .append("\nAvailable actions: ").append(definition.getActions())
                .append('\n').append(ANSWER_FORMAT);

        List<LlmClient.LlmRequest.ToolSpec> tools = new ArrayList<>();
        Map<String, Map<String, Object>> schemas = definition.getToolSchemas();
        for (String tool : definition.getTools()) {
            Map<String, Object> schema = schemas != null && schemas.get(tool) != null
                    ? schemas.get(tool) : Map.of("type", "object");
            Object description = schema.get("description");
            tools.add(new LlmClient.LlmRequest.ToolSpec(tool,
                    description instanceof String d ? d : tool, schema));
        }

        String user;
        try {
            user = MAPPER.writeValueAsString(context);
        } catch (Exception e) {
            throw new LlmClient.LlmException("Event context is not serializable: " + e.getMessage(), e);
        }
        return new LlmClient.LlmRequest(model,
                List.of(new LlmClient.LlmRequest.Message("system", system.toString()),
                        new LlmClient.LlmRequest.Message("user", user)),
                tools, temperature, maxTokens);
    }

    // ---- call ----

    private LlmClient.LlmResponse call(String agentName, LlmClient.LlmRequest request) {
        totalRequests.incrementAndGet();
        long start = System.nanoTime();
        try {
            LlmClient.LlmResponse response = client.chatCompletion(request);
            long latencyMs = recordLatency(start);
            int in = response.usage() != null ? response.usage().inputTokens() : 0;
            int out = response.usage() != null ? response.usage().outputTokens() : 0;
            totalInputTokens.addAndGet(in);
            totalOutputTokens.addAndGet(out);
            callObserver.onLlmCall(new LlmCallObserver.LlmCallRecord(
                    agentName, providerName(), model, latencyMs, in, out, true, null));
            return response;
        } catch (RuntimeException e) {
            totalErrors.incrementAndGet();
            callObserver.onLlmCall(new LlmCallObserver.LlmCallRecord(
                    agentName, providerName(), model, recordLatency(start), 0, 0, false, e.getMessage()));
            // LlmCallResilience judges by the message; a status of the retryable set is marked
            // temporary so that it is retried as well.
            if (e instanceof LlmClient.LlmException le
                    && resilienceConfig.retryableStatusCodes().contains(le.getStatusCode())) {
                throw new LlmClient.LlmException("temporary LLM failure: " + e.getMessage(), le.getStatusCode());
            }
            throw e;
        }
    }

    private String providerName() {
        return client instanceof HttpLlmClient http ? http.getProviderName() : client.getClass().getSimpleName();
    }

    private long recordLatency(long startNanos) {
        long ms = (System.nanoTime() - startNanos) / 1_000_000;
        latencyBuffer[(int) (latencyIndex.getAndIncrement() % LATENCY_BUFFER_SIZE)] = ms;
        return ms;
    }

    // ---- answer ----

    ReasoningResult toResult(LlmClient.LlmResponse response) {
        List<ReasoningResult.ToolCall> toolCalls = new ArrayList<>();
        for (LlmClient.LlmResponse.ToolCallResponse tc : response.toolCalls()) {
            toolCalls.add(new ReasoningResult.ToolCall(tc.name(), tc.arguments() != null ? tc.arguments() : Map.of()));
        }
        String content = response.content() != null ? response.content().strip() : "";
        if (content.isEmpty()) {
            return new ReasoningResult("", toolCalls, List.of(), DEFAULT_CONFIDENCE);
        }
        try {
            // The object may be wrapped in a code fence or a sentence.
            int from = content.indexOf('{'), to = content.lastIndexOf('}');
            if (from < 0 || to < from) throw new IllegalArgumentException("no JSON object in the answer");
            JsonNode root = MAPPER.readTree(content.substring(from, to + 1));
            for (JsonNode tc : root.path("tool_calls")) {
                String tool = tc.path("tool").asText("");
                if (tool.isBlank()) continue;
                toolCalls.add(new ReasoningResult.ToolCall(tool,
                        tc.path("input").isObject() ? MAPPER.convertValue(tc.get("input"), MAP_TYPE) : Map.of()));
            }
            List<AgentAction> actions = new ArrayList<>();
            for (JsonNode a : root.path("actions")) {
                actions.add(new AgentAction(a.path("type").asText("emit_event"), a.path("target").asText(""),
                        a.path("parameters").isObject() ? MAPPER.convertValue(a.get("parameters"), MAP_TYPE) : Map.of(),
                        a.path("reason").asText("LLM decision")));
            }
            double confidence = root.path("confidence").isNumber()
                    ? root.get("confidence").asDouble() : DEFAULT_CONFIDENCE;
            return new ReasoningResult(root.path("reasoning").asText(""), toolCalls, actions, confidence);
        } catch (Exception e) {
            log.warn("LLM answer is not the expected JSON object ({}); no actions taken", e.getMessage());
            return new ReasoningResult(content, toolCalls, List.of(), 0.0);
        }
    }

    // ---- statistics ----

    public String getModel() { return model; }

    /** True while the circuit breaker rejects calls or waits for its probe. */
    public boolean isCircuitBreakerOpen() {
        return resilience.getState() != LlmCallResilience.State.CLOSED;
    }

    public int getConsecutiveFailures() { return resilience.getConsecutiveFailures(); }
    public long getTotalRequests() { return totalRequests.get(); }
    public long getTotalErrors() { return totalErrors.get(); }
    public long getTotalInputTokens() { return totalInputTokens.get(); }
    public long getTotalOutputTokens() { return totalOutputTokens.get(); }

    /**
     * Latency of LLM calls at the given percentile (0.0 to 1.0) in milliseconds, over the last
     * 1024 calls; 0 without data.
     */
    public long getLatencyPercentile(double percentile) {
        int count = (int) Math.min(latencyIndex.get(), LATENCY_BUFFER_SIZE);
        if (count == 0) return 0;
        long[] sorted = Arrays.copyOf(latencyBuffer, count);
        Arrays.sort(sorted);
        return sorted[Math.min((int) (percentile * count), count - 1)];
    }
}
