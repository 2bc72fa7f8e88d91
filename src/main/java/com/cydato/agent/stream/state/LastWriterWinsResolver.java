package com.cydato.agent.stream.state;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Timestamp-based resolver: a remote record is applied when its key has
 * no recorded local write or when its timestamp is strictly newer than
 * the recorded one. {@link StateReplicationRecord.Type#CHECKPOINT} records
 * are always applied.
 */
public final class LastWriterWinsResolver implements StateConflictResolver {

    /**
     * Per-key timestamp of the latest local write, consulted by
     * {@link #shouldApply}.
     */
    private final ConcurrentHashMap<String, Long> lastAppliedTimestampByKey =
            new ConcurrentHashMap<>();

    @Override
    public boolean shouldApply(StateReplicationRecord remote) {
        // A null record is never applied.
        if (remote == null) {
            return false;
        }
        if (remote.type() == StateReplicationRecord.Type.CHECKPOINT) {
            // Checkpoint records are always applied.
            return true;
        }
        // Only recordLocalWrite updates this map. Applying a remote record here does not.
        Long local = lastAppliedTimestampByKey.get(remote.key());
        if (local == null) {
            return true;
        }
        // Only strictly newer timestamps win; ties keep the local value.
        return remote.timestamp() > local;
    }

    @Override
    public void recordLocalWrite(String key, long timestamp) {
        // ConcurrentHashMap rejects null keys, so null writes are ignored.
        if (key == null) {
            return;
        }
        // Math::max keeps the largest timestamp, so out-of-order writes never move it back. Writes
        // at 10 and then 7 leave 10.
        lastAppliedTimestampByKey.merge(key, timestamp, Math::max);
    }

    @Override
    public String name() {
        return "last-writer-wins";
    }

    /** @return number of keys with a recorded last-write timestamp. */
    public int trackedKeyCount() {
        return lastAppliedTimestampByKey.size();
    }

    /**
     * @param key entry key
     * @return the largest timestamp recorded for the key, or {@code null}
     *         if none has been recorded.
     */
    public Long lastAppliedTimestamp(String key) {
        return lastAppliedTimestampByKey.get(key);
    }
}
