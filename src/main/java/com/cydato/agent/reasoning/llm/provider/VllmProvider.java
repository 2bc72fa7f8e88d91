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
 * vLLM-specific LLM provider.
 * vLLM runs a local inference server with an OpenAI-compatible API.
 * Auth headers are only sent when a real API key is configured.
 */
public class VllmProvider implements LlmProvider {

    private static final Logger log = LoggerFactory.getLogger(VllmProvider.class);
    private static final String DEFAULT_BASE_URL = "http://localhost:8000/v1/chat/completions";
    private final OpenAiProvider delegate;

    public VllmProvider(String apiKey, String baseUrl) {
        String url = (baseUrl != null && !baseUrl.isBlank()) ? baseUrl : DEFAULT_BASE_URL;
        // A null key becomes the "not-needed" placeholder, which addAuthHeaders below treats as no
        // key.
        this.delegate = new OpenAiProvider(apiKey != null ? apiKey : "not-needed", url);
        log.info("vLLM provider initialized: {}", url);
    }

    @Override public String name() { return "vllm"; }
    @Override public String defaultBaseUrl() { return DEFAULT_BASE_URL; }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // Only add auth when a real key is configured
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
     * Check if a vLLM server is running at the given URL.
     */
    public static boolean isAvailable(String baseUrl) {
        // A null URL probes the default port 8000 endpoint, matching the URL GpuDetector hands out
        // for vLLM.
        String url = baseUrl != null ? baseUrl : DEFAULT_BASE_URL;
        // Extract the models endpoint (vLLM exposes /v1/models)
        String modelsUrl = url.replace("/chat/completions", "/models");
        try {
            // Connect and request timeouts are 3 s each. Any exception, including refused
            // connection or a malformed URI, yields false.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3)).build();
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(modelsUrl))
                    .timeout(Duration.ofSeconds(3))
                    .GET().build();
            HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
            // Redirects and other success codes are treated as unavailable; only 200 qualifies.
            return resp.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
