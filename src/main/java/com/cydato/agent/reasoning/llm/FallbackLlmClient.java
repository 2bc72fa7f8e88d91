package com.cydato.agent.reasoning.llm;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM client decorator that falls back to secondary providers on failure.
 * Wraps a list of {@link LlmClient} instances ordered by preference (primary first).
 * When a provider fails with any exception, the next provider in the chain is tried.
 */
public class FallbackLlmClient implements LlmClient {

    private static final Logger log = LoggerFactory.getLogger(FallbackLlmClient.class);

    private final List<LlmClient> clients;

    /**
     * Create a fallback chain from an ordered list of LLM clients.
     *
     * @param clients list of LLM clients in order of preference (primary first); must not be empty
     */
    public FallbackLlmClient(List<LlmClient> clients) {
        Objects.requireNonNull(clients, "clients");
        if (clients.isEmpty())
            throw new IllegalArgumentException("At least one LLM client is required");
        // List.copyOf makes an immutable snapshot, so later changes to the caller's list do not
        // affect the chain. It throws on null elements.
        this.clients = List.copyOf(clients);
    }

    @Override
    public LlmResponse chatCompletion(LlmRequest request) {
        LlmException lastException = null;

        for (int i = 0; i < clients.size(); i++) {
            LlmClient client = clients.get(i);
            // Only HttpLlmClient supplies a provider name; other clients are logged by their
            // position in the chain.
            String clientName = (client instanceof HttpLlmClient http)
                    ? http.getProviderName() : "provider-" + i;
            try {
                log.debug("Trying LLM provider '{}' (attempt {}/{})", clientName, i + 1, clients.size());
                LlmResponse response = client.chatCompletion(request);
                if (i > 0)
                    log.info("LLM fallback succeeded on provider '{}' after {} failed attempts", clientName, i);
                return response;
            } catch (LlmException e) {
                lastException = e;
                log.warn("LLM provider '{}' failed (status: {}): {}. {}",
                        clientName, e.getStatusCode(), e.getMessage(),
                        i < clients.size() - 1 ? "Trying next provider..." : "No more providers.");
            } catch (Exception e) {
                // Other exceptions are wrapped so the caller always gets an LlmException. Errors
                // are not caught and end the chain immediately without trying later providers.
                lastException = new LlmException("Provider error: " + e.getMessage(), e);
                log.warn("LLM provider '{}' error: {}. {}",
                        clientName, e.getMessage(),
                        i < clients.size() - 1 ? "Trying next provider..." : "No more providers.");
            }
        }

        // Only the last provider's failure is thrown; earlier failures are only logged.
        throw lastException != null ? lastException : new LlmException("All LLM providers failed", -1);
    }

    /** Returns the number of configured providers in the fallback chain. */
    public int getProviderCount() { return clients.size(); }
}
