package com.cydato.agent.reasoning.llm;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes LLM requests through a cost-optimized pipeline: local Gemma first,
 * escalating to cloud APIs only when necessary.
 *
 * <h3>Routing tiers</h3>
 * <table>
 *   <tr><td>SIMPLE</td><td>Short or classification-style prompts</td>
 *       <td>Gemma local first, OpenAI on escalation</td></tr>
 *   <tr><td>MEDIUM</td><td>Mid-length prompts without complex indicators</td>
 *       <td>Direct to OpenAI</td></tr>
 *   <tr><td>COMPLEX</td><td>Generation, multi-step reasoning or long prompts</td>
 *       <td>Anthropic Claude (fallback: Ollama)</td></tr>
 * </table>
 *
 * <h3>Learning loop</h3>
 * Tracks escalation events per prompt pattern. If Gemma escalates more than
 * {@code ai.llm.routing.escalation.threshold} (default 30%) for a given
 * pattern, prompts of that pattern are routed to a cloud provider
 * without attempting local inference first.
 *
 * <h3>Metrics</h3>
 * Accumulates per-provider request counts and estimated cloud cost.
 */
public class SmartLlmRouter implements LlmClient {

    private static final Logger log = LoggerFactory.getLogger(SmartLlmRouter.class);

    private final GemmaLocalLlmClient gemmaClient;
    private final LlmClient openaiClient;
    private final LlmClient anthropicClient;
    private final LlmClient ollamaClient;

    private final boolean localEnabled;
    private final int localMaxTokens;
    private final double escalationThreshold;

    // ── Complexity classification ────────────────────────────────────────

    /** Complexity tier assigned to each incoming prompt. */
    public enum Complexity { SIMPLE, MEDIUM, COMPLEX }

    // ── Metrics (thread-safe, counts since construction) ─────────────────

    private final AtomicLong localCostMillicents = new AtomicLong(0);
    private final AtomicLong cloudCostMillicents = new AtomicLong(0);
    private final AtomicLong totalRequests = new AtomicLong(0);
    private final AtomicLong gemmaRequests = new AtomicLong(0);
    private final AtomicLong openaiRequests = new AtomicLong(0);
    private final AtomicLong anthropicRequests = new AtomicLong(0);
    private final AtomicLong ollamaRequests = new AtomicLong(0);

    // ── Escalation learning ─────────────────────────────────────────────
    // pattern → [totalAttemptsOnGemma, escalationCount]
    private final ConcurrentHashMap<String, long[]> escalationHistory = new ConcurrentHashMap<>();
    private static final int MAX_PATTERN_ENTRIES = 10_000;

    // ── Constructor ──────────────────────────────────────────────────────

    private SmartLlmRouter(Builder builder) {
        this.gemmaClient = builder.gemmaClient;
        this.openaiClient = builder.openaiClient;
        this.anthropicClient = builder.anthropicClient;
        this.ollamaClient = builder.ollamaClient;
        this.localEnabled = builder.localEnabled;
        this.localMaxTokens = builder.localMaxTokens;
        this.escalationThreshold = builder.escalationThreshold;
    }

    // ── LlmClient interface ─────────────────────────────────────────────

    @Override
    public LlmResponse chatCompletion(LlmRequest request) {
        // Counted before the feature gate and classification, so every call is included even when
        // routing later throws.
        totalRequests.incrementAndGet();

        // Extract the user-facing prompt for complexity estimation
        String userPrompt = extractUserPrompt(request.messages());
        Complexity complexity = estimateComplexity(userPrompt);
        String patternKey = extractPatternKey(userPrompt);

        log.debug("Smart routing: complexity={}, pattern='{}', prompt length={}",
                complexity, patternKey, userPrompt.length());

        // Feature gate: smart routing requires the SMART_LLM_ROUTING feature
        if (!ActivePlan.has(FeatureGate.Feature.SMART_LLM_ROUTING)) {
            log.debug("Smart LLM routing not available on {} plan, using simple route", ActivePlan.get());
            return routeSimple(request, patternKey);
        }

        return switch (complexity) {
            case SIMPLE -> routeSimple(request, patternKey);
            case MEDIUM -> routeMedium(request);
            case COMPLEX -> routeComplex(request);
        };
    }

    // ── Complexity estimation ───────────────────────────────────────────

    /**
     * Classifies a prompt as SIMPLE, MEDIUM, or COMPLEX based on heuristics.
     *
     * <ul>
     *   <li><b>SIMPLE</b> — Empty prompts, at most 30 estimated tokens, or
     *       classification keywords within {@link #localMaxTokens}
     *       estimated tokens</li>
     *   <li><b>COMPLEX</b> — Contains multi-step reasoning or generation
     *       indicators ("explain in detail", "step by step", "write a",
     *       "generate", "implement", ...), or exceeds 200 estimated tokens</li>
     *   <li><b>MEDIUM</b> — Everything else</li>
     * </ul>
     */
    public Complexity estimateComplexity(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return Complexity.SIMPLE;
        }

        // The 30-token check runs before any keyword test, so a short prompt containing "generate"
        // or "debug" is still SIMPLE.
        int tokenEstimate = GemmaLocalLlmClient.estimateTokenCount(prompt);

        // Very short prompts are prime candidates for local classification
        if (tokenEstimate <= 30) {
            return Complexity.SIMPLE;
        }

        String lower = prompt.toLowerCase();

        // Complex indicators: multi-step reasoning, generation, analysis
        boolean hasComplexIndicators = lower.contains("explain in detail")
                || lower.contains("step by step")
                || lower.contains("write a")
                || lower.contains("generate")
                || lower.contains("implement")
                || lower.contains("analyze in depth")
                || lower.contains("compare and contrast")
                || lower.contains("refactor")
                || lower.contains("debug")
                || lower.contains("translate the following");

        // Complex keywords win over simple ones, so a prompt with both "extract" and "implement"
        // is COMPLEX. Matching is by substring, so "debugger" or "regenerate" also count.
        if (hasComplexIndicators) {
            return Complexity.COMPLEX;
        }

        // Simple / classification keywords
        boolean hasSimpleIndicators = lower.contains("classify")
                || lower.contains("extract")
                || lower.contains("filter")
                || lower.contains("yes/no")
                || lower.contains("true/false")
                || lower.contains("label")
                || lower.contains("category")
                || lower.contains("detect")
                || lower.contains("match")
                || lower.contains("select")
                || lower.contains("is this")
                || lower.contains("does this");

        // If it looks simple AND fits in local model budget → SIMPLE
        if (hasSimpleIndicators && tokenEstimate <= localMaxTokens) {
            // Reached only with a simple keyword and at most localMaxTokens estimated tokens
            // (default 100). A keyword prompt above that limit falls through to the length rules.
            return Complexity.SIMPLE;
        }

        // Token-length based fallback
        if (tokenEstimate <= 200) {
            // Prompts of 31 to 200 estimated tokens without complex keywords land here. Above 200
            // they are COMPLEX.
            return Complexity.MEDIUM;
        }

        return Complexity.COMPLEX;
    }

    // ── Routing strategies ──────────────────────────────────────────────

    /** SIMPLE: Gemma local first, OpenAI on escalation. */
    private LlmResponse routeSimple(LlmRequest request, String patternKey) {
        // Also taken for all ungated requests when local is off, so those go to OpenAI first.
        if (!localEnabled || gemmaClient == null) {
            // Local disabled or not configured — go straight to OpenAI
            return routeMedium(request);
        }

        // Check if this pattern has a high escalation rate → auto-escalate
        if (shouldSkipGemma(patternKey)) {
            // Skipped patterns record nothing, so their stats stop changing. The skip stays until
            // resetLearning clears them or the entry is evicted.
            return routeMedium(request);
        }

        LlmResponse localResponse;
        try {
            // Counted before the call, so attempts that throw are still included.
            gemmaRequests.incrementAndGet();
            localResponse = gemmaClient.chatCompletion(request);
        } catch (Exception e) {
            // Any exception, not only LlmException, counts as an escalation for the pattern and
            // falls back to the cloud route.
            log.warn("Gemma local inference failed: {}, falling back", e.getMessage());
            recordEscalation(patternKey, true);
            return routeMedium(request);
        }

        // A cloud failure after escalation goes to the caller; it is no Gemma failure.
        if (GemmaLocalLlmClient.isEscalated(localResponse)) {
            recordEscalation(patternKey, true);
            log.debug("Gemma escalated for pattern '{}', falling back to OpenAI", patternKey);
            return routeMedium(request);
        }

        // Record non-escalation (cost saved)
        recordEscalation(patternKey, false);
        return localResponse;
    }

    /** MEDIUM: Direct to OpenAI. */
    private LlmResponse routeMedium(LlmRequest request) {
        if (openaiClient != null) {
            try {
                openaiRequests.incrementAndGet();
                // Only LlmException triggers the fallback to Anthropic. Other runtime exceptions
                // from the client propagate to the caller.
                LlmResponse response = openaiClient.chatCompletion(request);
                // Prices are dollars per million tokens. See trackCloudCost for the unit
                // conversion.
                trackCloudCost(request, response, 0.15, 0.60);
                return response;
            } catch (LlmException e) {
                log.warn("OpenAI failed (status {}), trying Anthropic: {}", e.getStatusCode(), e.getMessage());
            }
        }
        // Fallback to COMPLEX route
        return routeComplex(request);
    }

    /** COMPLEX: Anthropic Claude first, Ollama fallback. */
    private LlmResponse routeComplex(LlmRequest request) {
        if (anthropicClient != null) {
            try {
                anthropicRequests.incrementAndGet();
                LlmResponse response = anthropicClient.chatCompletion(request);
                trackCloudCost(request, response, 3.0, 15.0);
                return response;
            } catch (LlmException e) {
                log.warn("Anthropic failed (status {}), trying Ollama: {}", e.getStatusCode(), e.getMessage());
            }
        }

        if (ollamaClient != null) {
            try {
                ollamaRequests.incrementAndGet();
                // Ollama is not priced and adds nothing to the cloud cost.
                return ollamaClient.chatCompletion(request);
            } catch (LlmException e) {
                log.error("Ollama fallback also failed (status {}): {}", e.getStatusCode(), e.getMessage());
                // Once Ollama is configured, its failure ends routing and the OpenAI attempt below
                // is never reached.
                throw e; // Last resort — let caller handle
            }
        }

        // Anthropic failed or is absent and no Ollama configured: try OpenAI as last resort
        if (openaiClient != null) {
            // Reached only when Anthropic threw or is absent and no Ollama is configured. This
            // call has no catch, so its LlmException goes to the caller.
            openaiRequests.incrementAndGet();
            LlmResponse response = openaiClient.chatCompletion(request);
            trackCloudCost(request, response, 0.15, 0.60);
            return response;
        }

        // Also hit by a Gemma-only router whenever Gemma escalates or throws.
        throw new LlmException("No LLM providers available for routing", -1);
    }

    // ── Learning / escalation tracking ──────────────────────────────────

    /**
     * Returns true if the escalation rate for this pattern exceeds the
     * configured threshold, meaning we should skip local and go straight to cloud.
     */
    private boolean shouldSkipGemma(String patternKey) {
        // Empty keys come from blank prompts or prompts with no word longer than two characters.
        // They are never tracked.
        if (patternKey.isEmpty()) {
            return false;
        }
        long[] stats = escalationHistory.get(patternKey);
        // stats[0] counts attempts and stats[1] counts escalations. At least 5 attempts are needed
        // before skipping.
        if (stats == null || stats[0] < 5) {
            // Fewer than 5 total attempts — not enough data to make a judgment
            return false;
        }
        double escalationRate = (double) stats[1] / stats[0];
        // The comparison is strict. With the default 0.30, 2 of 5 (0.40) skips, while 3 of 10
        // (0.30) does not.
        boolean skip = escalationRate > escalationThreshold;
        if (skip) {
            log.debug("Auto-skip Gemma for pattern '{}' (escalation rate {}/{}={}%, threshold={}%)",
                    patternKey, stats[1], stats[0],
                    String.format("%.1f", escalationRate * 100),
                    String.format("%.1f", escalationThreshold * 100));
        }
        return skip;
    }

    /**
     * Records an escalation (or non-escalation) event for a prompt pattern.
     */
    private void recordEscalation(String patternKey, boolean escalated) {
        if (patternKey.isEmpty()) {
            return;
        }

        // Evict an entry if map is too large
        if (escalationHistory.size() > MAX_PATTERN_ENTRIES) {
            // Removes whichever key the iterator yields first, not the oldest or least used. Size
            // is checked before the insert, so the map can reach MAX_PATTERN_ENTRIES + 1 entries,
            // and more under concurrent calls.
            var it = escalationHistory.keySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }

        // ConcurrentHashMap runs compute atomically per key, so concurrent updates to one pattern
        // keep every increment. The array is mutated in place.
        escalationHistory.compute(patternKey, (k, stats) -> {
            if (stats == null) {
                stats = new long[]{0, 0};
            }
            stats[0]++;          // total attempts
            if (escalated) {
                stats[1]++;      // escalation count
            }
            return stats;
        });
    }

    // ── Pattern key extraction ──────────────────────────────────────────

    /**
     * Extracts a normalized prompt pattern key: first 3 words longer than
     * two characters of the input prompt, lowercased and joined with underscores.
     *
     * <p>Example: "Extract the error from this log line" → "extract_the_error"
     */
    static String extractPatternKey(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return "";
        }
        // Splits on whitespace after stripping and lowercasing. Punctuation stays attached, so "Is
        // this spam?" gives "this_spam?".
        String[] words = prompt.strip().toLowerCase().split("\\s+");
        StringBuilder key = new StringBuilder();
        int count = 0;
        // Only words of three or more characters count, so "the" is kept while "is", "a" and "of"
        // are dropped.
        for (String word : words) {
            // Skip very short words (articles, prepositions)
            if (word.length() > 2) {
                if (count > 0) {
                    key.append('_');
                }
                key.append(word);
                count++;
                if (count >= 3) {
                    break;
                }
            }
        }
        return key.toString();
    }

    // ── Cost tracking ───────────────────────────────────────────────────

    private void trackCloudCost(LlmRequest request, LlmResponse response,
                                double inputPricePerMillion, double outputPricePerMillion) {
        // Responses without usage data add no cost.
        if (response.usage() == null) {
            return;
        }
        // Converts dollars per million tokens to millicents, where 1 dollar is 100,000 millicents.
        // For example, 2,000 input tokens at 0.15 give 2000 / 1e6 * 0.15 * 100000 = 30 millicents.
        // Each part is truncated to a long, so very small requests can add zero.
        long inputCost = (long) (response.usage().inputTokens() / 1_000_000.0
                * inputPricePerMillion * 100_000);  // Convert to millicents
        long outputCost = (long) (response.usage().outputTokens() / 1_000_000.0
                * outputPricePerMillion * 100_000);
        cloudCostMillicents.addAndGet(inputCost + outputCost);
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private String extractUserPrompt(List<LlmRequest.Message> messages) {
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        // Walk backwards to find the last "user" message
        for (int i = messages.size() - 1; i >= 0; i--) {
            LlmRequest.Message msg = messages.get(i);
            // The role match ignores case. Null content in the chosen message yields an empty
            // prompt.
            if ("user".equalsIgnoreCase(msg.role())) {
                return msg.content() != null ? msg.content() : "";
            }
        }
        // If no user message found, use the last message regardless of role
        LlmRequest.Message last = messages.getLast();
        return last.content() != null ? last.content() : "";
    }

    // ── Metrics accessors ───────────────────────────────────────────────

    /** Total requests routed since construction. */
    public long getTotalRequests() {
        return totalRequests.get();
    }

    /** Requests attempted on Gemma local inference. */
    public long getGemmaRequests() {
        return gemmaRequests.get();
    }

    /** Requests sent to OpenAI. */
    public long getOpenaiRequests() {
        return openaiRequests.get();
    }

    /** Requests sent to Anthropic. */
    public long getAnthropicRequests() {
        return anthropicRequests.get();
    }

    /** Requests routed to Ollama fallback. */
    public long getOllamaRequests() {
        return ollamaRequests.get();
    }

    /** Estimated cloud cost in cents (sum across OpenAI + Anthropic). */
    public double getCloudCostCents() {
        // There are 1,000 millicents per cent, so 30 millicents reads as 0.03 cents.
        return cloudCostMillicents.get() / 1000.0;
    }

    /** Estimated local cost in cents (always zero for local Gemma). */
    public double getLocalCostCents() {
        return 0.0;
    }

    /** Number of unique prompt patterns being tracked for escalation learning. */
    public int getTrackedPatterns() {
        return escalationHistory.size();
    }

    /**
     * Returns the escalation rate for a specific prompt pattern.
     *
     * @param patternKey the pattern key (from {@link #extractPatternKey})
     * @return escalation rate between 0.0 and 1.0, or -1.0 if no data
     */
    public double getEscalationRate(String patternKey) {
        long[] stats = escalationHistory.get(patternKey);
        // -1.0 separates a pattern never seen from one with a zero rate.
        if (stats == null || stats[0] == 0) {
            return -1.0;
        }
        return (double) stats[1] / stats[0];
    }

    /** Reset all escalation learning data. */
    public void resetLearning() {
        // Only escalation data is cleared. Request counters and cost keep accumulating.
        escalationHistory.clear();
    }

    /** Whether local Gemma routing is enabled. */
    public boolean isLocalEnabled() {
        return localEnabled;
    }

    /** Maximum estimated tokens for a keyword-matched prompt to count as SIMPLE. */
    public int getLocalMaxTokens() {
        return localMaxTokens;
    }

    /** Current escalation threshold. */
    public double getEscalationThreshold() {
        return escalationThreshold;
    }

    // ── Builder ─────────────────────────────────────────────────────────

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private GemmaLocalLlmClient gemmaClient;
        private LlmClient openaiClient;
        private LlmClient anthropicClient;
        private LlmClient ollamaClient;
        /**
         * Defaults are local on, a keyword-SIMPLE limit of 100 estimated tokens, and a threshold
         * of 0.30.
         */
        private boolean localEnabled = true;
        private int localMaxTokens = 100;
        private double escalationThreshold = 0.30;

        private Builder() {
        }

        public Builder gemma(GemmaLocalLlmClient client) {
            this.gemmaClient = client;
            return this;
        }

        public Builder openai(LlmClient client) {
            this.openaiClient = client;
            return this;
        }

        public Builder anthropic(LlmClient client) {
            this.anthropicClient = client;
            return this;
        }

        public Builder ollama(LlmClient client) {
            this.ollamaClient = client;
            return this;
        }

        public Builder localEnabled(boolean enabled) {
            this.localEnabled = enabled;
            return this;
        }

        public Builder localMaxTokens(int maxTokens) {
            this.localMaxTokens = maxTokens;
            return this;
        }

        public Builder escalationThreshold(double threshold) {
            // Clamped to [0.0, 1.0]. A threshold of 1.0 never skips Gemma, since the rate cannot
            // exceed 1.
            this.escalationThreshold = Math.max(0.0, Math.min(1.0, threshold));
            return this;
        }

        public Builder fromProperties(Properties props) {
            if (props.containsKey("ai.llm.routing.local.enabled")) {
                // Any value other than "true" (case-insensitive) yields false.
                this.localEnabled = Boolean.parseBoolean(
                        props.getProperty("ai.llm.routing.local.enabled"));
            }
            if (props.containsKey("ai.llm.routing.local.max.tokens")) {
                try {
                    // Unparsable numbers are ignored and the current value is kept.
                    this.localMaxTokens = Integer.parseInt(
                            props.getProperty("ai.llm.routing.local.max.tokens"));
                } catch (NumberFormatException ignored) {
                }
            }
            if (props.containsKey("ai.llm.routing.escalation.threshold")) {
                try {
                    escalationThreshold(Double.parseDouble(
                            props.getProperty("ai.llm.routing.escalation.threshold")));
                } catch (NumberFormatException ignored) {
                }
            }
            return this;
        }

        public SmartLlmRouter build() {
            // Any single provider suffices here. routeComplex throws when the configured providers
            // cannot serve a request.
            if (gemmaClient == null && openaiClient == null
                    && anthropicClient == null && ollamaClient == null) {
                throw new IllegalStateException(
                        "At least one LLM provider must be configured in SmartLlmRouter");
            }
            return new SmartLlmRouter(this);
        }
    }
}
