package com.cydato.agent.reasoning.llm;

import com.cydato.agent.reasoning.llm.provider.OpenAiProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import stubs.llm.LlmServerStandIn;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class LlmProviderRegistryTest {

    @Test
    void createsBuiltInAndRuntimeRegisteredProvidersByName() throws Exception {
        try (LlmServerStandIn server = LlmServerStandIn.start(0)) {
            String endpoint = server.url() + "/v1/chat/completions";
            LlmProviderRegistry.register("Local-Gateway", (key, url) -> new OpenAiProvider(key, endpoint));

            assertTrue(LlmProviderRegistry.registeredProviders().containsAll(
                    List.of("anthropic", "openai", "ollama", "vllm", "sglang", "local-gateway")));
            LlmClient.LlmResponse r = new HttpLlmClient("LOCAL-GATEWAY", null, null, null).chatCompletion(
                    new LlmClient.LlmRequest("m", List.of(new LlmClient.LlmRequest.Message("user", "ping")), List.of(), 0, 8));
            assertEquals("You wrote 1 words: ping", r.content());
            assertEquals(1, server.chatRequests());
        }
        var unknown = assertThrows(LlmClient.LlmException.class, () -> LlmProviderRegistry.create("nope", null, null));
        assertEquals(-1, unknown.getStatusCode());
    }
}
