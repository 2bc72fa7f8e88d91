package com.cydato.agent.stream.state;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/**
 * A single state mutation produced by the local agent and consumed by replicas on other nodes.
 *
 * <p>Sequence numbers are assigned by the producer (the owning node). The origin node is also
 * recorded so replicas know which node produced the record.
 *
 * @param type        operation type
 * @param agentId     owning agent
 * @param opSeq       per-agent operation sequence number on the producing node
 * @param originNodeId  node that produced this record
 * @param timestamp   wall-clock epoch millis on origin
 * @param key         namespaced key (mirrors {@link StateBackend} key conventions, e.g. {@code user:42})
 * @param value       opaque value bytes; for {@link Type#PUT} this is the serialized object,
 *                    for {@link Type#DELETE} and {@link Type#CHECKPOINT} this is null
 */
public record StateReplicationRecord(
    Type type,
    String agentId,
    long opSeq,
    String originNodeId,
    long timestamp,
    String key,
    byte[] value
) implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    public enum Type {
        PUT,
        DELETE,
        CHECKPOINT
    }

    public StateReplicationRecord {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(agentId, "agentId");
        if (agentId.isBlank()) {
            throw new IllegalArgumentException("agentId must not be blank");
        }
        Objects.requireNonNull(originNodeId, "originNodeId");
        if (originNodeId.isBlank()) {
            throw new IllegalArgumentException("originNodeId must not be blank");
        }
        Objects.requireNonNull(key, "key");
        // value is allowed to be null only for non-PUT types
        if (type == Type.PUT && value == null) {
            throw new IllegalArgumentException(
                "PUT record must carry a non-null value (key=" + key + ")");
        }
        if (type != Type.PUT && value != null) {
            throw new IllegalArgumentException(
                type + " record must have a null value (key=" + key + ")");
        }
    }

    /**
     * Approximate in-memory footprint of this record: a fixed overhead, two bytes per string
     * character and the value length.
     */
    public int approxSize() {
        // Fixed overhead + strings + value bytes
        return 40
            + (agentId == null ? 0 : agentId.length() * 2)
            + (originNodeId == null ? 0 : originNodeId.length() * 2)
            + (key == null ? 0 : key.length() * 2)
            + (value == null ? 0 : value.length);
    }
}
