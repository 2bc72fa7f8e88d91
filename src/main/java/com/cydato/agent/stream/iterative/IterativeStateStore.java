package com.cydato.agent.stream.iterative;

import com.cydato.agent.stream.state.StateBackend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Per-(operator, event, iteration) checkpoint store for iterative agents,
 * wrapping a {@link StateBackend}.
 *
 * <p><b>Key layout.</b> For an operator {@code op} responding to event {@code e}
 * at iteration {@code i}, the value is stored at
 * {@code "iter/" + op + "/state/" + e + "/" + zero-padded(i)}. The zero-padded
 * iteration suffix preserves natural lexicographic order under a
 * {@link StateBackend#scan(String, String)} call. Metadata lives at
 * {@code "iter/" + op + "/meta/" + e}.</p>
 *
 * <p><b>Thread safety.</b> Stateless wrapper — every method is a thin delegate
 * over the {@link StateBackend}.</p>
 */
public final class IterativeStateStore {

    /** Namespace prefix isolates iterative rows from other state. */
    private static final String KEY_NAMESPACE = "iter/";

    /** Infix between operatorId and event id. */
    private static final String STATE_INFIX = "/state/";

    /** Infix between operatorId and meta entry. */
    private static final String META_INFIX = "/meta/";

    private final StateBackend backend;
    private final String operatorId;
    private final String keyPrefix;

    public IterativeStateStore(StateBackend backend, String operatorId) {
        this.backend = Objects.requireNonNull(backend, "backend");
        this.operatorId = Objects.requireNonNull(operatorId, "operatorId");
        if (operatorId.isBlank()) {
            throw new IllegalArgumentException("operatorId must be non-blank");
        }
        // Folding operatorId into every key keeps stores for different operators on the same
        // backend apart.
        this.keyPrefix = KEY_NAMESPACE + operatorId;
    }

    /** Persists a checkpoint of the iteration value for {@code eventId}/{@code iteration}. */
    public void putIterationValue(String eventId, int iteration, Serializable value) {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(value, "value");
        // Iterations start at 1 so that 0 can mean "none" in latestIteration.
        if (iteration < 1) {
            throw new IllegalArgumentException(
                    "iteration must be >= 1, got " + iteration);
        }
        backend.put(stateKey(eventId, iteration), value);
    }

    /** Reads the iteration value for {@code eventId}/{@code iteration}; null if absent. */
    public Object getIterationValue(String eventId, int iteration) {
        Objects.requireNonNull(eventId, "eventId");
        if (iteration < 1) {
            throw new IllegalArgumentException(
                    "iteration must be >= 1, got " + iteration);
        }
        return backend.get(stateKey(eventId, iteration));
    }

    /**
     * Returns the highest iteration number stored for {@code eventId},
     * or {@code 0} if no rows exist. Implemented as a range scan over the
     * event's state keys, keeping the largest parsed iteration suffix.
     */
    public int latestIteration(String eventId) {
        Objects.requireNonNull(eventId, "eventId");
        String start = keyPrefix + STATE_INFIX + eventId + "/";
        // The range spans every padded suffix. For operator op, event e1 and iteration 7 the key
        // is iter/op/state/e1/0000000007, which sorts between .../e1/ and .../e1/~.
        String end = keyPrefix + STATE_INFIX + eventId + "/~"; // '~' sorts after digits
        int highest = 0;
        try (StateBackend.ScanIterator it = backend.scan(start, end)) {
            while (it.hasNext()) {
                Map.Entry<String, ?> e = it.next();
                String key = e.getKey();
                // A suffix that is not a number parses to -1 and never raises highest. With no
                // rows the result is 0, which no real iteration uses.
                int n = parseIterationSuffix(key);
                if (n > highest) {
                    highest = n;
                }
            }
        }
        return highest;
    }

    /**
     * Writes (or replaces) per-event iteration metadata. Idempotent —
     * re-running with the same {@code (eventId, meta)} pair is a no-op.
     */
    public void putMeta(String eventId, IterationMeta meta) {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(meta, "meta");
        // There is one meta row per event, so each call overwrites the previous snapshot and the
        // last write wins.
        backend.put(metaKey(eventId), meta);
    }

    /** Reads back the most-recent metadata snapshot. Returns null if absent. */
    public IterationMeta getMeta(String eventId) {
        Object raw = backend.get(metaKey(eventId));
        // A row of any other type reads as absent rather than throwing.
        return raw instanceof IterationMeta m ? m : null;
    }

    /**
     * Deletes all iteration values + meta for {@code eventId}.
     *
     * @return the number of iteration value rows deleted (the meta row is not
     *         counted)
     */
    public int clear(String eventId) {
        Objects.requireNonNull(eventId, "eventId");
        String start = keyPrefix + STATE_INFIX + eventId + "/";
        String end = keyPrefix + STATE_INFIX + eventId + "/~";
        int deleted = 0;
        // Collect keys first so nothing is deleted while the scan is open.
        List<String> keys = new ArrayList<>();
        try (StateBackend.ScanIterator it = backend.scan(start, end)) {
            while (it.hasNext()) {
                keys.add(it.next().getKey());
            }
        }
        for (String k : keys) {
            backend.delete(k);
            deleted++;
        }
        // The meta row is deleted even when no value rows existed, and it is not counted in the
        // result.
        backend.delete(metaKey(eventId));
        return deleted;
    }

    /** Operator id this store is bound to. */
    public String operatorId() {
        return operatorId;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private String stateKey(String eventId, int iteration) {
        return keyPrefix + STATE_INFIX + eventId + "/" + paddedIteration(iteration);
    }

    private String metaKey(String eventId) {
        return keyPrefix + META_INFIX + eventId;
    }

    /** Zero-pads iteration to 10 digits so lexicographic order matches numeric order. */
    private static String paddedIteration(int iteration) {
        // 10 digits cover every non-negative int.
        String s = Integer.toString(iteration);
        // Ten digits cover Integer.MAX_VALUE (2147483647), so this branch only returns values that
        // need no padding. Negatives never arrive because callers require iteration >= 1.
        if (s.length() >= 10) return s;
        StringBuilder sb = new StringBuilder(10);
        // For example, 7 becomes 0000000007, so 0000000010 sorts after it, whereas an unpadded 10
        // would sort before 7.
        for (int i = s.length(); i < 10; i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    /** Parses the number after the last '/' of {@code key}; -1 if there is none. */
    private static int parseIterationSuffix(String key) {
        int slash = key.lastIndexOf('/');
        // A trailing slash, or no slash at all, means there is no suffix to parse.
        if (slash < 0 || slash == key.length() - 1) return -1;
        try {
            // Leading zeros parse normally, so 0000000007 yields 7.
            return Integer.parseInt(key.substring(slash + 1));
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /** Per-event metadata snapshot. */
    public record IterationMeta(
            String eventId,
            int iteration,
            boolean converged,
            int maxIterations,
            double convergenceDelta,
            long finishedAtEpochMs) implements Serializable {
        private static final long serialVersionUID = 1L;
    }
}
