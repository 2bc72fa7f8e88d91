package com.cydato.agent.reasoning.llm;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Production {@link StreamingLlmClient} that communicates with LLM APIs over HTTP.
 *
 * <h3>Provider architecture</h3>
 * <p>Each LLM provider (Anthropic, OpenAI, Ollama, vLLM, SGLang, any future one)
 * lives in its own {@link LlmProvider} implementation. The client instantiates
 * the correct provider at construction time via {@link LlmProviderRegistry} and
 * delegates all request/response logic to it.</p>
 *
 * <h3>Shared HTTP client</h3>
 * <p>A single static {@link java.net.http.HttpClient} is shared across all
 * instances. It connects directly (no proxy) to localhost and private
 * {@code 192.168.*} / {@code 10.*} hosts and uses the system proxy for all
 * other targets.</p>
 *
 */
public class HttpLlmClient implements StreamingLlmClient {

    private static final Logger log = LoggerFactory.getLogger(HttpLlmClient.class);

    // ── Shared infrastructure ──────────────────────────────────────────────

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Built once when the class loads and shared by every instance, so all clients share one
     * connection pool. The 10 s limit covers only opening a connection; each provider is handed
     * its own per-request timeout.
     */
    private static final HttpClient SHARED_HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .proxy(new ProxySelector() {
                // Read once, when the class initializes, so a later ProxySelector.setDefault is
                // not seen. It may be null when no default is installed, and both methods handle
                // that.
                private final ProxySelector system = ProxySelector.getDefault();

                @Override
                public java.util.List<Proxy> select(URI uri) {
                    String host = uri.getHost();
                    // Matching is done on the host string, not on a parsed address. Only these
                    // literal names and prefixes connect directly; every other host goes to the
                    // system selector.
                    if (host != null && (host.equals("localhost") || host.equals("127.0.0.1")
                            || host.startsWith("192.168.") || host.startsWith("10."))) {
                        return java.util.List.of(Proxy.NO_PROXY);
                    }
                    // When there is no system default, the connection is direct.
                    return system != null ? system.select(uri) : java.util.List.of(Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, java.io.IOException ioe) {
                    // Passes connection failures on to the system selector so it can react; does
                    // nothing when there is none.
                    if (system != null) system.connectFailed(uri, sa, ioe);
                }
            })
            .build();

    // ── Instance state ─────────────────────────────────────────────────────

    private final LlmProvider provider;
    private final HttpClient httpClient;
    private final Duration   timeout;

    // ── Constructors ───────────────────────────────────────────────────────

    /**
     * Creates a client for the given provider name.
     *
     * <p>Provider name is resolved via {@link LlmProviderRegistry} — built-in
     * providers ({@code anthropic}, {@code openai}, {@code ollama}, {@code vllm},
     * {@code sglang}) are pre-registered. Additional providers can be added via
     * {@link LlmProviderRegistry#register}.</p>
     *
     * @param providerName  provider identifier (case-insensitive)
     * @param apiKey        API key (nullable for providers that don't need auth)
     * @param baseUrl       base URL override (nullable = use provider default)
     * @param timeout       request timeout (nullable = 60s default)
     * @throws NullPointerException if provider name is null
     */
    public HttpLlmClient(String providerName, String apiKey, String baseUrl, Duration timeout) {
        Objects.requireNonNull(providerName, "providerName");
        this.provider   = LlmProviderRegistry.create(providerName, apiKey, baseUrl);
        this.httpClient = SHARED_HTTP_CLIENT;
        // A null timeout becomes 60 s. The value is forwarded to the provider on every call, not
        // set on the shared client.
        this.timeout    = timeout != null ? timeout : Duration.ofSeconds(60);
    }

    /**
     * Creates a client from a pre-built provider instance.
     *
     * <p>Useful for testing or when a provider has already been created
     * and configured externally.</p>
     */
    public HttpLlmClient(LlmProvider provider, Duration timeout) {
        this.provider   = Objects.requireNonNull(provider, "provider");
        this.httpClient = SHARED_HTTP_CLIENT;
        this.timeout    = timeout != null ? timeout : Duration.ofSeconds(60);
    }

    /**
     * Creates a client from environment variables.
     *
     * @param providerName name of the LLM provider (anthropic, openai, ollama, vllm, sglang)
     * @param apiKeyEnvVar name of the environment variable holding the API key
     * @param baseUrl      optional base URL override (nullable)
     * @return a configured client
     */
    public static HttpLlmClient fromEnv(String providerName, String apiKeyEnvVar, String baseUrl) {
        // Stays null when no variable name is given, and the provider factory then receives a null
        // key.
        String apiKey = null;
        if (apiKeyEnvVar != null) {
            apiKey = System.getenv(apiKeyEnvVar);
            // A blank value is passed on unchanged, not replaced with null. The default
            // addAuthHeaders sends no header for it. This only logs a warning; construction still
            // goes ahead.
            if (apiKey == null || apiKey.isBlank()) {
                // Ollama doesn't need an API key; warn for every other provider.
                boolean requiresKey = !"ollama".equalsIgnoreCase(providerName);
                if (requiresKey) {
                    log.warn("Environment variable '{}' is not set or empty. " +
                            "Provider '{}' will likely fail with 401 Unauthorized.", apiKeyEnvVar, providerName);
                }
            }
        }
        return new HttpLlmClient(providerName, apiKey, baseUrl, null);
    }

    // ── StreamingLlmClient interface ───────────────────────────────────────

    @Override
    public LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request) {
        log.debug("Sending chat completion via provider '{}' (model: {})",
                provider.name(), request.model());
        // The shared MAPPER ignores unknown properties, so extra fields in a provider's response
        // do not make parsing fail.
        return provider.chatCompletion(request, httpClient, MAPPER, timeout);
    }

    @Override
    public LlmClient.LlmResponse chatCompletionStream(LlmClient.LlmRequest request,
                                                       Consumer<StreamingLlmClient.StreamChunk> chunkConsumer) {
        // The fallback sends the whole reply as one text chunk followed by end. Consumers
        // therefore always see a terminating end chunk, whether or not the provider streams.
        if (!provider.supportsStreaming()) {
            log.debug("Provider '{}' does not support streaming, falling back to non-streaming",
                    provider.name());
            LlmClient.LlmResponse response = chatCompletion(request);
            chunkConsumer.accept(StreamingLlmClient.StreamChunk.text(response.content()));
            chunkConsumer.accept(StreamingLlmClient.StreamChunk.end());
            return response;
        }
        log.debug("Sending streaming chat completion via provider '{}' (model: {})",
                provider.name(), request.model());
        return provider.chatCompletionStream(request, httpClient, MAPPER, timeout, chunkConsumer);
    }

    public boolean supportsStreaming() {
        return provider.supportsStreaming();
    }

    public String getProviderName() {
        return provider.name();
    }
}
