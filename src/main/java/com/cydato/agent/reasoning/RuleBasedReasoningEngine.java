package com.cydato.agent.reasoning;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.model.AgentDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule-based reasoning engine for agent decision-making.
 *
 * <p>Evaluates a set of condition-action rules per agent against the execution context.
 * When a rule matches, its actions are appended to the result. This engine works
 * without any external LLM dependency or API key.</p>
 *
 * <p>Rules can also be created from JSON rule fields, which are translated into
 * {@link Rule} objects with {@link AgentAction#emitEvent} actions targeting output topics.</p>
 */
public class RuleBasedReasoningEngine implements ReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(RuleBasedReasoningEngine.class);

    /**
     * Each agent's list is replaced wholesale by addRule and never mutated in place, so reason()
     * can iterate one list while another thread registers rules.
     */
    private final Map<String, List<Rule>> agentRules = new ConcurrentHashMap<>();
    /** Default rule to apply when no other rules match. At most one per agent. */
    private final Map<String, Rule> defaultRules = new ConcurrentHashMap<>();
    /** Agents configured to stop evaluating subsequent rules once one matches. */
    private final Set<String> stopOnFirstMatchAgents = ConcurrentHashMap.newKeySet();
    /**
     * Per-agent default output topic, used when a JSON rule omits its {@code target}.
     * Absent entry falls back to {@code "alerts"}.
     */
    private final Map<String, String> agentDefaultTarget = new ConcurrentHashMap<>();

    /**
     * Policy governing which agents may invoke this engine. Defaults to
     * {@link ReasoningAuthorizer#PERMIT_ALL}; a different implementation can be
     * installed via {@link #setAuthorizer}.
     */
    private volatile ReasoningAuthorizer authorizer = ReasoningAuthorizer.PERMIT_ALL;

    /**
     * Optional hook notified on every rule match. When null, no notification is made.
     */
    private volatile RuleApplicationObserver applicationObserver;

    /**
     * Install (or clear, with {@code null}) the per-rule application observer.
     */
    public void setApplicationObserver(RuleApplicationObserver observer) {
        // Takes effect for the next notification; notifyRuleObserver reads the field once per
        // call.
        this.applicationObserver = observer;
    }

    /**
     * Register a default output topic for an agent. When a JSON rule for this
     * agent is registered without an explicit target, it routes to this topic
     * rather than the hard-coded {@code alerts} default.
     */
    public void setDefaultTarget(String agentName, String defaultTarget) {
        // A null or blank target is ignored and leaves any earlier default in place, so this
        // cannot clear a default.
        if (defaultTarget != null && !defaultTarget.isBlank()) {
            agentDefaultTarget.put(agentName, defaultTarget);
        }
    }

    /**
     * Add a rule for a specific agent. Rules are evaluated in descending priority order
     * (highest priority first). Ties are broken by insertion order.
     */
    public void addRule(String agentName, Rule rule) {
        // compute runs atomically per key, so concurrent addRule calls for one agent cannot lose a
        // rule.
        agentRules.compute(agentName, (k, existing) -> {
            // Copy rather than mutate, because reason() may still be iterating the published list.
            List<Rule> list = existing != null ? new ArrayList<>(existing) : new ArrayList<>();
            list.add(rule);
            // Re-sort by priority descending (highest priority first)
            list.sort(Comparator.comparingInt(Rule::priority).reversed());
            // Publishing a fresh list means a reason() call already iterating keeps the list it
            // started with.
            return new CopyOnWriteArrayList<>(list);
        });
    }

    /**
     * Configure whether the engine should stop evaluating subsequent rules for
     * {@code agentName} once the first rule matches. Agents that want every
     * matching rule to fire should leave this off (the default).
     */
    public void setStopOnFirstMatch(String agentName, boolean stopOnFirstMatch) {
        if (stopOnFirstMatch) {
            stopOnFirstMatchAgents.add(agentName);
        } else {
            stopOnFirstMatchAgents.remove(agentName);
        }
    }

    /** Whether the agent is currently configured to stop on the first matching rule. */
    public boolean isStopOnFirstMatch(String agentName) {
        return stopOnFirstMatchAgents.contains(agentName);
    }

    /**
     * Add a rule from JSON fields using the default priority (0). The raw
     * {@code condition} string is parsed by {@link ConditionEvaluator}. Conditions
     * that fail to parse are tolerated (the rule never matches) so registration
     * doesn't fail on a single bad rule entry.
     *
     * <p>The rule always emits an event; a non-{@code "emit"} {@code action} value is
     * preserved on the emitted event's data field as {@code actionTag}.</p>
     *
     * @param agentName  target agent name
     * @param condition  condition expression
     * @param action     action tag — the rule always emits; preserved in event data
     * @param target     output topic to emit to (defaults to the agent's default target or {@code "alerts"})
     */
    public void addJsonRule(String agentName, String condition, String action, String target) {
        addJsonRule(agentName, condition, action, target, 0);
    }

    /**
     * Add a rule from JSON fields with an explicit priority. Higher priority rules are
     * evaluated first.
     */
    public void addJsonRule(String agentName, String condition, String action, String target, int priority) {
        // Only agentName and condition are required; a null action or target falls back below.
        Objects.requireNonNull(agentName, "agentName");
        Objects.requireNonNull(condition, "condition");

        // Parse condition via ConditionEvaluator; an unparseable condition yields
        // a predicate that never matches.
        Function<Map<String, Object>, Boolean> conditionFn;
        try {
            // Only IllegalArgumentException is treated as a bad condition; any other exception
            // from parse aborts registration.
            conditionFn = ConditionEvaluator.parse(condition);
        } catch (IllegalArgumentException e) {
            log.warn("Skipping unparseable rule on agent '{}': condition='{}' ({})",
                    agentName, condition, e.getMessage());
            // The rule is still registered, so it counts in getRuleCount even though it can never
            // fire.
            conditionFn = ctx -> false;
        }
        // The raw condition is the rule name, so two JSON rules with the same condition are
        // indistinguishable in reasoning text and observer records.
        final String ruleName = condition;

        // Resolve target. Explicit rule target wins; otherwise the per-agent
        // default; otherwise "alerts".
        String effectiveTarget = (target != null && !target.isBlank())
                ? target
                : agentDefaultTarget.getOrDefault(agentName, "alerts");

        // Action tag: the rule always emits. A non-"emit" action value is
        // preserved on the event's data field.
        String effectiveAction = (action != null) ? action : "emit";
        // The target above is resolved once, here at registration. A later setDefaultTarget call
        // does not reroute rules that are already registered.
        Map<String, Object> emitData = new LinkedHashMap<>();
        // reason() uses a "rule" key in the data map to decide whether to add source_event_id,
        // source_topic and event_payload.
        emitData.put("rule", condition);
        emitData.put("matched", true);
        // The comparison ignores case, so "EMIT" or "Emit" adds no actionTag.
        if (effectiveAction != null && !"emit".equalsIgnoreCase(effectiveAction)) {
            emitData.put("actionTag", effectiveAction);
            if (log.isDebugEnabled())
                log.debug("Rule action tag '{}' on '{}' resolves to emit (preserved in data.actionTag)",
                        effectiveAction, condition);
        }
        List<AgentAction> actions = List.of(
                AgentAction.emitEvent(effectiveTarget, "rule_alert", emitData,
                        "Rule matched: " + condition));

        Rule rule = new Rule(
                ruleName,
                conditionFn,
                List.of(),
                actions,
                priority
        );
        addRule(agentName, rule);
        log.info("Registered JSON rule for agent '{}': condition='{}', action='{}', target='{}', priority={}",
                agentName, condition, effectiveAction, effectiveTarget, priority);
    }

    /**
     * Add a multi-action rule.
     * Each action in ruleActions is converted to an {@link AgentAction} and added to the rule.
     * If the condition is "default" (case-insensitive), it's added as the default rule
     * and will apply when no other rules match.
     *
     * @param agentName   target agent name
     * @param condition   condition expression (or "default" for fallback)
     * @param ruleActions list of action maps with type, target, key, value, etc.
     * @param label       rule label (used as the rule name)
     * @param priority    priority for rule evaluation (higher = first)
     */
    public void addMultiActionRule(String agentName, String condition,
                                   List<Map<String, Object>> ruleActions,
                                   String label, int priority) {
        Objects.requireNonNull(agentName, "agentName");
        Objects.requireNonNull(condition, "condition");

        // Check if this is a default rule (case-insensitive)
        boolean isDefault = "default".equalsIgnoreCase(condition.trim());

        // "default" bypasses the parser with a trivial `true` predicate; other
        // conditions are parsed via ConditionEvaluator.
        Function<Map<String, Object>, Boolean> conditionFn;
        if (isDefault) {
            // Default rule is always true (applies whenever selected)
            conditionFn = ctx -> true;
        } else {
            try {
                conditionFn = ConditionEvaluator.parse(condition);
            } catch (IllegalArgumentException e) {
                // Fall back to never-match rather than failing registration.
                log.warn("Skipping unparseable multi-action rule on agent '{}': condition='{}' ({})",
                        agentName, condition, e.getMessage());
                conditionFn = ctx -> false;
            }
        }

        // Use label as rule name (fallback to condition)
        String ruleName = (label != null && !label.isBlank()) ? label : condition;

        // Convert action maps into AgentAction objects
        List<AgentAction> actions = new ArrayList<>();
        // ruleActions must be non-null. An empty list gives a rule that can match but adds no
        // actions, which still lets the default rule fire.
        for (Map<String, Object> actionDef : ruleActions) {
            // A missing type means emit. A type key holding null becomes "null" and falls to the
            // default branch, which also emits.
            String type = String.valueOf(actionDef.getOrDefault("type", "emit"));
            // Action-level target wins; otherwise fall back to the agent's default target.
            Object rawTarget = actionDef.get("target");
            // The target is trimmed, and a blank target uses the agent default as it stands at
            // registration time.
            String declaredTarget = rawTarget != null ? String.valueOf(rawTarget).trim() : "";
            String target = !declaredTarget.isEmpty() ? declaredTarget
                    : agentDefaultTarget.getOrDefault(agentName, "alerts");
            @SuppressWarnings("unchecked")
            Map<String, Object> data = actionDef.containsKey("data") && actionDef.get("data") instanceof Map
                    ? (Map<String, Object>) actionDef.get("data") : Map.of();
            // Without a per-action label, every action of the rule shares the reason "Rule: "
            // followed by the rule name.
            String reason = actionDef.containsKey("label") ? String.valueOf(actionDef.get("label")) : "Rule: " + ruleName;

            // toLowerCase makes type matching case-insensitive, e.g. "SET_STATE" matches the
            // set_state case.
            switch (type.toLowerCase()) {
                case "emit", "emit_event" -> actions.add(AgentAction.emitEvent(target, "rule_alert", data, reason));
                case "set_state" -> {
                    // A set_state action with a missing or blank key is dropped, so the rule can
                    // hold fewer actions than ruleActions.size() reported in the log.
                    String key = String.valueOf(actionDef.getOrDefault("key", ""));
                    if (!key.isBlank()) {
                        Map<String, Object> stateParams = new LinkedHashMap<>();
                        stateParams.put("key", key);
                        stateParams.put("value", actionDef.getOrDefault("value", ""));
                        // The operation defaults to "set". The value defaults to an empty string
                        // rather than null.
                        stateParams.put("operation", String.valueOf(actionDef.getOrDefault("operation", "set")));
                        actions.add(new AgentAction("set_state", "", stateParams, reason));
                    }
                }
                // Unknown types still emit, so a misspelled type routes to the target instead of
                // failing registration.
                default -> {
                    // Fallback: treat unknown types as emit
                    actions.add(AgentAction.emitEvent(target, "rule_alert", data, reason));
                }
            }
        }

        // The default rule goes into defaultRules, never into the sorted agentRules list, so this
        // priority only appears in the log and in the Rule record.
        int effectivePriority = isDefault ? Integer.MIN_VALUE : priority; // default rule sorts last
        Rule rule = new Rule(ruleName, conditionFn, List.of(), actions, effectivePriority);
        if (isDefault) {
            // put replaces any earlier default rule for the agent, keeping at most one.
            defaultRules.put(agentName, rule);
        } else {
            addRule(agentName, rule);
        }
        log.info("Registered multi-action rule for agent '{}': label='{}', condition='{}', actions={}, priority={}",
                agentName, ruleName, condition, ruleActions.size(), effectivePriority);
    }

    /**
     * Install an authorization policy. Pass {@code null} to reset to
     * {@link ReasoningAuthorizer#PERMIT_ALL}.
     */
    public void setAuthorizer(ReasoningAuthorizer authorizer) {
        this.authorizer = (authorizer != null) ? authorizer : ReasoningAuthorizer.PERMIT_ALL;
    }

    @Override
    public ReasoningResult reason(AgentDefinition definition, Map<String, Object> context) {
        String agentName = definition.getName();
        // Authorization happens before any rule is read or evaluated.
        authorizer.authorize(agentName, "rule-based");

        // An agent with no registered rules iterates an empty list and can still reach its default
        // rule.
        List<Rule> rules = agentRules.getOrDefault(agentName, List.of());
        boolean stopOnFirst = stopOnFirstMatchAgents.contains(agentName);

        List<ReasoningResult.ToolCall> toolCalls = new ArrayList<>();
        List<AgentAction> actions = new ArrayList<>();
        StringBuilder reasoning = new StringBuilder();

        for (Rule rule : rules) {
            // Latency is reported only for matching rules and covers the condition check plus
            // action building.
            long ruleStartNanos = System.nanoTime();
            if (rule.condition().apply(context)) {
                reasoning.append("Rule matched: ").append(rule.name()).append(". ");
                toolCalls.addAll(rule.toolCalls());

                // Enrich emit_event actions with source traceability metadata
                int actionsBefore = actions.size();
                for (AgentAction ruleAction : rule.actions()) {
                    // Only emits whose data map has a "rule" key are enriched; every other action
                    // passes through unchanged.
                    if ("emit_event".equals(ruleAction.type())
                            && ruleAction.parameters().get("data") instanceof Map<?, ?> dataMap
                            && dataMap.containsKey("rule")) {
                        // Action generated from a JSON rule — enrich with context.
                        Map<String, Object> enrichedData = new LinkedHashMap<>();
                        // The source fields are added next to the existing parameters, including
                        // "data", not inside the data map.
                        enrichedData.putAll(ruleAction.parameters());
                        // Missing event_id or event_topic context entries are reported as
                        // "unknown".
                        enrichedData.put("source_event_id", context.getOrDefault("event_id", "unknown"));
                        enrichedData.put("source_topic", context.getOrDefault("event_topic", "unknown"));
                        // Forward the triggering event's payload (if present in context) so the
                        // alert is self-contained.
                        Object payload = context.get("payload");
                        // A null or absent payload adds no event_payload key at all.
                        if (payload != null) {
                            enrichedData.put("event_payload", payload);
                        }
                        actions.add(new AgentAction(ruleAction.type(), ruleAction.target(),
                                enrichedData, ruleAction.reason()));
                    } else {
                        actions.add(ruleAction);
                    }
                }
                long latencyMicros = (System.nanoTime() - ruleStartNanos) / 1_000L;
                // The difference counts only the actions this rule contributed to the shared list.
                notifyRuleObserver(agentName, rule.name(), actions.size() - actionsBefore, latencyMicros, false);

                // Honor the per-agent stopOnFirstMatch flag. Agents that don't
                // set it keep evaluating subsequent rules.
                if (stopOnFirst) {
                    // Rules already matched stay in the result. Only the rules after this one are
                    // skipped.
                    reasoning.append("(stopOnFirstMatch) ");
                    break;
                }
            }
        }

        // If no rule produced an action, try the default rule
        if (actions.isEmpty() && defaultRules.containsKey(agentName)) {
            // The fallback depends on no actions being collected, not on no rule matching. A
            // matched rule that has no actions still lets the default apply.
            Rule defaultRule = defaultRules.get(agentName);
            reasoning.append("Default rule applied: ").append(defaultRule.name()).append(". ");
            toolCalls.addAll(defaultRule.toolCalls());
            // Default-rule actions skip the enrichment loop, so they carry no source_event_id,
            // source_topic or event_payload.
            actions.addAll(defaultRule.actions());
            // Default-rule path bypasses the predicate, so latency is reported as zero.
            notifyRuleObserver(agentName, defaultRule.name(), defaultRule.actions().size(), 0L, true);
        }

        // If still empty, note no rules matched
        if (actions.isEmpty()) {
            // This is also the outcome when every matching rule had an empty action list and no
            // default exists.
            reasoning.append("No rules matched. No action taken.");
        }

        log.info("Agent '{}' reasoning complete: {} rule(s) evaluated, {} action(s)",
                agentName, rules.size(), actions.size());

        return new ReasoningResult(
                reasoning.toString(),
                toolCalls,
                actions,
                1.0  // rule-based engine is deterministic
        );
    }

    private void notifyRuleObserver(String agentName, String ruleName, int actionCount,
                                    long latencyMicros, boolean defaultRule) {
        // Read the volatile field once, so a concurrent setApplicationObserver(null) cannot slip
        // in between the null check and the call.
        RuleApplicationObserver obs = applicationObserver;
        if (obs == null) return;
        try {
            // Only RuntimeException is swallowed; an Error thrown by the observer still propagates
            // out of reason().
            obs.onRuleApplied(new RuleApplicationObserver.RuleApplicationRecord(
                    agentName, ruleName, actionCount, latencyMicros, defaultRule));
        } catch (RuntimeException ignored) {
            // Observer is best-effort; never break the rule path on an observer failure.
        }
    }

    /**
     * A reasoning rule with a name, condition, tool calls, and actions.
     *
     * <p>Priority determines evaluation order — higher priority rules are evaluated first.
     * Default priority is 0. Ties are broken by insertion order.</p>
     */
    public record Rule(
            String name,
            Function<Map<String, Object>, Boolean> condition,
            List<ReasoningResult.ToolCall> toolCalls,
            List<AgentAction> actions,
            int priority
    ) {
        /** Convenience constructor with default priority of 0. */
        public Rule(String name, Function<Map<String, Object>, Boolean> condition,
                    List<ReasoningResult.ToolCall> toolCalls, List<AgentAction> actions) {
            this(name, condition, toolCalls, actions, 0);
        }
    }

    /** Returns the number of rules registered for an agent. */
    public int getRuleCount(String agentName) {
        List<Rule> rules = agentRules.get(agentName);
        // Counts agentRules only, so a default rule registered through addMultiActionRule is not
        // included.
        return rules != null ? rules.size() : 0;
    }
}
