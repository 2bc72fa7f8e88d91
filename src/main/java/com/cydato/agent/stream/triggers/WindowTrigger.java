package com.cydato.agent.stream.triggers;

/**
 * Hybrid event-time + processing-time trigger. Decides when a window's
 * result should be emitted.
 *
 * <p>{@link #shouldFire(WindowContext)} is evaluated with a context that
 * either carries an event or, for watermark-only evaluations, a
 * {@code null} event. {@link #onPurge} lets triggers drop their private
 * per-window state once a window is purged.
 *
 * <p>The default {@link #name()} is the simple class name; implementations
 * override it with a one-line description of their semantics.
 */
@FunctionalInterface
public interface WindowTrigger {

    /**
     * Being the single abstract method, this lets a lambda act as a trigger; that lambda gets the
     * no-op onPurge and a generated class name from name().
     */
    TriggerResult shouldFire(WindowContext ctx);

    /**
     * Called after a window's result has been emitted AND its state
     * purged. Triggers with private per-window bookkeeping use this hook
     * to flush it. Default no-op.
     */
    default void onPurge(String key, long windowStart, long windowEnd) { }

    default String name() {
        return getClass().getSimpleName();
    }

    /**
     * Returns {@code > 0} when the trigger requires wall-clock (processing-time)
     * callbacks, positive value = period in ms.
     * Default returns zero — no wall-clock dependency.
     */
    default long wallClockPeriodMs() {
        // Zero means the trigger is evaluated only on events and watermarks.
        return 0L;
    }
}
