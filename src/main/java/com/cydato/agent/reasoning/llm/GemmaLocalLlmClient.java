package com.cydato.agent.reasoning.llm;

import com.cydato.core.engine.ai.GemmaSentinel;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LlmClient adapter that runs short prompts on a local Gemma
 * inference handle and escalates complex prompts to a secondary (cloud)
 * LLM.
 *
 * <p>Implements the {@link LlmClient} interface for drop-in compatibility.
 * The {@code GemmaSentinel} handle returns an integer token ID per step; each
 * generated token is mapped to a printable character.</p>
 *
 * <p><b>Decision logic:</b></p>
 * <ul>
 *   <li>Prompts within the {@code maxLocalTokens} estimated token budget that don't
 *       match complex-query patterns, and either contain a simple-query keyword or
 *       are short, are processed locally through Gemma.</li>
 *   <li>Other prompts, or prompts whose local inference fails, are escalated:
 *       the client returns a special "ESCALATE" signal response, and the caller
 *       should route the request to a cloud LLM.</li>
 * </ul>
 *
 * @see LlmClient
 * @see HttpLlmClient
 */
public class GemmaLocalLlmClient implements LlmClient {

    private static final Logger log = LoggerFactory.getLogger(GemmaLocalLlmClient.class);

    /** Signal returned when a prompt is escalated to the cloud. */
    public static final String ESCALATE_SIGNAL = "ESCALATE";

    /**
     * Keywords indicating a simple query that Gemma can handle locally.
     * These patterns target classification, extraction, and short-form tasks.
     */
    private static final Set<String> SIMPLE_KEYWORDS = Set.of(
            "classify", "extract", "filter", "yes/no", "true/false",
            "label", "category", "detect", "match", "select",
            "is this", "does this", "which", "pick", "choose"
    );

    /** Patterns indicating complex queries that should be escalated. */
    private static final Pattern COMPLEX_PATTERN = Pattern.compile(
            "(?i)(explain in detail|step[- ]by[- ]step|write a|generate|create a|"
            + "summarize the following|analyze in depth|compare and contrast|"
            + "implement|refactor|debug|translate the following)"
    );

    private final GemmaSentinel gemma;
    private final int maxLocalTokens;
    private final int maxOutputTokens;

    /** Metrics: local inferences performed. */
    private final AtomicLong localInferences = new AtomicLong(0);
    /** Metrics: requests escalated to cloud. */
    private final AtomicLong escalatedToCloud = new AtomicLong(0);
    /** Metrics: total local inference latency in nanoseconds. */
    private final AtomicLong totalLocalLatencyNanos = new AtomicLong(0);

    /**
     * Creates a Gemma local LLM client.
     *
     * @param gemma           the Gemma inference handle (must not be null)
     * @param maxLocalTokens  maximum approximate token count for local processing
     * @param maxOutputTokens maximum number of generated tokens per inference
     */
    public GemmaLocalLlmClient(GemmaSentinel gemma, int maxLocalTokens, int maxOutputTokens) {
        this.gemma = Objects.requireNonNull(gemma, "gemma");
        // Non-positive limits fall back to 100 input tokens and 64 output tokens.
        this.maxLocalTokens = maxLocalTokens > 0 ? maxLocalTokens : 100;
        this.maxOutputTokens = maxOutputTokens > 0 ? maxOutputTokens : 64;
    }

    /**
     * Creates a Gemma local LLM client with default token limits.
     *
     * @param gemma the Gemma inference handle
     */
    public GemmaLocalLlmClient(GemmaSentinel gemma) {
        this(gemma, 100, 64);
    }

    @Override
    public LlmResponse chatCompletion(LlmRequest request) {
        // Extract the last user message as the prompt to evaluate
        String userPrompt = extractUserPrompt(request.messages());

        // A null or blank prompt counts as simple and runs locally, seeded only by the BOS token.
        if (!isSimpleQuery(userPrompt)) {
            escalatedToCloud.incrementAndGet();
            log.debug("Escalating complex query to cloud provider (tokens ~{}, prompt length {})",
                    estimateTokenCount(userPrompt), userPrompt.length());
            return escalateResponse();
        }

        // Run local inference
        long startNanos = System.nanoTime();
        try {
            String generated = runLocalInference(userPrompt, request.maxTokens());
            long elapsedNanos = System.nanoTime() - startNanos;
            localInferences.incrementAndGet();
            totalLocalLatencyNanos.addAndGet(elapsedNanos);

            long latencyMs = elapsedNanos / 1_000_000;
            log.debug("Local Gemma inference completed in {}ms, generated {} chars",
                    latencyMs, generated.length());

            int inputTokens = estimateTokenCount(userPrompt);
            int outputTokens = estimateTokenCount(generated);

            return new LlmResponse(
                    generated,
                    List.of(),
                    "end_turn",
                    new LlmResponse.Usage(inputTokens, outputTokens)
            );
        } catch (Exception e) {
            // A failed run adds no latency, as it is not counted in localInferences either.
            // Any exception during local generation becomes an escalation response rather than
            // propagating to the caller.
            log.warn("Local Gemma inference failed, escalating: {}", e.getMessage());
            escalatedToCloud.incrementAndGet();
            return escalateResponse();
        }
    }

    /**
     * Determines if a prompt is simple enough for local inference.
     *
     * <p>A query is considered simple if it is null or blank, or if:</p>
     * <ul>
     *   <li>Its token count is within the configured limit</li>
     *   <li>It does NOT match any complex-query patterns</li>
     *   <li>It contains at least one simple-query keyword OR is short enough</li>
     * </ul>
     *
     * @param prompt the prompt text to evaluate
     * @return true if the query can be handled by Gemma locally
     */
    public boolean isSimpleQuery(String prompt) {
        if (prompt == null || prompt.isBlank()) return true;

        // The default limit of 100 tokens allows prompts up to 400 characters.
        int estimatedTokens = estimateTokenCount(prompt);

        // Too long for local processing
        if (estimatedTokens > maxLocalTokens) return false;

        // Check for complex patterns that need cloud reasoning
        if (COMPLEX_PATTERN.matcher(prompt).find()) return false;

        // Check for simple-query keywords
        String lower = prompt.toLowerCase();
        // The complex check runs first, so "classify this step by step" escalates despite the
        // keyword. Keywords match as substrings, so "selected" matches "select". Without a
        // keyword, a prompt must stay under 50 estimated tokens (at most 196 characters) to stay
        // local.
        for (String keyword : SIMPLE_KEYWORDS) {
            if (lower.contains(keyword)) return true;
        }

        // Short prompts without explicit complex patterns are handled locally
        return estimatedTokens < 50;
    }

    /**
     * Runs inference using the Gemma handle for a prompt.
     *
     * <p>The prompt tokens are fed first; the token returned after the last prompt
     * token seeds generation of up to the requested number of output tokens.
     */
    private String runLocalInference(String prompt, int requestedMaxTokens) {
        // The request can lower the output cap but never raise it. Requesting 10 yields 10, while
        // 0 or 200 yields 64 with the default cap.
        int maxTokens = Math.min(
                requestedMaxTokens > 0 ? requestedMaxTokens : maxOutputTokens,
                maxOutputTokens
        );

        GemmaSentinel.GemmaConfig config = gemma.config();

        // Reset cache for a fresh generation
        synchronized (gemma) {
            // Locking the shared handle keeps reset, prompt feeding and generation from
            // interleaving with another caller, because the position and cache state belong to the
            // handle.
            gemma.reset();

            // Encode the prompt: feed each character as a token position
            int[] promptTokens = encodePrompt(prompt, config.vocabSize());
            // With an empty prompt, no feeding step runs and generation starts from the BOS token.
            int lastToken = config.bosToken();
            int pos = 0;

            // Feed prompt tokens
            for (int promptToken : promptTokens) {
                // Each prompt step's output is overwritten; only the output after the last prompt
                // character seeds generation.
                lastToken = gemma.nextToken(promptToken, pos);
                pos++;
            }

            // Generate output tokens
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < maxTokens; i++) {
                int nextToken = gemma.nextToken(lastToken, pos);
                pos++;

                // EOS ends generation before anything is appended, so it never appears in the
                // output.
                if (nextToken == config.eosToken()) break;

                // Map token to printable character
                char c = (char) (nextToken % 128);
                // The token is reduced modulo 128, e.g. 200 becomes 72 ('H'). Non-printable
                // results become spaces, and so do negative token IDs.
                if (c >= 32 && c < 127) {
                    output.append(c);
                } else {
                    output.append(' ');
                }

                lastToken = nextToken;
            }

            // strip drops leading and trailing spaces, so the output can be shorter than the
            // number of generated tokens.
            return output.toString().strip();
        }
    }

    /**
     * Encodes a prompt string as a sequence of token IDs.
     * Each character is mapped to its char code modulo vocab size.
     */
    private int[] encodePrompt(String prompt, int vocabSize) {
        int[] tokens = new int[prompt.length()];
        for (int i = 0; i < prompt.length(); i++) {
            // Example: 'a' (97) with vocabSize 64 becomes 33. A vocabSize of 0 throws
            // ArithmeticException, which chatCompletion turns into an escalation.
            tokens[i] = Math.abs(prompt.charAt(i) % vocabSize);
        }
        return tokens;
    }

    /**
     * Estimates token count as roughly one token per four characters (at least 1 for non-empty text).
     *
     * @param text input text
     * @return estimated token count
     */
    static int estimateTokenCount(String text) {
        if (text == null || text.isEmpty()) return 0;
        // 1 to 4 characters count as 1 token, 5 count as 2, and 400 count as 100.
        return Math.max(1, (text.length() + 3) / 4);
    }

    /**
     * Extracts the last user message content from the request.
     * Returns the content of the last message with role "user",
     * or the last message if no user message exists.
     */
    private String extractUserPrompt(List<LlmRequest.Message> messages) {
        if (messages == null || messages.isEmpty()) return "";

        // The search runs from the newest message backwards, and the role match ignores case.
        for (int i = messages.size() - 1; i >= 0; i--) {
            LlmRequest.Message msg = messages.get(i);
            if ("user".equalsIgnoreCase(msg.role())) {
                return msg.content() != null ? msg.content() : "";
            }
        }

        // Fallback: use last message
        LlmRequest.Message last = messages.getLast();
        // If no message has the role "user", the newest message of any role is used, and null
        // content becomes an empty string.
        return last.content() != null ? last.content() : "";
    }

    /**
     * Builds an escalation response signaling the caller to route to cloud.
     */
    private LlmResponse escalateResponse() {
        return new LlmResponse(
                ESCALATE_SIGNAL,
                List.of(),
                "escalated",
                new LlmResponse.Usage(0, 0)
        );
    }

    /**
     * Returns true if the given response is an escalation signal.
     * Callers can check this to route to a cloud LLM instead.
     *
     * @param response the LLM response to check
     * @return true if this response indicates escalation
     */
    public static boolean isEscalated(LlmResponse response) {
        // Both fields must match, so a local generation whose text is "ESCALATE" still has stop
        // reason "end_turn" and is not treated as an escalation.
        return response != null
                && ESCALATE_SIGNAL.equals(response.content())
                && "escalated".equals(response.stopReason());
    }

    // --- Metrics ---

    /** Returns the total number of local inferences performed. */
    public long getLocalInferences() { return localInferences.get(); }

    /** Returns the total number of requests escalated to cloud. */
    public long getEscalatedToCloud() { return escalatedToCloud.get(); }

    /**
     * Returns the average local inference latency in milliseconds.
     * Returns 0.0 if no local inferences have been performed.
     */
    public double getAvgLocalLatencyMs() {
        long count = localInferences.get();
        if (count == 0) return 0.0;
        // Nanoseconds are converted to milliseconds before dividing by the count of successful
        // local runs.
        return (totalLocalLatencyNanos.get() / 1_000_000.0) / count;
    }

    /** Returns the configured maximum token count for local processing. */
    public int getMaxLocalTokens() { return maxLocalTokens; }

    /** Returns the configured maximum output tokens for local generation. */
    public int getMaxOutputTokens() { return maxOutputTokens; }
}
