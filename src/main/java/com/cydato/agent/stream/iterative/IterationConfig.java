package com.cydato.agent.stream.iterative;

/**
 * Configuration for {@link IterativeReasoningEngine}.
 *
 * <p>The iterative engine terminates the loop as soon as <i>any</i> of the
 * following fires:</p>
 *
 * <ol>
 *   <li><b>{@link #maxIterations()}</b> — hard upper bound. Default 50.</li>
 *   <li>The operator's {@link IterativeOperator#isConverged} hook returns
 *       {@code true}. {@link #convergenceThreshold()} is carried as a knob
 *       for operators; the engine itself does not evaluate it.</li>
 *   <li><b>{@link #externalSignalTopic()}</b> (optional) — when set, the
 *       engine checks its pending stop signals between iterations and aborts
 *       the loop if any signal names the current input event id. Set to
 *       {@code null} to disable.</li>
 * </ol>
 *
 * @param maxIterations       hard upper bound on the loop (must be {@code >= 1})
 * @param convergenceThreshold operator-defined delta (finite and {@code >= 0})
 * @param externalSignalTopic optional topic name for stop signals; {@code null}
 *                            disables the external-signal path entirely
 */
public record IterationConfig(
        int maxIterations,
        double convergenceThreshold,
        String externalSignalTopic) {

    /**
     * Runs for every construction path, including defaults() and the with* copies, so an invalid
     * value passed to a with* method throws instead of producing a bad copy.
     */
    public IterationConfig {
        if (maxIterations < 1) {
            throw new IllegalArgumentException(
                    "maxIterations must be >= 1, got " + maxIterations);
        }
        // NaN fails every < comparison, so it needs its own check. Without it, NaN would pass the
        // >= 0 test.
        if (Double.isNaN(convergenceThreshold)
                || Double.isInfinite(convergenceThreshold)
                || convergenceThreshold < 0.0) {
            throw new IllegalArgumentException(
                    "convergenceThreshold must be finite and >= 0, got "
                            + convergenceThreshold);
        }
        // Null disables the external signal, but an empty or whitespace topic is rejected, so a
        // non-null topic is always non-blank.
        if (externalSignalTopic != null && externalSignalTopic.isBlank()) {
            throw new IllegalArgumentException(
                    "externalSignalTopic must be non-blank when supplied");
        }
    }

    /** Default configuration: 50 iterations, threshold 0.001, no external signal. */
    public static IterationConfig defaults() {
        return new IterationConfig(50, 0.001, null);
    }

    /** Constructor with no external-signal topic. */
    public IterationConfig(int maxIterations, double convergenceThreshold) {
        this(maxIterations, convergenceThreshold, null);
    }

    /**
     * @return {@code true} if an external-signal topic is configured and the
     *         engine should check stop signals between iterations.
     */
    public boolean hasExternalSignal() {
        // Only null counts as disabled, because the constructor already rejects blank topics.
        return externalSignalTopic != null;
    }

    /** Returns a copy with a new {@link #maxIterations()}. */
    public IterationConfig withMaxIterations(int newMax) {
        return new IterationConfig(newMax, convergenceThreshold, externalSignalTopic);
    }

    /** Returns a copy with a new {@link #convergenceThreshold()}. */
    public IterationConfig withConvergenceThreshold(double newThreshold) {
        return new IterationConfig(maxIterations, newThreshold, externalSignalTopic);
    }

    /** Returns a copy with the external-signal topic replaced. */
    public IterationConfig withExternalSignalTopic(String topic) {
        // Passing null disables external signals on the copy.
        return new IterationConfig(maxIterations, convergenceThreshold, topic);
    }
}
