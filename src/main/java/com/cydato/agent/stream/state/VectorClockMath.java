package com.cydato.agent.stream.state;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lattice operations over vector clocks. Pure functions; no state.
 *
 * <p>A vector clock is a sparse map: {@code nodeId → monotonic counter}. Missing entries are
 * treated as {@code 0}. The classical comparator over these maps gives a partial order: two
 * vectors are either ordered (one strictly happens-before the other) or <em>concurrent</em>
 * (neither dominates).
 */
public final class VectorClockMath {

    /**
     * Comparison outcome between two vector clocks. The four cases are mutually exclusive.
     */
    public enum Ordering {
        /** {@code a} strictly happens-before {@code b}: every counter in {@code a} ≤ its counterpart in {@code b}, with at least one strict {@code <}. */
        BEFORE,
        /** {@code a} strictly happens-after {@code b}: every counter in {@code b} ≤ its counterpart in {@code a}, with at least one strict {@code <}. */
        AFTER,
        /** No happens-before relationship — the two clocks describe parallel updates. */
        CONCURRENT,
        /** Component-wise equal — no useful happens-before edge. */
        EQUAL
    }

    private VectorClockMath() {}

    /**
     * Compare two vector clocks per the classical happens-before lattice.
     *
     * @return {@link Ordering#BEFORE}, {@link Ordering#AFTER}, {@link Ordering#CONCURRENT}, or
     *         {@link Ordering#EQUAL}; never {@code null}.
     */
    public static Ordering compare(Map<String, Long> a, Map<String, Long> b) {
        Map<String, Long> left = a == null ? Map.of() : a;
        Map<String, Long> right = b == null ? Map.of() : b;
        boolean leftStrictlyLess = false;   // some a < b
        boolean leftStrictlyMore = false;   // some a > b
        Set<String> nodes = new HashSet<>(left.size() + right.size());
        nodes.addAll(left.keySet());
        nodes.addAll(right.keySet());
        for (String node : nodes) {
            long lv = left.getOrDefault(node, 0L);
            long rv = right.getOrDefault(node, 0L);
            if (lv < rv) leftStrictlyLess = true;
            else if (lv > rv) leftStrictlyMore = true;
            if (leftStrictlyLess && leftStrictlyMore) return Ordering.CONCURRENT;
        }
        if (!leftStrictlyLess && !leftStrictlyMore) return Ordering.EQUAL;
        return leftStrictlyLess ? Ordering.BEFORE : Ordering.AFTER;
    }

    /**
     * Return the component-wise maximum of two vector clocks (least upper bound).
     */
    public static Map<String, Long> merge(Map<String, Long> a, Map<String, Long> b) {
        if (a == null || a.isEmpty()) return b == null ? Map.of() : Map.copyOf(b);
        if (b == null || b.isEmpty()) return Map.copyOf(a);
        Map<String, Long> out = new java.util.HashMap<>(a.size() + b.size());
        out.putAll(a);
        b.forEach((k, v) -> out.merge(k, v, Math::max));
        return Map.copyOf(out);
    }

    /**
     * Return {@code base} with the given node's counter incremented by one.
     */
    public static Map<String, Long> increment(Map<String, Long> base, String node) {
        if (node == null || node.isBlank()) {
            throw new IllegalArgumentException("node id required");
        }
        Map<String, Long> out = base == null ? new java.util.HashMap<>() : new java.util.HashMap<>(base);
        out.merge(node, 1L, Long::sum);
        return Map.copyOf(out);
    }
}
