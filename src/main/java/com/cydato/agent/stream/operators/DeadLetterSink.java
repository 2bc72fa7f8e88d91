package com.cydato.agent.stream.operators;

/**
 * Sink interface for stage outcomes that are redirected on failure.
 *
 * <p>A {@link DeadLetter} record describes the input event, the stage's
 * outcome and a stage-defined error message. Implementations route it
 * to whatever destination fits the deployment via
 * {@link #deadLetter(DeadLetter)}.
 *
 * <p>The default {@link #NONE} implementation discards everything.
 */
public interface DeadLetterSink {

    /** Discard all dead-letters. */
    DeadLetterSink NONE = r -> { /* discard */ };

    /** Append a dead-letter entry. */
    void deadLetter(DeadLetter record);

    /**
     * Record describing why an event was not enriched cleanly.
     *
     * @param stage stage name
     * @param platform platform id of the upstream event
     * @param tool tool id of the upstream event
     * @param key routing key from the base event
     * @param payload compact text representation of the base event's
     *                   payload
     * @param status outcome name from the stage
     * @param error stage-defined diagnostic string
     * @param timestamp time the dead letter was emitted
     */
    record DeadLetter(
            String stage,
            String platform,
            String tool,
            String key,
            String payload,
            String status,
            String error,
            long timestamp
    ) {}

    /** In-memory list-backed sink. */
    final class InMemory implements DeadLetterSink {
        /**
         * Copy-on-write: each append copies the backing array, so appends grow costlier as the
         * list grows. In exchange, appends and records() need no external lock.
         */
        private final java.util.concurrent.CopyOnWriteArrayList<DeadLetter> records
                = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public void deadLetter(DeadLetter record) {
            records.add(record);
        }

        /** Snapshot of every dead-letter recorded so far. */
        public java.util.List<DeadLetter> records() {
            // Returns an unmodifiable copy, so appends made later do not show in a list already
            // returned.
            return java.util.List.copyOf(records);
        }
    }
}
