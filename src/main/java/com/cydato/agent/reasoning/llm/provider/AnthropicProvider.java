/*
 * Turns an LlmClient.LlmRequest into a Messages API call and its reply into an
 * LlmClient.LlmResponse. Both the plain and the streaming call build the JSON body with
 * buildRequest, send it through the given HttpClient inside ProviderCalls.call, and check the HTTP
 * status before reading a reply. The plain call reads the finished content blocks. The streaming
 * call reads server-sent events line by line: it forwards each text delta as it arrives, gathers
 * tool input fragments per block index, and tracks usage and the stop reason. It builds the same
 * response shape only after message_stop.
 */
package com.cydato.agent.reasoning.llm.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cydato.agent.reasoning.llm.LlmClient;
import com.cydato.agent.reasoning.llm.LlmProvider;
import com.cydato.agent.reasoning.llm.StreamingLlmClient;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anthropic Messages API provider, with server-sent-event streaming.
 * System messages go into the top-level {@code system} field; the key is sent as {@code x-api-key}.
 */
public class AnthropicProvider implements LlmProvider {

    private static final Logger log = LoggerFactory.getLogger(AnthropicProvider.class);
    /**
     * Used whenever the constructor gets a null or blank base URL.
     */
    private static final String DEFAULT_BASE_URL = "https://api.anthropic.com/v1/messages";
    /**
     * Sent as the anthropic-version header on every request, with or without a key.
     */
    private static final String API_VERSION = "2023-06-01";
    /**
     * Handed to addAuthHeaders by buildRequest; no x-api-key header is sent when
     * ProviderCalls.hasKey rejects it.
     */
    private final String apiKey;
    private final String baseUrl;

    public AnthropicProvider(String apiKey, String baseUrl) {
        this.apiKey = apiKey;
        this.baseUrl = (baseUrl != null && !baseUrl.isBlank()) ? baseUrl : DEFAULT_BASE_URL;
    }

    @Override public String name() { return "anthropic"; }
    @Override public String defaultBaseUrl() { return DEFAULT_BASE_URL; }
    @Override public boolean supportsStreaming() { return true; }

    @Override
    public void addAuthHeaders(String apiKey, HttpRequest.Builder builder) {
        builder.header("anthropic-version", API_VERSION);
        if (ProviderCalls.hasKey(apiKey)) {
            builder.header("x-api-key", apiKey);
        }
    }

    @Override
    public LlmClient.LlmResponse chatCompletion(LlmClient.LlmRequest request, HttpClient httpClient,
                                                ObjectMapper mapper, Duration timeout) {
        return ProviderCalls.call("Anthropic", timeout, () -> {
            HttpResponse<String> resp = httpClient.send(buildRequest(request, mapper, timeout, false),
                    HttpResponse.BodyHandlers.ofString());
            // The status is checked before the body is parsed as a reply.
            ProviderCalls.checkStatus("Anthropic", resp.statusCode(), resp.body());
            JsonNode root = mapper.readTree(resp.body());
            StringBuilder text = new StringBuilder();
            List<LlmClient.LlmResponse.ToolCallResponse> toolCalls = new ArrayList<>();
            // Content blocks are read in order and text blocks are joined with no separator, so
            // blocks "Hi" and " there" give "Hi there"; block types other than text and tool_use
            // are ignored.
            for (JsonNode block : root.path("content")) {
                switch (block.path("type").asText()) {
                    case "text" -> text.append(block.path("text").asText());
                    case "tool_use" -> toolCalls.add(new LlmClient.LlmResponse.ToolCallResponse(
                            block.path("id").asText(""), block.path("name").asText(),
                            ProviderCalls.arguments(block.path("input"), mapper)));
                    default -> { }
                }
            }
            JsonNode usage = root.path("usage");
            // A missing stop_reason reads as end_turn and missing token counts as 0.
            return new LlmClient.LlmResponse(text.toString(), List.copyOf(toolCalls),
                    root.path("stop_reason").asText("end_turn"),
                    new LlmClient.LlmResponse.Usage(usage.path("input_tokens").asInt(0),
                            usage.path("output_tokens").asInt(0)));
        });
    }

    /**
     * Streams the reply: each text delta goes to the consumer as {@code StreamChunk.text}, and
     * {@code message_stop} as {@code StreamChunk.end}. Tool input arrives as JSON fragments and is
     * parsed when the stream is complete.
     */
    @Override
    public LlmClient.LlmResponse chatCompletionStream(LlmClient.LlmRequest request, HttpClient httpClient,
                                                      ObjectMapper mapper, Duration timeout,
                                                      Consumer<StreamingLlmClient.StreamChunk> chunkConsumer) {
        return ProviderCalls.call("Anthropic", timeout, () -> {
            // ofLines reads the body lazily; the try block below closes the line stream on every
            // path.
            HttpResponse<Stream<String>> resp = httpClient.send(buildRequest(request, mapper, timeout, true),
                    HttpResponse.BodyHandlers.ofLines());
            try (Stream<String> lines = resp.body()) {
                // On an error status the remaining lines are joined into one body so that
                // checkStatus sees the whole error text.
                if (resp.statusCode() >= 400) {
                    ProviderCalls.checkStatus("Anthropic", resp.statusCode(), lines.collect(Collectors.joining("\n")));
                }
                StringBuilder text = new StringBuilder();
                // Tool blocks by block index, in block order.
                Map<Integer, ToolBlock> tools = new TreeMap<>();
                // Kept when no message_delta carries a stop reason.
                String stopReason = "end_turn";
                int in = 0, out = 0;
                boolean stopped = false;
                // Lines after message_stop are not read.
                for (Iterator<String> it = lines.iterator(); it.hasNext() && !stopped; ) {
                    String line = it.next();
                    // Only data lines carry JSON; event lines and blank separators are skipped,
                    // and substring(5) removes the "data:" prefix.
                    if (!line.startsWith("data:")) continue;
                    JsonNode ev = mapper.readTree(line.substring(5).trim());
                    JsonNode delta = ev.path("delta");
                    switch (ev.path("type").asText()) {
                        // Input tokens arrive only with message_start; output tokens come later in
                        // message_delta.
                        case "message_start" -> in = ev.path("message").path("usage").path("input_tokens").asInt(0);
                        case "content_block_start" -> {
                            JsonNode block = ev.path("content_block");
                            // Only tool_use blocks are tracked, since text needs no state beyond
                            // the shared builder.
                            if ("tool_use".equals(block.path("type").asText())) {
                                tools.put(ev.path("index").asInt(), new ToolBlock(
                                        block.path("id").asText(""), block.path("name").asText(), new StringBuilder()));
                            }
                        }
                        case "content_block_delta" -> {
                            // Each text delta is added to the full reply and forwarded to the
                            // consumer at once.
                            if ("text_delta".equals(delta.path("type").asText())) {
                                text.append(delta.path("text").asText());
                                chunkConsumer.accept(StreamingLlmClient.StreamChunk.text(delta.path("text").asText()));
                            } else if (tools.containsKey(ev.path("index").asInt())) {
                                tools.get(ev.path("index").asInt()).input().append(delta.path("partial_json").asText());
                            }
                        }
                        case "message_delta" -> {
                            // Each message_delta may replace the stop reason and output count; a
                            // field that is absent keeps the earlier value.
                            stopReason = delta.path("stop_reason").asText(stopReason);
                            out = ev.path("usage").path("output_tokens").asInt(out);
                        }
                        case "message_stop" -> stopped = true;
                        // An error event aborts the stream with status -1.
                        case "error" -> throw new LlmClient.LlmException(
                                "Anthropic stream error: " + ev.path("error").path("message").asText(), -1);
                        default -> { }
                    }
                }
                // A stream that ends without message_stop throws, and the consumer never receives
                // the end chunk.
                if (!stopped) {
                    throw new LlmClient.LlmException("Anthropic stream ended before message_stop", -1);
                }
                chunkConsumer.accept(StreamingLlmClient.StreamChunk.end());
                List<LlmClient.LlmResponse.ToolCallResponse> toolCalls = new ArrayList<>();
                // The TreeMap keeps tools in block index order; fragments such as {"city": and
                // "Paris"} are joined into one string and passed to ProviderCalls.arguments as a
                // text node.
                for (ToolBlock t : tools.values()) {
                    toolCalls.add(new LlmClient.LlmResponse.ToolCallResponse(t.id(), t.name(),
                            ProviderCalls.arguments(mapper.getNodeFactory().textNode(t.input().toString()), mapper)));
                }
                return new LlmClient.LlmResponse(text.toString(), List.copyOf(toolCalls), stopReason,
                        new LlmClient.LlmResponse.Usage(in, out));
            }
        });
    }

    /** A streamed tool_use block: its input JSON arrives in fragments. */
    private record ToolBlock(String id, String name, StringBuilder input) {}

    private HttpRequest buildRequest(LlmClient.LlmRequest request, ObjectMapper mapper, Duration timeout,
                                     boolean stream) throws Exception {
        ObjectNode body = mapper.createObjectNode();
        body.put("model", request.model());
        // max_tokens is mandatory in the Messages API.
        body.put("max_tokens", request.maxTokens());
        body.put("temperature", request.temperature());
        // All system messages are merged into the one system field, separated by a blank line, so
        // "A" and "B" become "A\n\nB".
        StringBuilder system = new StringBuilder();
        ArrayNode messages = body.putArray("messages");
        for (LlmClient.LlmRequest.Message msg : request.messages()) {
            if ("system".equals(msg.role())) {
                if (!system.isEmpty()) system.append("\n\n");
                system.append(msg.content());
            } else {
                // Every non-system message keeps its role and its position among the others.
                messages.addObject().put("role", msg.role()).put("content", msg.content());
            }
        }
        // The system field is left out when there is no system message.
        if (!system.isEmpty()) body.put("system", system.toString());
        // The tools array is left out when the request has no tools.
        if (request.tools() != null && !request.tools().isEmpty()) {
            ArrayNode tools = body.putArray("tools");
            for (LlmClient.LlmRequest.ToolSpec tool : request.tools()) {
                // Each ToolSpec becomes a name, a description and its schema as input_schema.
                tools.addObject().put("name", tool.name()).put("description", tool.description())
                        .set("input_schema", mapper.valueToTree(tool.inputSchema()));
            }
        }
        // The stream flag is set only for chatCompletionStream.
        if (stream) body.put("stream", true);

        // The log line holds the model and URL but not the key.
        log.debug("Anthropic request: model='{}', url='{}', stream={}", request.model(), baseUrl, stream);
        // Headers are added to the builder before build, because the built HttpRequest cannot be
        // changed.
        HttpRequest.Builder builder = ProviderCalls.jsonPost(baseUrl, mapper.writeValueAsString(body), timeout);
        addAuthHeaders(apiKey, builder);
        return builder.build();
    }
}
