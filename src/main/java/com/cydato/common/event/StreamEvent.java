package com.cydato.common.event;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Immutable envelope of one stream event: id, topic, type, key, payload bytes, headers,
 * timestamp, partition and offset.
 *
 * <p>Built with {@link #builder()}. An unset id is generated, the timestamp defaults to now,
 * and partition and offset default to -1 (none).
 */
public final class StreamEvent {

    private final String id;
    private final String topic;
    private final String type;
    private final String key;
    private final byte[] payload;
    private final Map<String, String> headers;
    private final long timestampEpochMillis;
    private final int partition;
    private final long offset;

    private StreamEvent(Builder b) {
        this.id = b.id != null && !b.id.isBlank() ? b.id : UUID.randomUUID().toString();
        this.topic = b.topic;
        this.type = b.type;
        this.key = b.key;
        this.payload = b.payload;
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(b.headers));
        this.timestampEpochMillis = b.timestampEpochMillis != null
                ? b.timestampEpochMillis : System.currentTimeMillis();
        this.partition = b.partition;
        this.offset = b.offset;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() { return id; }
    public String getTopic() { return topic; }
    public String getType() { return type; }
    public String getKey() { return key; }

    /** A copy of the payload, or null when there is none. */
    public byte[] getPayload() {
        return payload != null ? payload.clone() : null;
    }

    /** The internal payload array, not copied; callers must not modify it. */
    public byte[] payloadDirect() {
        return payload;
    }

    public int payloadLength() {
        return payload != null ? payload.length : 0;
    }

    /** The headers, never null. */
    public Map<String, String> getHeaders() { return headers; }
    public long getTimestampEpochMillis() { return timestampEpochMillis; }
    public Instant getTimestamp() { return Instant.ofEpochMilli(timestampEpochMillis); }
    public int getPartition() { return partition; }
    public long getOffset() { return offset; }

    @Override
    public String toString() {
        return "StreamEvent{id=" + id + ", topic=" + topic + ", type=" + type + ", key=" + key
                + ", partition=" + partition + ", offset=" + offset + ", payloadLength=" + payloadLength() + "}";
    }

    /** Chainable builder; every method returns this builder. */
    public static final class Builder {
        private String id;
        private String topic;
        private String type;
        private String key;
        private byte[] payload;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Long timestampEpochMillis;
        private int partition = -1;
        private long offset = -1;

        private Builder() {}

        public Builder id(String id) { this.id = id; return this; }
        public Builder topic(String topic) { this.topic = topic; return this; }
        public Builder type(String type) { this.type = type; return this; }
        public Builder key(String key) { this.key = key; return this; }

        /** Sets the payload from a copy of the given bytes. */
        public Builder payload(byte[] payload) {
            this.payload = payload != null ? Arrays.copyOf(payload, payload.length) : null;
            return this;
        }

        /** Sets the payload to the given array without copying it. */
        public Builder payloadDirect(byte[] payload) { this.payload = payload; return this; }

        public Builder header(String name, String value) { headers.put(name, value); return this; }

        public Builder headers(Map<String, String> headers) {
            if (headers != null) this.headers.putAll(headers);
            return this;
        }

        public Builder timestampEpochMillis(long millis) { this.timestampEpochMillis = millis; return this; }
        public Builder partition(int partition) { this.partition = partition; return this; }
        public Builder offset(long offset) { this.offset = offset; return this; }

        public StreamEvent build() {
            return new StreamEvent(this);
        }
    }
}
