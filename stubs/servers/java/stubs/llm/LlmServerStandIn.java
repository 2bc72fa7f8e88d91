package stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the outside LLM servers; it is not a model. One loopback HTTP server answers
 * <ul>
 *   <li>OpenAI-style chat completions ({@code POST /v1/chat/completions}, {@code GET /v1/models}),
 *       as served by OpenAI, vLLM and SGLang;</li>
 *   <li>Anthropic messages ({@code POST /v1/messages}), with server-sent events when
 *       {@code "stream": true};</li>
 *   <li>Ollama ({@code POST /api/chat}, {@code GET /api/tags}).</li>
 * </ul>
 * Each reply is computed from the request: the offered tools whose names occur in the last user
 * message are called, with the fields of that message (when it is a JSON object) that their
 * schema names. When the last user message is an agent's event context (JSON with
 * {@code event_type}), the tools and the agent's {@code available_actions} are matched against
 * the event {@code payload}, and the text is the JSON answer
 * {@code {reasoning, tool_calls, actions, confidence}} derived from the event. Otherwise the text
 * restates the message. Token counts are word counts.
 * <p>Errors on demand: a last user message containing {@code FAIL-<status>} (e.g. {@code FAIL-503})
 * is answered with that status; {@link #failNext} fails the next requests; {@link #requireKey}
 * answers 401 to requests without that key. The models listed are those asked for so far.
 * <p>Run: {@code stubs.llm.LlmServerStandIn [port]} (port 0 or none picks a free one).
 */
public final class LlmServerStandIn implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern FAIL = Pattern.compile("FAIL-(\\d{3})");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Set<String> models = new ConcurrentSkipListSet<>();
    private final AtomicInteger chatRequests = new AtomicInteger();
    private final AtomicInteger failCount = new AtomicInteger();
    private volatile int failStatus;
    private volatile String requiredKey;

    private LlmServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port. */
    public static LlmServerStandIn start(int port) throws IOException {
        return new LlmServerStandIn(port);
    }

    public static void main(String[] args) throws Exception {
        LlmServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LLM server stand-in on " + s.url()
                + " (OpenAI /v1/chat/completions, Anthropic /v1/messages, Ollama /api/chat)");
        Thread.currentThread().join();
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }

    /** Number of chat requests received (all APIs), failed ones included. */
    public int chatRequests() { return chatRequests.get(); }

    /** The next {@code count} chat requests are answered with {@code status}. */
    public void failNext(int status, int count) {
        failStatus = status;
        failCount.set(count);
    }

    /** Chat requests without this key ({@code Authorization: Bearer} or {@code x-api-key}) get 401; null lifts it. */
    public void requireKey(String key) { requiredKey = key; }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.equals("/v1/models")) {
                ObjectNode list = MAPPER.createObjectNode().put("object", "list");
                models.forEach(m -> list.withArray("data").addObject().put("id", m).put("object", "model"));
                send(ex, 200, list);
            } else if ("GET".equals(method) && path.equals("/api/tags")) {
                ObjectNode tags = MAPPER.createObjectNode();
                tags.putArray("models");
                models.forEach(m -> tags.withArray("models").addObject().put("name", m).put("model", m));
                send(ex, 200, tags);
            } else if ("POST".equals(method) && Set.of("/v1/chat/completions", "/v1/messages", "/api/chat").contains(path)) {
                chat(ex, path);
            } else {
                send(ex, 404, error("no such endpoint: " + method + " " + path));
            }
        }
    }

    private void chat(HttpExchange ex, String path) throws IOException {
        chatRequests.incrementAndGet();
        JsonNode body;
        try {
            body = MAPPER.readTree(ex.getRequestBody());
        } catch (IOException e) {
            send(ex, 400, error("body is not JSON: " + e.getMessage()));
            return;
        }
        boolean anthropic = path.equals("/v1/messages");
        String key = anthropic ? ex.getRequestHeaders().getFirst("x-api-key")
                : bearer(ex.getRequestHeaders().getFirst("Authorization"));
        if (requiredKey != null && !path.equals("/api/chat") && !requiredKey.equals(key)) {
            send(ex, 401, error("invalid or missing API key"));
            return;
        }
        if (anthropic && (ex.getRequestHeaders().getFirst("anthropic-version") == null || !body.has("max_tokens"))) {
            send(ex, 400, error("anthropic-version header and max_tokens are required"));
            return;
        }
        if (failCount.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            send(ex, failStatus, error("status " + failStatus + " set on the stand-in"));
            return;
        }
        if (!body.path("model").asText("").isEmpty()) models.add(body.path("model").asText());

        List<JsonNode> messages = new ArrayList<>();
        body.path("messages").forEach(messages::add);
        String lastUser = "";
        int inputWords = words(body.path("system").asText(""));
        for (JsonNode m : messages) {
            inputWords += words(m.path("content").asText(""));
            if ("user".equals(m.path("role").asText())) lastUser = m.path("content").asText("");
        }
        Matcher fail = FAIL.matcher(lastUser);
        if (fail.find()) {
            int status = Integer.parseInt(fail.group(1));
            send(ex, status, error("status " + status + " asked for by the message"));
            return;
        }
        Map<String, JsonNode> tools = new LinkedHashMap<>();
        for (JsonNode t : body.path("tools")) {
            JsonNode fn = t.has("function") ? t.get("function") : t;
            tools.put(fn.path("name").asText(), fn.has("parameters") ? fn.get("parameters") : fn.path("input_schema"));
        }
        Reply reply = reply(lastUser, tools, inputWords);

        switch (path) {
            case "/v1/chat/completions" -> send(ex, 200, openAi(body, reply));
            case "/api/chat" -> send(ex, 200, ollama(body, reply));
            default -> {
                if (body.path("stream").asBoolean(false)) anthropicStream(ex, body, reply);
                else send(ex, 200, anthropic(body, reply));
            }
        }
    }

    // ---- reply computation ----

    private record Reply(String text, List<ObjectNode> toolCalls, int inputTokens, int outputTokens) {}

    private Reply reply(String lastUser, Map<String, JsonNode> tools, int inputWords) {
        JsonNode ctx = parse(lastUser);
        boolean agent = ctx.has("event_type");
        String source = agent ? ctx.path("payload").asText("") : lastUser;
        JsonNode fields = parse(source);

        List<ObjectNode> calls = new ArrayList<>();
        for (var t : tools.entrySet()) {
            if (t.getKey().isEmpty() || !source.contains(t.getKey())) continue;
            ObjectNode input = MAPPER.createObjectNode();
            JsonNode props = t.getValue().path("properties");
            for (Iterator<String> it = fields.fieldNames(); it.hasNext(); ) {
                String f = it.next();
                if (props.isMissingNode() || props.has(f)) input.set(f, fields.get(f));
            }
            calls.add(MAPPER.createObjectNode().put("id", "call_" + calls.size() + "_" + t.getKey())
                    .put("name", t.getKey()).set("input", input));
        }

        String text;
        if (agent) {
            ObjectNode answer = MAPPER.createObjectNode();
            answer.putArray("tool_calls");
            ArrayNode actions = answer.putArray("actions");
            for (JsonNode a : ctx.path("available_actions")) {
                if (!source.contains(a.asText())) continue;
                ObjectNode action = actions.addObject().put("type", a.asText())
                        .put("target", ctx.path("event_topic").asText(""));
                action.putObject("parameters").put("event_type", ctx.path("event_type").asText())
                        .put("event_key", ctx.path("event_key").asText(""));
                action.put("reason", "the payload names " + a.asText());
            }
            int offered = tools.size() + ctx.path("available_actions").size();
            int named = calls.size() + actions.size();
            answer.put("reasoning", "Event '" + ctx.path("event_type").asText() + "' for agent '"
                    + ctx.path("agent_name").asText() + "': the payload names " + named + " of "
                    + offered + " offered tools and actions");
            answer.put("confidence", offered == 0 ? 0.5 : 0.5 + 0.5 * named / offered);
            text = answer.toString();
        } else {
            text = "You wrote " + words(lastUser) + " words: " + lastUser
                    + (calls.isEmpty() ? "" : " (calling " + String.join(", ",
                    calls.stream().map(c -> c.path("name").asText()).toList()) + ")");
        }
        return new Reply(text, calls, inputWords, words(text));
    }

    // ---- API formats ----

    private ObjectNode openAi(JsonNode req, Reply r) {
        ObjectNode res = MAPPER.createObjectNode().put("id", "chatcmpl-" + chatRequests.get())
                .put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000)
                .put("model", req.path("model").asText());
        ObjectNode choice = res.putArray("choices").addObject().put("index", 0);
        ObjectNode msg = choice.putObject("message").put("role", "assistant").put("content", r.text());
        for (ObjectNode c : r.toolCalls()) {
            msg.withArray("tool_calls").addObject().put("id", c.path("id").asText()).put("type", "function")
                    .putObject("function").put("name", c.path("name").asText())
                    .put("arguments", c.path("input").toString());
        }
        choice.put("finish_reason", r.toolCalls().isEmpty() ? "stop" : "tool_calls");
        res.putObject("usage").put("prompt_tokens", r.inputTokens()).put("completion_tokens", r.outputTokens())
                .put("total_tokens", r.inputTokens() + r.outputTokens());
        return res;
    }

    private ObjectNode anthropic(JsonNode req, Reply r) {
        ObjectNode res = MAPPER.createObjectNode().put("id", "msg_" + chatRequests.get()).put("type", "message")
                .put("role", "assistant").put("model", req.path("model").asText());
        ArrayNode content = res.putArray("content");
        content.addObject().put("type", "text").put("text", r.text());
        for (ObjectNode c : r.toolCalls()) {
            content.addObject().put("type", "tool_use").setAll(c);
        }
        res.put("stop_reason", stopReason(r));
        res.putObject("usage").put("input_tokens", r.inputTokens()).put("output_tokens", r.outputTokens());
        return res;
    }

    private void anthropicStream(HttpExchange ex, JsonNode req, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        ObjectNode start = MAPPER.createObjectNode().put("type", "message_start");
        start.putObject("message").put("id", "msg_" + chatRequests.get()).put("type", "message")
                .put("role", "assistant").put("model", req.path("model").asText())
                .putObject("usage").put("input_tokens", r.inputTokens()).put("output_tokens", 0);
        event(out, start);
        event(out, block("content_block_start", 0).set("content_block",
                MAPPER.createObjectNode().put("type", "text").put("text", "")));
        for (String piece : r.text().split("(?<= )")) {
            event(out, block("content_block_delta", 0).set("delta",
                    MAPPER.createObjectNode().put("type", "text_delta").put("text", piece)));
        }
        event(out, block("content_block_stop", 0));
        int index = 1;
        for (ObjectNode c : r.toolCalls()) {
            event(out, block("content_block_start", index).set("content_block", MAPPER.createObjectNode()
                    .put("type", "tool_use").put("id", c.path("id").asText()).put("name", c.path("name").asText())
                    .set("input", MAPPER.createObjectNode())));
            String json = c.path("input").toString();
            for (String part : List.of(json.substring(0, json.length() / 2), json.substring(json.length() / 2))) {
                event(out, block("content_block_delta", index).set("delta", MAPPER.createObjectNode()
                        .put("type", "input_json_delta").put("partial_json", part)));
            }
            event(out, block("content_block_stop", index++));
        }
        ObjectNode delta = MAPPER.createObjectNode().put("type", "message_delta");
        delta.putObject("delta").put("stop_reason", stopReason(r));
        delta.putObject("usage").put("output_tokens", r.outputTokens());
        event(out, delta);
        event(out, MAPPER.createObjectNode().put("type", "message_stop"));
    }

    private ObjectNode ollama(JsonNode req, Reply r) {
        ObjectNode res = MAPPER.createObjectNode().put("model", req.path("model").asText())
                .put("created_at", java.time.Instant.now().toString());
        res.putObject("message").put("role", "assistant").put("content", r.text());
        return res.put("done", true).put("done_reason", "stop")
                .put("prompt_eval_count", r.inputTokens()).put("eval_count", r.outputTokens());
    }

    // ---- helpers ----

    private static String stopReason(Reply r) {
        return r.toolCalls().isEmpty() ? "end_turn" : "tool_use";
    }

    private static ObjectNode block(String type, int index) {
        return MAPPER.createObjectNode().put("type", type).put("index", index);
    }

    private static void event(OutputStream out, ObjectNode data) throws IOException {
        out.write(("event: " + data.path("type").asText() + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static ObjectNode error(String message) {
        ObjectNode e = MAPPER.createObjectNode().put("type", "error");
        e.putObject("error").put("type", "stand_in_error").put("message", message);
        return e;
    }

    private static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static JsonNode parse(String text) {
        try {
            JsonNode n = MAPPER.readTree(text);
            return n != null && n.isObject() ? n : MAPPER.createObjectNode();
        } catch (IOException e) {
            return MAPPER.createObjectNode();
        }
    }

    private static int words(String text) {
        String t = text.strip();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }
}
