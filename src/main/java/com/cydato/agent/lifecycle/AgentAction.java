package com.cydato.agent.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents an action that an agent has decided to take after processing an event.
 */
public record AgentAction(
    String type,           // e.g. emit_event, api_call
    String target,         // Target topic or endpoint
    Map<String, Object> parameters,
    String reason
) {
    public static AgentAction emitEvent(String topic, String eventType, Map<String, Object> data, String reason) {
        // Map.of rejects null values, so eventType and data must both be non-null here. The
        // factory below uses a LinkedHashMap, which accepts nulls.
        return new AgentAction("emit_event", topic,
            Map.of("event_type", eventType, "data", data), reason);
    }

    /**
     * Emit-event factory that lifts additional keys to the top level of the parameters map,
     * next to {@code event_type} and {@code data}. Entries with a null key are skipped.
     */
    public static AgentAction emitEventWithPromotedFields(
            String topic, String eventType,
            Map<String, Object> data,
            Map<String, Object> promote, String reason) {
        // LinkedHashMap keeps promoted keys in their iteration order, followed by event_type and
        // data.
        Map<String, Object> params = new LinkedHashMap<>();
        if (promote != null && !promote.isEmpty()) {
            for (var e : promote.entrySet()) {
                if (e.getKey() == null) continue;
                params.put(e.getKey(), e.getValue());
            }
        }
        // These two are written after the promoted entries, so a promoted "event_type" or "data"
        // key is always overwritten.
        params.put("event_type", eventType);
        params.put("data", data);
        return new AgentAction("emit_event", topic, params, reason);
    }

    /**
     * The params map is stored exactly as passed, including null.
     */
    public static AgentAction apiCall(String target, Map<String, Object> params, String reason) {
        return new AgentAction("api_call", target, params, reason);
    }
}
