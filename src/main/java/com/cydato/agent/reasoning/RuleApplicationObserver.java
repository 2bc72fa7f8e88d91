package com.cydato.agent.reasoning;

/**
 * Observer invoked after a rule application.
 *
 * <p>Lets callers record per-rule metrics.
 */
@FunctionalInterface
public interface RuleApplicationObserver {

    /**
     * Record of a single rule evaluation.
     *
     * @param agentName   agent being reasoned about
     * @param ruleName    rule name
     * @param actionCount number of actions emitted
     * @param latencyMicros time spent in rule condition+action, microseconds
     * @param defaultRule  true if the fall-through default rule fired
     */
    record RuleApplicationRecord(
        String agentName,
        String ruleName,
        int actionCount,
        long latencyMicros,
        boolean defaultRule
    ) {}

    /**
     * Receives one record per evaluated rule. NOOP discards them, so callers without metrics can
     * pass it instead of null.
     */
    void onRuleApplied(RuleApplicationRecord record);

    /** No-op observer used when metrics are not wired. */
    RuleApplicationObserver NOOP = record -> { };
}
