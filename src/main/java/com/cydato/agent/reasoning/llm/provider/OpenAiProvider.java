/*
 * Builds an OpenAI-style chat-completions JSON body from an LlmRequest, POSTs it to the configured
 * URL and maps the first choice of the reply to an LlmResponse. The whole call runs inside
 * ProviderCalls.call, which turns timeouts and other failures into LlmException. Error statuses
 * are raised before any parsing. The only state is the key and URL fixed at construction.
 */
package com.cydato.agent.reasoning.llm.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmProvider;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAI chat-completions provider. Also the delegate of {@link VllmProvider} and
 * {@link SglangProvider}, which hand it their full endpoint URL, so the request is POSTed to the
 * base URL exactly as given.
 */
public class OpenAiProvider implements LlmProvider {

    private static final Logger log = LoggerFactory.getLogger(OpenAiProvider.class);
    private static final String DEFAULT_BASE_URL = "https://api.openai.com/v1/chat/completions";
    private final String apiKey;
    private final String baseUrl;

    public OpenAiProvider(String apiKey, String baseUrl) {
        this.apiKey = apiKey;
        // A null or blank base URL falls back to the public OpenAI endpoint, so passing "" is the
        // same as passing null.
        this.baseUrl = (baseUrl != null && !baseUrl.isBlank()) ? baseUrl : DEFAULT_BASE_URL;
    }

    @Override public String name() { return "openai"; }
    @Override public String defaultBaseUrl() { return DEFAULT_BASE_URL; }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        // The "not-needed" placeholder of the local OpenAI-compatible servers is no key.
        if (ProviderCalls.hasKey(apiKey)) {
            // Only a real key reaches the interface default, so a null, blank or placeholder key
            // leaves the request without auth headers.
            LlmProvider.super.addAuthHeaders(apiKey, builder);
        }
    }

    @Override
    public LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request, HttpClient httpClient,
                                                ObjectMapper mapper, Duration timeout) {
        // An LlmException thrown inside keeps its status, a timeout becomes status -1, and any
        // other exception is wrapped.
        return ProviderCalls.call("OpenAI", timeout, () -> {
            ObjectNode body = mapper.createObjectNode();
            body.put("model", request.model());
            ArrayNode messages = body.putArray("messages");
            for (LlmClient.LlmRequest.Message msg : request.messages()) {
                messages.addObject().put("role", msg.role()).put("content", msg.content());
            }
            body.put("temperature", request.temperature());
            body.put("max_tokens", request.maxTokens());
            // Tools are sent only when there are some; an empty list is rejected by the API.
            if (request.tools() != null && !request.tools().isEmpty()) {
                ArrayNode tools = body.putArray("tools");
                for (LlmClient.LlmRequest.ToolSpec tool : request.tools()) {
                    // putObject returns the inner node, so fn is the "function" object inside
                    // {"type":"function","function":{...}}.
                    ObjectNode fn = tools.addObject().put("type", "function").putObject("function");
                    fn.put("name", tool.name());
                    fn.put("description", tool.description());
                    fn.set("parameters", mapper.valueToTree(tool.inputSchema()));
                }
            }

            log.debug("OpenAI request: model='{}', url='{}'", request.model(), baseUrl);
            HttpRequest.Builder builder = ProviderCalls.jsonPost(baseUrl, mapper.writeValueAsString(body), timeout);
            // The key comes from the constructor, not the request, and must be added before
            // build() freezes the request.
            addAuthHeaders(apiKey, builder);
            HttpResponse<String> resp = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // Checking first means an error body is reported as text rather than failing as
            // unparsable JSON.
            ProviderCalls.checkStatus("OpenAI", resp.statusCode(), resp.body());
            return parseResponse(mapper.readTree(resp.body()), mapper);
        });
    }

    private LlmClient.LlmResponse parseResponse(JsonNode root, ObjectMapper mapper) throws Exception {
        // path never returns null, so an absent choices field and an empty choices array both end
        // as a missing node here.
        JsonNode choice = root.path("choices").path(0);
        if (choice.isMissingNode()) {
            throw new LlmClient.LlmException("OpenAI response has no choices: " + root, -1);
        }
        JsonNode message = choice.path("message");
        List<LlmClient.LlmResponse.ToolCallResponse> toolCalls = new ArrayList<>();
        // Iterating a missing node yields nothing, so a reply without tool_calls gives an empty
        // list.
        for (JsonNode tc : message.path("tool_calls")) {
            JsonNode fn = tc.path("function");
            // A missing id becomes ""; arguments may arrive as an object or as a JSON string,
            // which ProviderCalls.arguments both accepts.
            toolCalls.add(new LlmClient.LlmResponse.ToolCallResponse(tc.path("id").asText(""),
                    fn.path("name").asText(), ProviderCalls.arguments(fn.path("arguments"), mapper)));
        }
        // content is null in a tools-only reply; it is passed on as "".
        String content = message.path("content").isTextual() ? message.path("content").asText() : "";
        JsonNode usage = root.path("usage");
        // A missing finish_reason reads as "stop" and missing usage counts read as 0.
        return new LlmClient.LlmResponse(content, List.copyOf(toolCalls),
                choice.path("finish_reason").asText("stop"),
                new LlmClient.LlmResponse.Usage(usage.path("prompt_tokens").asInt(0),
                        usage.path("completion_tokens").asInt(0)));
    }
}
