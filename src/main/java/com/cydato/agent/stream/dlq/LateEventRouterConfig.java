package com.cydato.agent.stream.dlq;

import java.time.Duration;
import java.util.Objects;

/**
 * Configuration for {@link LateEventRouter}.
 *
 * <p>{@code grace} is the maximum tolerated event-time lag relative to the
 * watermark. An event whose event-time is older than
 * {@code watermark - grace} is considered late and routed to the per-agent
 * DLQ topic. Default 30 s.</p>
 *
 * <p>{@code dlqRetention} is informational only; the router does not apply
 * it. Defaults to 7 days.</p>
 */
public final class LateEventRouterConfig {

    /** Default grace window. */
    public static final Duration DEFAULT_GRACE = Duration.ofSeconds(30);

    /** Default DLQ retention. */
    public static final Duration DEFAULT_RETENTION = Duration.ofDays(7);

    private final Duration grace;
    private final Duration dlqRetention;

    public LateEventRouterConfig(Duration grace, Duration dlqRetention) {
        this.grace = Objects.requireNonNull(grace, "grace");
        this.dlqRetention = Objects.requireNonNull(dlqRetention, "dlqRetention");
        if (grace.isNegative()) {
            throw new IllegalArgumentException("grace must be >= 0");
        }
        // Grace may be zero, but retention must be strictly positive.
        if (dlqRetention.isNegative() || dlqRetention.isZero()) {
            throw new IllegalArgumentException("dlqRetention must be > 0");
        }
    }

    /** Defaults: 30 s grace, 7 day DLQ retention. */
    public static LateEventRouterConfig defaults() {
        return new LateEventRouterConfig(DEFAULT_GRACE, DEFAULT_RETENTION);
    }

    public Duration grace() {
        return grace;
    }

    public Duration dlqRetention() {
        return dlqRetention;
    }

    public long graceMillis() {
        // Sub-millisecond parts are dropped, so a grace of 1.5 ms counts as 1 ms.
        return grace.toMillis();
    }

    public long dlqRetentionDays() {
        // Truncates to whole days: a 36-hour retention reports 1, and a 12-hour retention reports
        // 0 even though it passed the > 0 check.
        return dlqRetention.toDays();
    }
}
