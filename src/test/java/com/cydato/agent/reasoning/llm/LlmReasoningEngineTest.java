package com.cydato.agent.reasoning.llm;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.LlmCallResilience;
import com.cydato.agent.reasoning.ReasoningAuthorizationException;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.model.AgentDefinition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import com.cydato.stubs.llm.LlmServerStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class LlmReasoningEngineTest {

    static LlmServerStandIn server;
    /**
     * The agent has one tool, "lookup", whose schema takes a string "user", and two actions,
     * "alert" and "ignore".
     */
    static final AgentDefinition AGENT = new AgentDefinition("triage", "Routes logins", List.of("lookup"),
            List.of("alert", "ignore"), Map.of("lookup", Map.of("type", "object",
                    "properties", Map.of("user", Map.of("type", "string")))));

    @BeforeAll static void start() throws Exception { server = LlmServerStandIn.start(0); }
    @AfterAll static void stop() { server.close(); }

    /**
     * The keys mirror the context an agent instance builds, including the available tools and
     * actions the prompt offers.
     */
    static Map<String, Object> event(String payload) {
        return Map.of("event_id", "e1", "event_type", "login", "event_topic", "auth", "event_key", "u1",
                "payload", payload, "agent_name", "triage", "available_tools", AGENT.getTools(),
                "available_actions", AGENT.getActions());
    }

    /**
     * Anthropic uses its messages path and Ollama takes the bare base URL. Every other provider
     * gets the OpenAI-style chat path.
     */
    static String url(String provider) {
        return switch (provider) {
            case "anthropic" -> server.url() + "/v1/messages";
            case "ollama" -> server.url();
            default -> server.url() + "/v1/chat/completions";
        };
    }

    static LlmReasoningEngine engine(String provider) {
        // Each call builds a fresh engine, so its request and token counters start at zero. The
        // model is "m1", temperature 0, with at most 512 tokens.
        return new LlmReasoningEngine(HttpLlmClient.fromEnv(provider, "STANDIN_LLM_KEY", url(provider)), "m1", 0.0, 512);
    }

    @Test
    void reasonsThroughEveryProvider() {
        for (String provider : List.of("anthropic", "openai", "ollama", "vllm", "sglang")) {
            LlmReasoningEngine engine = engine(provider);
            List<LlmCallObserver.LlmCallRecord> calls = new ArrayList<>();
            engine.setCallObserver(calls::add);

            // The "do" field names both lookup and alert. The expected result is an alert action
            // on the event topic "auth", carrying event_type and event_key, plus a lookup call
            // whose user comes from the payload.
            ReasoningResult r = engine.reason(AGENT, event("{\"user\":\"u1\",\"ip\":\"10.1.1.1\",\"do\":\"lookup, alert\"}"));

            assertEquals(List.of(new AgentAction("alert", "auth", Map.of("event_type", "login", "event_key", "u1"),
                    "the payload names alert")), r.getActions(), provider);
            // Ollama's provider sends no tools, so it gets no tool calls.
            assertEquals(provider.equals("ollama") ? List.of()
                    : List.of(new ReasoningResult.ToolCall("lookup", Map.of("user", "u1"))), r.getToolCalls(), provider);
            assertTrue(r.getReasoning().contains("'login'"), provider);
            // The observer sees one record per call, with the provider name and whether it
            // succeeded.
            assertEquals(provider, calls.getFirst().provider());
            assertTrue(calls.getFirst().success());
            assertEquals(1, engine.getTotalRequests());
            assertTrue(engine.getTotalInputTokens() > 0 && engine.getTotalOutputTokens() > 0);
        }
    }

    @Test
    void streamsFromAnthropicAndFallsBackToOneChunkElsewhere() {
        LlmClient.LlmRequest req = new LlmClient.LlmRequest("m1",
                List.of(new LlmClient.LlmRequest.Message("user", "{\"user\":\"u2\",\"then\":\"lookup\"}")),
                List.of(new LlmClient.LlmRequest.ToolSpec("lookup", "find", Map.of("type", "object"))), 0.0, 64);
        for (String provider : List.of("anthropic", "openai")) {
            List<StreamingLlmClient.StreamChunk> chunks = new ArrayList<>();
            LlmClient.LlmResponse r = new HttpLlmClient(provider, null, url(provider), null).chatCompletionStream(req, chunks::add);

            // Anthropic must stream more than two chunks. OpenAI falls back to one content chunk
            // plus the end marker.
            assertEquals(provider.equals("anthropic"), chunks.size() > 2, provider);
            assertEquals(StreamingLlmClient.StreamChunk.end(), chunks.getLast());
            // Joining the chunk texts must rebuild the final content exactly.
            assertEquals(r.content(), String.join("", chunks.stream().map(StreamingLlmClient.StreamChunk::text).toList()));
            assertEquals(List.of(new LlmClient.LlmResponse.ToolCallResponse("call_0_lookup", "lookup",
                    Map.of("user", "u2", "then", "lookup"))), r.toolCalls(), provider);
        }
        LlmClient.LlmRequest failing = new LlmClient.LlmRequest("m1",
                List.of(new LlmClient.LlmRequest.Message("user", "FAIL-529")), List.of(), 0.0, 64);
        var e = assertThrows(LlmClient.LlmException.class, () -> new HttpLlmClient("anthropic", null, url("anthropic"), null)
                .chatCompletionStream(failing, chunk -> fail("no chunk expected")));
        assertEquals(529, e.getStatusCode());
    }

    @Test
    void retriesRetryableStatusesThenOpensTheCircuit() {
        LlmReasoningEngine engine = engine("openai");
        // With this configuration a single 500 is retried once, and two failed reason calls open
        // the circuit.
        engine.setResilienceConfig(new LlmResilienceConfig(1, 10, 2, 60_000, Set.of(500)));

        server.failNext(500, 1);
        // The retry succeeds, so one reason call costs two requests and leaves the failure streak
        // at zero.
        assertEquals(1, engine.reason(AGENT, event("alert")).getActions().size());
        assertEquals(2, engine.getTotalRequests());
        assertEquals(0, engine.getConsecutiveFailures());

        // Four queued failures cover two calls of two attempts each, which makes two consecutive
        // failures.
        server.failNext(500, 4);
        for (int i = 0; i < 2; i++) {
            assertThrows(LlmCallResilience.LlmCallException.class, () -> engine.reason(AGENT, event("alert")));
        }
        assertTrue(engine.isCircuitBreakerOpen());
        int seen = server.chatRequests();
        LlmCallResilience.LlmCallException open =
                assertThrows(LlmCallResilience.LlmCallException.class, () -> engine.reason(AGENT, event("alert")));
        assertTrue(open.getMessage().contains("circuit breaker OPEN"));
        // While the circuit is open the call fails before any request reaches the server.
        assertEquals(seen, server.chatRequests());
        // Errors add up to 1 from the retried call plus 4 from the two failed calls.
        assertEquals(5, engine.getTotalErrors());
        // The engine's failure must not look transient to AgentInstance's own wrapper.
        assertFalse(open.getMessage().matches("(?i).*(rate limit|timeout|unavailable|429|503|502|temporary).*"));
    }

    @Test
    void letsOneProbeThroughWhenTheCooldownEnds() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch probing = new CountDownLatch(1);
        CompletableFuture<LlmClient.LlmResponse> probeAnswer = new CompletableFuture<>();
        LlmClient.LlmResponse ok = new LlmClient.LlmResponse("{}", List.of(), "stop", null);
        // The first client call throws 401. The second blocks until probeAnswer completes, and
        // later calls return ok.
        LlmReasoningEngine engine = new LlmReasoningEngine(req -> switch (calls.incrementAndGet()) {
            case 1 -> throw new LlmClient.LlmException("down", 401);
            case 2 -> { probing.countDown(); yield probeAnswer.join(); }
            default -> ok;
        }, "m1", 0.0, 64);
        // The single 401 below opens the circuit. The 150 ms sleep has to outlast this
        // configuration's cooldown so the next call becomes the probe.
        engine.setResilienceConfig(new LlmResilienceConfig(0, 10, 1, 100, Set.of()));
        assertThrows(LlmCallResilience.LlmCallException.class, () -> engine.reason(AGENT, event("x")));
        Thread.sleep(150);

        // The latch makes sure the probe is already inside the client before the concurrent call
        // is tried.
        Thread probe = Thread.ofVirtual().start(() -> engine.reason(AGENT, event("x")));
        probing.await();
        // A call made while the probe is in flight is rejected without reaching the client, so
        // calls stays at 2.
        assertThrows(LlmCallResilience.LlmCallException.class, () -> engine.reason(AGENT, event("x")));
        probeAnswer.complete(ok);
        probe.join();
        assertEquals(2, calls.get());
        // The successful probe closes the circuit.
        assertFalse(engine.isCircuitBreakerOpen());
    }

    @Test
    void failsOnceOnNonRetryableStatus() {
        LlmReasoningEngine engine = engine("anthropic");
        List<LlmCallObserver.LlmCallRecord> calls = new ArrayList<>();
        engine.setCallObserver(calls::add);
        int before = server.chatRequests();

        // A 401 is not retried, so exactly one request goes out and the failure streak is 1.
        var e = assertThrows(LlmCallResilience.LlmCallException.class, () -> engine.reason(AGENT, event("FAIL-401")));

        assertEquals(401, ((LlmClient.LlmException) e.getCause()).getStatusCode());
        assertEquals(before + 1, server.chatRequests());
        assertFalse(calls.getFirst().success());
        assertEquals(1, engine.getConsecutiveFailures());
    }

    @Test
    void fallsBackToTheNextProvider() {
        LlmReasoningEngine engine = new LlmReasoningEngine(new FallbackLlmClient(List.of(
                new HttpLlmClient("openai", "bad", url("openai"), null),
                new HttpLlmClient("anthropic", "k", url("anthropic"), null))), "m1", 0.0, 256);
        server.requireKey("k");
        try {
            assertEquals("alert", engine.reason(AGENT, event("alert")).getActions().getFirst().type());
            // A failure absorbed by the fallback does not count as an engine failure.
            assertEquals(0, engine.getConsecutiveFailures());
        } finally {
            server.requireKey(null);
        }
    }

    @Test
    void gatesCallsByAuthorizerAndRateLimit() {
        LlmReasoningEngine engine = engine("openai");
        // The limiter allows the first call and rejects the second, inside the same window, with
        // status 429 before any request is sent.
        engine.setRateLimiter(new AgentRateLimiter(1, 60_000));
        engine.reason(AGENT, event("ignore"));
        int seen = server.chatRequests();

        var limited = assertThrows(LlmClient.LlmException.class, () -> engine.reason(AGENT, event("ignore")));
        assertEquals(429, limited.getStatusCode());

        engine.setAuthorizer((agent, type) -> {
            throw new ReasoningAuthorizationException(agent, type, "denied");
        });
        var denied = assertThrows(ReasoningAuthorizationException.class, () -> engine.reason(AGENT, event("ignore")));
        // The authorizer is asked with engine type "llm", and its exception reaches the caller
        // unchanged.
        assertEquals("llm", denied.getEngineType());
        // Neither the rate-limited call nor the denied call reached the server.
        assertEquals(seen, server.chatRequests());
    }

    @Test
    void readsFencedAnswersAndGivesZeroConfidenceToUnparsableOnes() {
        // A one-element array lets the lambda read whichever answer the test sets next.
        String[] answer = {""};
        LlmReasoningEngine engine = new LlmReasoningEngine(
                req -> new LlmClient.LlmResponse(answer[0], List.of(), "stop", null), "m1", 0.0, 64);

        // The JSON is wrapped in a markdown fence. The tool call with an empty name is dropped,
        // and the action without a type becomes emit_event with reason "LLM decision".
        answer[0] = "```json\n{\"reasoning\":\"r\",\"tool_calls\":[{\"tool\":\"lookup\",\"input\":{\"a\":1}},{\"tool\":\"\"}],"
                + "\"actions\":[{\"target\":\"out\"}],\"confidence\":0.4}\n```";
        ReasoningResult r = engine.reason(AGENT, event("x"));
        assertEquals(List.of(new ReasoningResult.ToolCall("lookup", Map.of("a", 1))), r.getToolCalls());
        assertEquals(List.of(new AgentAction("emit_event", "out", Map.of(), "LLM decision")), r.getActions());
        assertEquals(0.4, r.getConfidence());

        // Text that is not JSON becomes the reasoning as it stands, with zero confidence and no
        // actions.
        answer[0] = "I would alert someone.";
        r = engine.reason(AGENT, event("x"));
        assertEquals(0.0, r.getConfidence());
        assertEquals("I would alert someone.", r.getReasoning());
        assertTrue(r.getActions().isEmpty());
        // The lambda responses add no input tokens to the total.
        assertEquals(0, engine.getTotalInputTokens());
    }
}
