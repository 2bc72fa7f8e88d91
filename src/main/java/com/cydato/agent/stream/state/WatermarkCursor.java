package com.cydato.agent.stream.state;

import java.io.Serializable;
import java.util.Objects;

/**
 * Persisted watermark position together with the id of the last snapshot
 * it belongs to. Stored in a {@link StateBackend} under {@link #KEY};
 * when nothing (or something of another type) is stored there,
 * {@link #initial()} is returned.
 */
public record WatermarkCursor(long watermarkMillis, long lastSnapshotId) implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * State-key under which the cursor is stored in a backend.
     */
    public static final String KEY = "__wm";

    public static WatermarkCursor initial() {
        // Long.MIN_VALUE is the same "no watermark yet" value that WindowContext and the triggers
        // test for.
        return new WatermarkCursor(Long.MIN_VALUE, -1L);
    }

    public static WatermarkCursor load(StateBackend backend) {
        Objects.requireNonNull(backend);
        Object raw = backend.get(KEY);
        // Null or a value of another type under KEY falls back to initial() instead of failing.
        if (raw instanceof WatermarkCursor wc) {
            return wc;
        }
        return initial();
    }

    public void save(StateBackend backend) {
        Objects.requireNonNull(backend);
        backend.put(KEY, this);
    }
}
