package com.cydato.agent.reasoning.llm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rate limiter for LLM API calls per agent.
 *
 * <p>Uses a token-bucket algorithm: each agent gets {@code maxTokens} tokens
 * per {@code refillIntervalMs}. Consumed one token per LLM call. Bucket
 * refills fully once the interval has elapsed.</p>
 */
public class AgentRateLimiter {

    private static final Logger log = LoggerFactory.getLogger(AgentRateLimiter.class);

    private final int maxTokens;
    private final long refillIntervalMs;
    private final ConcurrentHashMap<String, TokenBucket> buckets = new ConcurrentHashMap<>();

    /**
     * @param maxTokens          maximum tokens (API calls) per refill interval per agent
     * @param refillIntervalMs   interval in milliseconds between full refills
     */
    public AgentRateLimiter(int maxTokens, long refillIntervalMs) {
        // With zero tokens every call would be rejected.
        if (maxTokens < 1)
            throw new IllegalArgumentException("maxTokens must be >= 1, got: " + maxTokens);
        // Values below 100 ms are rejected outright rather than clamped.
        if (refillIntervalMs < 100)
            throw new IllegalArgumentException("refillIntervalMs must be >= 100, got: " + refillIntervalMs);
        this.maxTokens = maxTokens;
        this.refillIntervalMs = refillIntervalMs;
    }

    /**
     * Try to consume one token for the given agent.
     *
     * @param agentName the agent making the LLM call
     * @return {@code true} if the call is allowed, {@code false} if rate-limited
     */
    public boolean tryAcquire(String agentName) {
        // The first call for an agent creates a full bucket and consumes one token from it.
        TokenBucket bucket = buckets.computeIfAbsent(agentName, k -> new TokenBucket(maxTokens, refillIntervalMs));
        boolean acquired = bucket.tryConsume();
        if (!acquired)
            log.warn("Agent '{}' rate limited ({} calls/{} ms window)", agentName, maxTokens, refillIntervalMs);
        return acquired;
    }

    /**
     * Returns the remaining tokens for an agent in the current window.
     */
    public int remainingTokens(String agentName) {
        TokenBucket bucket = buckets.get(agentName);
        // An unknown agent reports a full bucket without creating one.
        if (bucket == null) return maxTokens;
        // Refilling first means an expired window reports maxTokens rather than its stale count.
        bucket.refill();
        return (int) bucket.tokens.get();
    }

    /**
     * Reset an agent's bucket.
     */
    public void reset(String agentName) {
        // The next tryAcquire for this agent starts a new full bucket.
        buckets.remove(agentName);
    }

    /**
     * Reset all buckets.
     */
    public void resetAll() {
        buckets.clear();
    }

    public int getMaxTokens() { return maxTokens; }
    public long getRefillIntervalMs() { return refillIntervalMs; }

    private static class TokenBucket {
        private final int maxTokens;
        private final long refillIntervalMs;
        private final AtomicLong tokens;
        private volatile long lastRefillTime;

        TokenBucket(int maxTokens, long refillIntervalMs) {
            this.maxTokens = maxTokens;
            this.refillIntervalMs = refillIntervalMs;
            this.tokens = new AtomicLong(maxTokens);
            this.lastRefillTime = System.currentTimeMillis();
        }

        boolean tryConsume() {
            refill();
            // getAndUpdate returns the previous value and never goes below zero. With maxTokens 3,
            // three calls in a window succeed and the fourth returns false.
            return tokens.getAndUpdate(t -> t > 0 ? t - 1 : 0) > 0;
        }

        synchronized void refill() {
            long now = System.currentTimeMillis();
            long elapsed = now - lastRefillTime;
            // This is a fixed window, not a gradual refill. The bucket jumps back to full once the
            // interval since the last refill has passed, and the first window starts when the
            // bucket is created.
            if (elapsed >= refillIntervalMs) {
                tokens.set(maxTokens);
                lastRefillTime = now;
            }
        }
    }
}
