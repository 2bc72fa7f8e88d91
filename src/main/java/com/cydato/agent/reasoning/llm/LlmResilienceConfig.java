package com.cydato.agent.reasoning.llm;

import java.util.Set;

/**
 * Configuration for LLM call resilience (retries, circuit breaker).
 *
 * @param maxRetries             max retry attempts for transient errors
 * @param initialBackoffMs       initial retry delay in milliseconds
 * @param circuitBreakerThreshold consecutive failures before opening circuit
 * @param circuitBreakerResetMs  time in ms before a half-open probe is allowed
 * @param retryableStatusCodes   HTTP status codes eligible for retry
 */
public record LlmResilienceConfig(
        int maxRetries,
        long initialBackoffMs,
        int circuitBreakerThreshold,
        long circuitBreakerResetMs,
        Set<Integer> retryableStatusCodes
) {
    /** Default configuration. */
    public static final LlmResilienceConfig DEFAULT = new LlmResilienceConfig(
            3, 500, 5, 60_000,
            Set.of(429, 500, 502, 503, 504)
    );

    /** Configuration for local providers. */
    public static final LlmResilienceConfig LOCAL = new LlmResilienceConfig(
            1, 1000, 5, 60_000,
            Set.of(429, 502, 503, 504)
    );

    /**
     * Every instance is checked here, including DEFAULT and LOCAL.
     */
    public LlmResilienceConfig {
        // Zero is allowed and means no retries. The other three values must be positive.
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must be >= 0, got " + maxRetries);
        }
        if (initialBackoffMs <= 0) {
            throw new IllegalArgumentException("initialBackoffMs must be > 0, got " + initialBackoffMs);
        }
        if (circuitBreakerThreshold <= 0) {
            throw new IllegalArgumentException("circuitBreakerThreshold must be > 0, got " + circuitBreakerThreshold);
        }
        if (circuitBreakerResetMs <= 0) {
            throw new IllegalArgumentException("circuitBreakerResetMs must be > 0, got " + circuitBreakerResetMs);
        }
        // Immutable copy, so later changes to the caller's set have no effect. A null set or a
        // null element throws NullPointerException.
        retryableStatusCodes = Set.copyOf(retryableStatusCodes);
    }
}
