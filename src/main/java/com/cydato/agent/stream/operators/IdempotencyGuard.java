package com.cydato.agent.stream.operators;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-key idempotency contract. {@link #begin(String)} claims a key and
 * reports whether the caller may run the guarded work; {@link #complete(String)}
 * marks it done and {@link #fail(String)} releases a pending claim so a
 * later attempt may retry.
 */
public interface IdempotencyGuard {

    /** Returns {@code true} if the key was not seen before and is now pending. */
    boolean begin(String key);

    /** Marks the key as done. */
    void complete(String key);

    /** Releases a pending key so it can be attempted again. */
    void fail(String key);

    /** In-memory implementation. */
    final class InMemory implements IdempotencyGuard {

        private enum State { PENDING, DONE }

        private final ConcurrentHashMap<String, State> seen = new ConcurrentHashMap<>();

        @Override
        public boolean begin(String key) {
            State prev = seen.putIfAbsent(key, State.PENDING);
            // True only when no state existed. putIfAbsent is atomic, so among concurrent begins on
            // one key exactly one wins.
            return prev == null;
        }

        @Override
        public void complete(String key) {
            // Written unconditionally: a key marked done without begin is still done, and later
            // begins on it return false.
            seen.put(key, State.DONE);
        }

        @Override
        public void fail(String key) {
            // Only a pending claim is released; a done key stays done.
            seen.remove(key, State.PENDING);
        }

        Map<String, ?> snapshot() {
            return Map.copyOf(seen);
        }
    }
}
