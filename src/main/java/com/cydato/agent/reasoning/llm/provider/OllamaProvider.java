/*
 * Sends chat requests to an Ollama server through its native /api/chat endpoint and turns the
 * reply into an LlmResponse. chatCompletion builds one non-streaming JSON body from the request's
 * model, messages and temperature plus fixed generation options. It posts this to the base URL
 * with /api/chat appended and hands a successful body to parseOllamaResponse. HTTP errors,
 * timeouts, parse failures and other exceptions surface as LlmClient.LlmException.
 */
package com.cydato.agent.reasoning.llm.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ollama-specific LLM provider.
 * Ollama uses the native /api/chat endpoint — NOT OpenAI compat.
 */
public class OllamaProvider implements LlmProvider {

    private static final Logger log = LoggerFactory.getLogger(OllamaProvider.class);
    private static final String DEFAULT_BASE_URL = "http://localhost:11434";
    /**
     * Server root with one trailing slash removed; each request appends /api/chat to it.
     */
    private final String baseUrl;

    public OllamaProvider(String apiKey, String baseUrl) {
        // Ollama does not use an API key; baseUrl is the root server URL
        this.baseUrl = (baseUrl != null && !baseUrl.isBlank())
                ? baseUrl.replaceAll("/$", "") : DEFAULT_BASE_URL;
    }

    @Override public String name() { return "ollama"; }
    @Override public String defaultBaseUrl() { return DEFAULT_BASE_URL; }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // Ollama requires no authentication
    }

    @Override
    public LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request, HttpClient httpClient,
                                       ObjectMapper mapper, Duration timeout) {
        try {
            ObjectNode body = mapper.createObjectNode();
            body.put("model", request.model());
            // Non-streaming, so the server answers with a single JSON object, which is what
            // parseOllamaResponse reads.
            body.put("stream", false);

            ArrayNode messagesNode = mapper.createArrayNode();
            for (LlmClient.LlmRequest.Message msg : request.messages()) {
                ObjectNode m = mapper.createObjectNode();
                m.put("role", msg.role());
                m.put("content", msg.content());
                messagesNode.add(m);
            }
            body.set("messages", messagesNode);

            // Ollama options: limit tokens + context window
            ObjectNode options = mapper.createObjectNode();
            options.put("temperature", request.temperature());
            // Cap generated tokens at 256
            int numPredict = Math.min(request.maxTokens(), 256);
            // For example, maxTokens 1024 becomes 256, while 100 stays 100.
            options.put("num_predict", numPredict);
            // Fixed context window of 2048 tokens
            options.put("num_ctx", 2048);
            // Use half the available CPU threads, at least two
            int cpuCount = Runtime.getRuntime().availableProcessors();
            // For example, 8 processors give 4 threads, while 3 give 3/2 = 1, raised to the floor
            // of 2.
            options.put("num_thread", Math.max(2, cpuCount / 2));
            body.set("options", options);

            // Keep the model loaded for 30 min between calls
            body.put("keep_alive", "30m");

            String url = baseUrl + "/api/chat";
            log.info("Ollama native request: model='{}', url='{}', num_predict={}, num_ctx=2048",
                    request.model(), url, numPredict);

            HttpRequest httpReq = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .timeout(timeout)
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                    .build();

            HttpResponse<String> resp = httpClient.send(httpReq,
                    HttpResponse.BodyHandlers.ofString());

            // Any status of 400 or more becomes an LlmException carrying the status code and the
            // raw response body.
            if (resp.statusCode() >= 400) {
                throw new LlmClient.LlmException("Ollama API error " + resp.statusCode() + ": " + resp.body(),
                        resp.statusCode());
            }

            return parseOllamaResponse(resp.body(), mapper);

        } catch (LlmClient.LlmException e) {
            // Rethrown unchanged, including those from parseOllamaResponse, so the generic catch
            // below does not wrap them again.
            throw e;
        } catch (HttpTimeoutException e) {
            // Timeouts get status -1 and a message with the configured timeout in whole seconds.
            // This catch must come before the generic Exception catch, which would otherwise
            // swallow it.
            throw new LlmClient.LlmException(
                    "Ollama request timed out after " + timeout.toSeconds() + "s", -1);
        } catch (Exception e) {
            // Restores the interrupt flag before wrapping, so callers can still see the thread was
            // interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new LlmClient.LlmException("Ollama API call failed: " + e.getMessage(), e);
        }
    }

    private LlmClient.LlmResponse parseOllamaResponse(String body, ObjectMapper mapper) {
        try {
            // path() returns a missing node instead of null, so absent fields become empty text or
            // 0 rather than failing; only unreadable JSON throws here.
            JsonNode root = mapper.readTree(body);
            JsonNode message = root.path("message");
            String content = message.path("content").asText("");
            int promptTokens = root.path("prompt_eval_count").asInt(0);
            int completionTokens = root.path("eval_count").asInt(0);

            // Log Ollama timing breakdown
            long totalDurationNs = root.path("total_duration").asLong(0);
            long loadDurationNs  = root.path("load_duration").asLong(0);
            long evalDurationNs  = root.path("eval_duration").asLong(0);
            // Durations are nanoseconds, so 2_500_000_000 logs as 2500 ms. The rate uses long
            // arithmetic and is 0 when eval_duration is 0; for example, 128 tokens over
            // 2_000_000_000 ns gives 64 tok/s.
            if (totalDurationNs > 0) {
                log.info("Ollama perf: total={}ms, load={}ms, eval={}ms, tokens={} ({} tok/s)",
                        totalDurationNs / 1_000_000,
                        loadDurationNs / 1_000_000,
                        evalDurationNs / 1_000_000,
                        completionTokens,
                        evalDurationNs > 0 ? completionTokens * 1_000_000_000L / evalDurationNs : 0);
            }

            // No tool calls are parsed, and the finish reason is fixed to "stop" whatever the
            // server reported.
            return new LlmClient.LlmResponse(content, List.of(), "stop",
                    new LlmClient.LlmResponse.Usage(promptTokens, completionTokens));
        } catch (Exception e) {
            throw new LlmClient.LlmException("Failed to parse Ollama response: " + e.getMessage(), e);
        }
    }
}
