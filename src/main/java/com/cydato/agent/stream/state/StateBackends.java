package com.cydato.agent.stream.state;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory + config resolution for {@link StateBackend}
 * implementations.
 *
 * <p><b>Default policy.</b> The factory returns a
 * {@link TieredStateBackend} keyed off the agent's id.
 * {@link #inMemory()} returns the non-persistent
 * {@link InMemoryStateBackend}.</p>
 *
 * <p><b>Storage root.</b> {@link TieredStateBackend}'s state
 * lives under {@code ${pulse.data.directory}/streaming-state/}.
 * The pulse-data directory is resolved from the
 * {@code pulse.data.directory} system property if set,
 * else the {@code STREAMFLOW_PULSE_DATA} env var, else
 * {@code ~/.streamflow/pulse-data/}.</p>
 */
public final class StateBackends {

    private static final Logger log =
            LoggerFactory.getLogger(StateBackends.class);

    public static final String PULSE_DATA_PROPERTY =
            "pulse.data.directory";
    public static final String PULSE_DATA_ENV =
            "STREAMFLOW_PULSE_DATA";
    public static final String STREAMING_STATE_SUBDIR =
            "streaming-state";

    private StateBackends() { }

    /**
     * Resolve the pulse-data root.
     *
     * <p><b>Precedence</b> (highest to lowest):</p>
     * <ol>
     *   <li>{@code pulse.data.directory} system property.</li>
     *   <li>{@code STREAMFLOW_PULSE_DATA} env var.</li>
     *   <li>{@code ~/.streamflow/pulse-data} (default).</li>
     * </ol>
     */
    public static Path pulseDataDirectory() {
        String prop = System.getProperty(PULSE_DATA_PROPERTY);
        // A blank property is ignored and lookup falls through to the env var.
        if (prop != null && !prop.isBlank()) return Paths.get(prop);
        String env = System.getenv(PULSE_DATA_ENV);
        if (env != null && !env.isBlank()) return Paths.get(env);
        // Without user.home the root is relative: ./.streamflow/pulse-data.
        String home = System.getProperty("user.home", ".");
        return Paths.get(home, ".streamflow", "pulse-data");
    }

    /** Resolve the streaming-state root. */
    public static Path streamingStateDirectory() {
        // With home /home/u the result is /home/u/.streamflow/pulse-data/streaming-state.
        return pulseDataDirectory().resolve(STREAMING_STATE_SUBDIR);
    }

    /**
     * Build the default backend for the given agent: a
     * {@link TieredStateBackend} with a 64 MiB hot budget.
     */
    public static StateBackend defaultBackend(String agentId) {
        return defaultBackend(agentId, TieredStateBackend.DEFAULT_HOT_BUDGET_BYTES);
    }

    /** Same as {@link #defaultBackend(String)} but with a custom
     *  hot budget. */
    public static StateBackend defaultBackend(String agentId,
                                              long maxHotBytes) {
        // The directory is resolved on every call, so a property set later affects only backends
        // built afterwards.
        Path dir = streamingStateDirectory();
        log.info("Opening TieredStateBackend for agent {} at {} "
                        + "(hot budget {} bytes)",
                agentId, dir, maxHotBytes);
        return new TieredStateBackend(agentId, dir, maxHotBytes);
    }

    /** Construct the in-memory backend (no persistence). */
    public static StateBackend inMemory() {
        return new InMemoryStateBackend();
    }
}
