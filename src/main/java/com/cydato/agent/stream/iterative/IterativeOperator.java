package com.cydato.agent.stream.iterative;

import com.cydato.common.event.StreamEvent;

/**
 * Operator contract for an iterative agent.
 *
 * <p>An iterative agent is a {@code StreamEvent → StreamEvent} transform
 * applied in a single-event loop until a convergence predicate fires or an
 * upper bound is hit:</p>
 *
 * <ol>
 *   <li>{@link #apply(StreamEvent)} — one iteration step (state ⇒ next state)</li>
 *   <li>{@link #isConverged(StreamEvent, StreamEvent)} — inter-iteration delta
 *       check; engine exits the loop when this returns {@code true}</li>
 * </ol>
 *
 * <p><b>Thread safety.</b> The engine serialises loops for the same event id
 * with a per-event lock; loops for different event ids may run concurrently.</p>
 */
public interface IterativeOperator {

    /**
     * Apply one iteration of the operator.
     *
     * <p>The engine threads the returned event back into the next iteration
     * until either {@link #isConverged} fires or the loop hits
     * {@code maxIterations}.</p>
     *
     * @param in the current iteration input (always non-null)
     * @return the next iteration output; {@code null} aborts the loop
     * @throws RuntimeException aborts the loop immediately; the engine logs it
     *         and emits the most recent value (the input on the first iteration)
     */
    StreamEvent apply(StreamEvent in);

    /**
     * Inter-iteration delta check. The engine calls this after every
     * {@link #apply} and stops the loop when it returns {@code true}.
     *
     * @param previous value at iteration {@code n-1}; the input event for the
     *                very first iteration
     * @param current  value at iteration {@code n}
     * @return {@code true} if the loop should exit; {@code false} otherwise
     */
    boolean isConverged(StreamEvent previous, StreamEvent current);

    /**
     * Iteration counter exposed for diagnostics.
     *
     * @return the operator's current iteration count
     */
    int getCurrentIteration();

    /**
     * Hook invoked once before the first {@link #apply} of a fresh input
     * event. Default no-op.
     *
     * @param seedEvent the input which will be iterated over
     */
    default void beginIteration(StreamEvent seedEvent) {
    }
}
