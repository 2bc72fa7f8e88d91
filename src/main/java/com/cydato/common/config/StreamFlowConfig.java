package com.cydato.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Flat key/value configuration with dotted property keys, such as
 * {@code agent.reasoning.engine}. A missing key gives the default, or null from {@link #get(String)};
 * an unparsable number gives the default.
 */
public class StreamFlowConfig {

    private final Map<String, String> values = new HashMap<>();

    /** Takes the entries of a map or {@link java.util.Properties}; keys and values are read as strings. */
    public StreamFlowConfig(Map<?, ?> values) {
        values.forEach((k, v) -> {
            if (k != null && v != null) this.values.put(k.toString(), v.toString());
        });
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            String v = values.get(key);
            return v != null ? Integer.parseInt(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        try {
            String v = values.get(key);
            return v != null ? Double.parseDouble(v.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
