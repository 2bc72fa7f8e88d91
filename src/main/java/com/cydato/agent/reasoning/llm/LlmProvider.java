package com.cydato.agent.reasoning.llm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.function.Consumer;

/**
 * Strategy for a specific LLM provider (Anthropic, OpenAI, Ollama, vLLM, SGLang, etc.).
 *
 * <p>{@link HttpLlmClient} holds a reference to the provider being used and
 * delegates all request building and response parsing to it. This lets new
 * providers be added without modifying {@link HttpLlmClient}.
 *
 * <h3>External provider discovery</h3>
 * <p>Providers placed on the classpath (e.g., from a separate JAR) are
 * auto-discovered via Java's {@link java.util.ServiceLoader} mechanism.
 * To register an external provider:
 * <ol>
 *   <li>Implement {@code LlmProvider} in any JAR on the classpath</li>
 *   <li>Add the fully qualified class name to
 *       {@code src/main/resources/META-INF/services/com.cydato.agent.reasoning.llm.LlmProvider}</li>
 *   <li>The provider will be available by {@link #name()} after startup</li>
 * </ol>
 *
 * @see LlmProviderRegistry#register(String, LlmProviderFactory)
 */
public interface LlmProvider {

    /**
     * The provider key used in configuration (e.g., "anthropic", "openai", "ollama").
     * Must be unique across all registered providers.
     */
    String name();

    /**
     * Sends a non-streaming chat completion request and returns the parsed response.
     *
     * @param request    the request
     * @param httpClient shared HTTP client (NO_PROXY selector for private IPs)
     * @param mapper     shared Jackson mapper
     * @param timeout    per-request timeout
     * @return the parsed response
     * @throws LlmClient.LlmException on non-2xx response or I/O error
     */
    LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request,
                                         HttpClient httpClient,
                                         ObjectMapper mapper,
                                         Duration timeout);

    /**
     * Adds the standard {@code Authorization: Bearer <token>} header if a key is present.
     * Providers that use a different scheme (e.g., Anthropic's {@code x-api-key}) override this.
     */
    default void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // A null or blank key adds no header at all, so a server that needs no key never receives
        // a bare "Bearer " value.
        if (apiKey != null && !apiKey.isBlank()) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
    }

    /**
     * The default base URL for this provider when none is explicitly configured.
     */
    String defaultBaseUrl();

    /**
     * Whether this provider supports streaming. Defaults to {@code false} —
     * non-streaming providers are handled transparently by {@link HttpLlmClient}.
     */
    default boolean supportsStreaming() {
        // With false, HttpLlmClient never calls chatCompletionStream. It calls chatCompletion
        // instead and sends the result to the consumer as one text chunk plus end.
        return false;
    }

    /**
     * Sends a streaming chat completion request.
     *
     * <p>Only called when {@link #supportsStreaming()} returns {@code true}.
     * The default implementation throws {@link UnsupportedOperationException}.
     *
     * @param request       the request
     * @param httpClient    shared HTTP client
     * @param mapper        shared Jackson mapper
     * @param timeout       per-request timeout
     * @param chunkConsumer called for each token as it arrives
     * @return the accumulated response
     */
    default LlmClient.LlmResponse chatCompletionStream(LlmClient.LlmRequest request,
                                                        HttpClient httpClient,
                                                        ObjectMapper mapper,
                                                        Duration timeout,
                                                        Consumer<StreamingLlmClient.StreamChunk> chunkConsumer) {
        // Reached only when a provider reports streaming support without overriding this method,
        // or when it is called directly instead of through HttpLlmClient.
        throw new UnsupportedOperationException("Streaming not supported by " + name());
    }

    /**
     * Factory interface for creating {@link LlmProvider} instances with runtime configuration.
     *
     * <p>Used by {@link LlmProviderRegistry} to defer provider construction until
     * the API key and base URL are known.
     */
    @FunctionalInterface
    interface LlmProviderFactory {
        /**
         * Called each time a client is created by name, and either argument may be null. For SPI
         * classes the registry either calls a public (String, String) constructor or returns one
         * shared instance that ignores both arguments.
         */
        LlmProvider create(String apiKey, String baseUrl);
    }

}
