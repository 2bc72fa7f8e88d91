package com.cydato.agent.reasoning.llm;

/**
 * Observer hook for tracking individual LLM calls.
 *
 * <p>Decouples the agent framework from any specific metrics implementation.
 *
 * <h3>Thread Safety</h3>
 * <p>Implementations should be thread-safe, as concurrent LLM calls may
 * invoke the observer simultaneously.
 *
 */
@FunctionalInterface
public interface LlmCallObserver {

    /**
     * Called after each LLM call completes (success or failure) in a tracked context.
     *
     * @param call the recorded LLM call metadata
     */
    void onLlmCall(LlmCallRecord call);

    /**
     * Immutable record of a single LLM call.
     *
     * @param agentName  the agent that made the call
     * @param provider   the LLM provider (openai, anthropic, ollama, etc.)
     * @param model      the LLM model used
     * @param latencyMs  wall-clock time of the call in milliseconds
     * @param tokensIn   input tokens consumed (0 if unknown)
     * @param tokensOut  output tokens consumed (0 if unknown)
     * @param success    true if the call completed without error
     * @param error      error message if failed, null if successful
     */
    record LlmCallRecord(
            String agentName,
            String provider,
            String model,
            long latencyMs,
            long tokensIn,
            long tokensOut,
            boolean success,
            String error
    ) {}

    /**
     * A no-op observer that discards all call records.
     */
    LlmCallObserver NOOP = record -> { };
}
