package com.cydato.agent.reasoning.llm.provider;

import com.cydato.agent.reasoning.llm.LlmClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Request and failure handling shared by the HTTP providers that speak a JSON chat API
 * ({@link OpenAiProvider}, {@link AnthropicProvider}), in the manner of {@link OllamaProvider}.
 */
final class ProviderCalls {

    private ProviderCalls() {}

    /** A JSON POST to {@code url} with the per-request timeout; the caller adds its auth headers. */
    static HttpRequest.Builder jsonPost(String url, String json, Duration timeout) {
        return HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .timeout(timeout)
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    /** Any 4xx/5xx fails with the server status and body. */
    static void checkStatus(String provider, int status, String body) {
        if (status >= 400) {
            throw new LlmClient.LlmException(provider + " API error " + status + ": " + body, status);
        }
    }

    /** Whether a key is a real credential: null, blank and the "not-needed" placeholder are not. */
    static boolean hasKey(String apiKey) {
        return apiKey != null && !apiKey.isBlank() && !"not-needed".equals(apiKey);
    }

    /** Parses tool-call arguments that arrive as a JSON object or as a JSON string of one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> arguments(JsonNode node, ObjectMapper mapper) throws Exception {
        if (node == null || node.isMissingNode() || node.isNull()) return Map.of();
        if (node.isTextual()) {
            String text = node.asText();
            return text.isBlank() ? Map.of() : mapper.readValue(text, Map.class);
        }
        return mapper.convertValue(node, Map.class);
    }

    /**
     * Runs one provider call. An {@link LlmClient.LlmException} passes unchanged so its status is
     * kept, a timeout becomes status -1, and any other failure is wrapped.
     */
    static <T> T call(String provider, Duration timeout, Callable<T> call) {
        try {
            return call.call();
        } catch (LlmClient.LlmException e) {
            throw e;
        } catch (HttpTimeoutException e) {
            throw new LlmClient.LlmException(
                    provider + " request timed out after " + timeout.toSeconds() + "s", -1);
        } catch (Exception e) {
            throw new LlmClient.LlmException(provider + " API call failed: " + e.getMessage(), e);
        }
    }
}
