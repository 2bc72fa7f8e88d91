/*
 * Checks that GemmaLocalLlmClient answers simple prompts locally through a GemmaSentinel, echoing
 * the user prompt and capped by maxTokens. Prompts with a complexity keyword, prompts over a
 * length limit, and any prompt the sentinel cannot serve come back marked as escalated, which
 * isEscalated detects. Each client counts its local inferences and escalations separately.
 */
package com.cydato.agent.reasoning.llm;

import com.cydato.agent.reasoning.llm.LlmClient.LlmRequest;
import com.cydato.agent.reasoning.llm.LlmClient.LlmResponse;
import com.cydato.core.engine.ai.GemmaSentinel;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GemmaLocalLlmClientTest {

    /**
     * Shared with SmartLlmRouterTest, so changing it changes both suites.
     */
    static final GemmaSentinel.GemmaConfig CONFIG = new GemmaSentinel.GemmaConfig(256, 1, 0);

    /**
     * The request has a system and a user message, no tools and temperature 0. A maxTokens of 0
     * returns the whole echoed prompt.
     */
    static LlmRequest ask(String prompt, int maxTokens) {
        return new LlmRequest("gemma", List.of(new LlmRequest.Message("system", "be brief"),
                new LlmRequest.Message("user", prompt)), List.of(), 0.0, maxTokens);
    }

    @Test
    void answersShortPromptLocallyWithinOutputCap() {
        GemmaLocalLlmClient client = new GemmaLocalLlmClient(new GemmaSentinel(CONFIG));

        LlmResponse full = client.chatCompletion(ask("Is this spam?", 0));
        assertEquals("Is this spam?", full.content());
        assertFalse(GemmaLocalLlmClient.isEscalated(full));
        // A cap of 5 cuts "Is this spam?" to its first five characters, "Is th".
        assertEquals("Is th", client.chatCompletion(ask("Is this spam?", 5)).content());
        assertEquals(2, client.getLocalInferences());
        assertEquals(0, client.getEscalatedToCloud());
    }

    @Test
    void escalatesComplexLongAndFailingPrompts() {
        GemmaLocalLlmClient client = new GemmaLocalLlmClient(new GemmaSentinel(CONFIG));
        // "step by step" escalates despite the short length, and 401 characters escalate without
        // any keyword.
        assertTrue(GemmaLocalLlmClient.isEscalated(client.chatCompletion(ask("Classify this step by step", 0))));
        assertTrue(GemmaLocalLlmClient.isEscalated(client.chatCompletion(ask("x".repeat(401), 0))));
        // 196 characters without a keyword stay local, 197 do not
        assertFalse(GemmaLocalLlmClient.isEscalated(client.chatCompletion(ask("y".repeat(196), 0))));
        assertTrue(GemmaLocalLlmClient.isEscalated(client.chatCompletion(ask("y".repeat(197), 0))));

        // With this configuration the test expects every prompt to escalate and none to count as
        // local.
        GemmaLocalLlmClient broken = new GemmaLocalLlmClient(
                new GemmaSentinel(new GemmaSentinel.GemmaConfig(0, 1, 0)));
        assertTrue(GemmaLocalLlmClient.isEscalated(broken.chatCompletion(ask("Is this spam?", 0))));
        // The three escalations are the keyword prompt, the 401-character prompt and the
        // 197-character prompt.
        assertEquals(3, client.getEscalatedToCloud());
        assertEquals(1, broken.getEscalatedToCloud());
        assertEquals(0, broken.getLocalInferences());
    }
}
