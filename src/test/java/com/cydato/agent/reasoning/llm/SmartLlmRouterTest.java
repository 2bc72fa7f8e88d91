package com.cydato.agent.reasoning.llm;

import com.cydato.agent.reasoning.llm.LlmClient.LlmException;
import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;
import com.cydato.core.engine.ai.GemmaSentinel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import com.cydato.stubs.llm.LlmServerStandIn;

import java.time.Duration;
import java.util.Properties;

import static com.cydato.agent.reasoning.llm.GemmaLocalLlmClientTest.ask;
import static org.junit.jupiter.api.Assertions.*;

class SmartLlmRouterTest {

    static final String SIMPLE = "Is this spam?";
    static final String MEDIUM = "Tell me about " + "the weather in town ".repeat(8);
    static final String COMPLEX = "Write a poem " + "about the sea ".repeat(10);

    static LlmServerStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = LlmServerStandIn.start(0);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static GemmaLocalLlmClient gemma() {
        return new GemmaLocalLlmClient(new GemmaSentinel(GemmaLocalLlmClientTest.CONFIG));
    }

    /**
     * Every cloud client uses a fixed key and a five-second timeout.
     */
    static LlmClient cloud(String provider, String path) {
        return new HttpLlmClient(provider, "test-key", server.url() + path, Duration.ofSeconds(5));
    }

    /**
     * Ollama takes the bare server URL, hence the empty path.
     */
    static SmartLlmRouter.Builder full() {
        return SmartLlmRouter.builder().gemma(gemma()).openai(cloud("openai", "/v1/chat/completions"))
                .anthropic(cloud("anthropic", "/v1/messages")).ollama(cloud("ollama", ""));
    }

    static String answer(SmartLlmRouter router, String prompt) {
        return router.chatCompletion(ask(prompt, 0)).content();
    }

    @Test
    void defaultPlanSendsEveryPromptThroughGemmaThenOpenAiAndLearnsEscalations() {
        // A precondition: the default plan must lack smart routing, or the counts below would
        // differ.
        assertFalse(ActivePlan.has(FeatureGate.Feature.SMART_LLM_ROUTING));
        SmartLlmRouter router = full().build();

        assertEquals(SIMPLE, answer(router, SIMPLE));
        for (int i = 0; i < 6; i++) {
            assertEquals("You wrote 33 words: " + COMPLEX, answer(router, COMPLEX));
        }
        // five escalations of "write_poem_about" exceed 30%: the sixth skips Gemma
        assertEquals(1.0, router.getEscalationRate("write_poem_about"));
        // The total counts 1 simple prompt plus 6 complex ones. Gemma saw the simple prompt and
        // the first five complex ones (6), and OpenAI answered all six complex prompts.
        assertEquals(7, router.getTotalRequests());
        assertEquals(6, router.getGemmaRequests());
        assertEquals(6, router.getOpenaiRequests());
        assertEquals(0, router.getAnthropicRequests());
        assertTrue(router.getCloudCostCents() > 0);
    }

    @Test
    void planWithSmartRoutingPicksTierByComplexity() {
        // PRO turns on complexity routing. The finally block restores FREE so other tests see the
        // default plan.
        ActivePlan.setForTests(FeatureGate.Plan.PRO);
        try {
            SmartLlmRouter router = full().build();
            assertEquals(SIMPLE, answer(router, SIMPLE));
            assertEquals(SmartLlmRouter.Complexity.MEDIUM, router.estimateComplexity(MEDIUM));
            assertTrue(answer(router, MEDIUM).startsWith("You wrote"));
            assertTrue(answer(router, COMPLEX).startsWith("You wrote"));
            // The simple prompt went to Gemma, the medium one to OpenAI and the complex one to
            // Anthropic, one request each.
            assertEquals(1, router.getGemmaRequests());
            assertEquals(1, router.getOpenaiRequests());
            assertEquals(1, router.getAnthropicRequests());
            assertEquals(0, router.getOllamaRequests());

            // With only OpenAI configured, a complex prompt still goes to OpenAI.
            SmartLlmRouter openaiOnly = SmartLlmRouter.builder()
                    .openai(cloud("openai", "/v1/chat/completions")).build();
            assertTrue(answer(openaiOnly, COMPLEX).startsWith("You wrote"));
            assertEquals(1, openaiOnly.getOpenaiRequests());
        } finally {
            ActivePlan.setForTests(FeatureGate.Plan.FREE);
        }
    }

    @Test
    void cloudFailuresFallBackAlongTheChain() {
        Properties props = new Properties();
        // This property removes the local tier, so even the simple prompt goes to the cloud.
        props.setProperty("ai.llm.routing.local.enabled", "false");
        SmartLlmRouter noLocal = full().fromProperties(props).build();
        server.failNext(503, 2);  // OpenAI, then Anthropic fail; Ollama answers
        assertTrue(answer(noLocal, SIMPLE).startsWith("You wrote 3 words"));
        assertEquals(0, noLocal.getGemmaRequests());
        assertEquals(1, noLocal.getOllamaRequests());

        SmartLlmRouter noOllama = SmartLlmRouter.builder().gemma(gemma())
                .openai(cloud("openai", "/v1/chat/completions")).anthropic(cloud("anthropic", "/v1/messages")).build();
        server.failNext(500, 2);  // OpenAI, then Anthropic fail; OpenAI is tried last
        assertTrue(answer(noOllama, COMPLEX).startsWith("You wrote"));
        // Two failed calls plus the final OpenAI answer make three cloud requests.
        assertEquals(3, noOllama.getOpenaiRequests() + noOllama.getAnthropicRequests());

        server.failNext(502, 3);  // the whole chain fails once: the error reaches the caller, no second round
        SmartLlmRouter allFail = full().build();
        // The caller sees the status of the last failure, and Ollama was tried only once.
        assertEquals(502, assertThrows(LlmException.class, () -> answer(allFail, COMPLEX)).getStatusCode());
        assertEquals(1, allFail.getOllamaRequests());
        SmartLlmRouter gemmaOnly = SmartLlmRouter.builder().gemma(gemma()).build();
        // With Gemma alone, an escalated prompt has no cloud to go to, so the router throws with
        // status -1.
        assertEquals(-1, assertThrows(LlmException.class, () -> answer(gemmaOnly, COMPLEX)).getStatusCode());
    }
}
