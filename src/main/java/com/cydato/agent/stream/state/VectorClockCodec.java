package com.cydato.agent.stream.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wire codec for the {@code x-replication-vc} header. Encodes a per-key vector clock as a
 * comma-separated list of {@code <nodeId>:<counter>} entries, sorted lexicographically by node
 * id so the encoding is canonical.
 *
 * <p>Constraints:
 * <ul>
 *   <li>Node IDs MUST NOT contain {@code :} or {@code ,} (the codec throws on encode if present).
 *   <li>Counter values MUST be non-negative longs.
 *   <li>On decode, malformed entries are silently dropped, so a missing entry is equivalent to
 *       a zero counter at comparison time.
 *   <li>An entirely missing or empty header decodes to an <em>empty map</em> rather than
 *       {@code null}.
 * </ul>
 */
public final class VectorClockCodec {

    /** Header name carrying the encoded vector clock. */
    public static final String HEADER_NAME = "x-replication-vc";

    private VectorClockCodec() {}

    /**
     * Encode a vector clock as a {@code nodeId:counter,nodeId:counter} header string.
     *
     * <p>Throws {@link IllegalArgumentException} on programmer-error inputs (negative counters,
     * node IDs containing the separator characters). A null or empty map returns the empty
     * string, never {@code null}.
     */
    public static String encode(Map<String, Long> vc) {
        if (vc == null || vc.isEmpty()) {
            return "";
        }
        Map<String, Long> sorted = new TreeMap<>(vc);
        StringBuilder sb = new StringBuilder(sorted.size() * 24);
        boolean first = true;
        for (Map.Entry<String, Long> e : sorted.entrySet()) {
            String node = e.getKey();
            Long count = e.getValue();
            if (node == null || node.isBlank()) {
                throw new IllegalArgumentException("vector clock node id must be non-blank");
            }
            if (node.indexOf(':') >= 0 || node.indexOf(',') >= 0) {
                throw new IllegalArgumentException(
                    "vector clock node id must not contain ':' or ',': " + node);
            }
            if (count == null || count < 0) {
                throw new IllegalArgumentException(
                    "vector clock counter must be non-negative: " + node + "=" + count);
            }
            if (!first) {
                sb.append(',');
            }
            sb.append(node).append(':').append(count);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Decode a {@code nodeId:counter,nodeId:counter} header string into an immutable map.
     *
     * <p>Returns an empty map for {@code null}, empty, or fully-malformed input — never throws.
     * Per-entry malformedness is silently dropped: a missing entry is treated as a zero counter
     * downstream.
     */
    public static Map<String, Long> decode(String wire) {
        if (wire == null || wire.isEmpty()) {
            return Map.of();
        }
        Map<String, Long> out = new LinkedHashMap<>();
        for (String pair : wire.split(",")) {
            int colon = pair.lastIndexOf(':');
            if (colon <= 0 || colon >= pair.length() - 1) {
                continue;
            }
            String node = pair.substring(0, colon);
            String countStr = pair.substring(colon + 1);
            try {
                long count = Long.parseLong(countStr);
                if (count < 0) {
                    continue;
                }
                out.put(node, count);
            } catch (NumberFormatException ignored) {
                // malformed counter — drop this entry
            }
        }
        return out.isEmpty() ? Map.of() : Map.copyOf(out);
    }
}
