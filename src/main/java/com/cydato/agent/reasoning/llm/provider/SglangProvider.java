/*
 * Adapts an SGLang server to LlmProvider by wrapping an OpenAiProvider. Chat calls are forwarded
 * unchanged, auth headers are added only for a real key, and the static isAvailable probe tells
 * whether a server answers.
 */
package com.cydato.agent.reasoning.llm.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SGLang-specific LLM provider.
 * SGLang runs a local inference server with OpenAI-compatible API,
 * by default on port 8001.
 *
 * Auth headers are only sent when a real API key is configured.
 */
public class SglangProvider implements LlmProvider {

    private static final Logger log = LoggerFactory.getLogger(SglangProvider.class);
    private static final String DEFAULT_BASE_URL = "http://localhost:8001/v1/chat/completions";
    private final OpenAiProvider delegate;

    public SglangProvider(String apiKey, String baseUrl) {
        // A null or blank baseUrl uses the default chat completions URL; a null apiKey becomes the
        // marker "not-needed", which addAuthHeaders filters out.
        String url = (baseUrl != null && !baseUrl.isBlank()) ? baseUrl : DEFAULT_BASE_URL;
        this.delegate = new OpenAiProvider(apiKey != null ? apiKey : "not-needed", url);
        log.info("SGLang provider initialized: {}", url);
    }

    @Override public String name() { return "sglang"; }
    @Override public String defaultBaseUrl() { return DEFAULT_BASE_URL; }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // Null, blank and "not-needed" keys add no headers; any other key is passed to the
        // delegate.
        if (apiKey != null && !apiKey.isBlank() && !"not-needed".equals(apiKey)) {
            delegate.addAuthHeaders(apiKey, builder);
        }
    }

    @Override
    public LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request, HttpClient httpClient,
                                       ObjectMapper mapper, Duration timeout) {
        return delegate.chatCompletion(request, httpClient, mapper, timeout);
    }

    /**
     * Check if a SGLang server is running.
     */
    public static boolean isAvailable(String baseUrl) {
        String url = baseUrl != null ? baseUrl : DEFAULT_BASE_URL;
        String modelsUrl = url.replace("/chat/completions", "/models");
        // Only a 200 counts as available; connection failures, timeouts after three seconds, a
        // malformed URL and any other exception return false.
        try {
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3)).build();
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(modelsUrl))
                    .timeout(Duration.ofSeconds(3))
                    .GET().build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            return resp.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
