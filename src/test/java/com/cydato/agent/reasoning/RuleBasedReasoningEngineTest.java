/*
 * Runs RuleBasedReasoningEngine with rules registered in three ways for the agent "fraud": a Java
 * predicate, condition strings via addJsonRule, and a multi-action rule. Matching rules fire from
 * highest priority down. An emit action without a target takes the agent's default target and
 * carries the source event id, the payload and the action tag. stopOnFirstMatch, the "default"
 * rule and an authorizer that vetoes by engine type are then checked against the same engine, so
 * the order of these steps matters.
 */
package com.cydato.agent.reasoning;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.common.model.AgentDefinition;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RuleBasedReasoningEngineTest {

    /** Context as AgentInstance.extractMetadata + loadContext build it. */
    private static Map<String, Object> context(String type, int total) {
        // A HashMap is needed because event_key is null, which Map.of rejects, and because one
        // test context is later modified.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("event_id", "e1");
        ctx.put("event_type", type);
        ctx.put("event_topic", "orders");
        ctx.put("event_key", null);
        ctx.put("headers", Map.of("region", "eu"));
        ctx.put("payload", "{\"amount\":5}");
        ctx.put("memory", Map.of("total", total));
        ctx.put("agent_name", "fraud");
        return ctx;
    }

    @Test
    void rulesFromObjectsAndJsonFireInPriorityOrderWithDefaultsAndAuthorizer() {
        RuleBasedReasoningEngine engine = new RuleBasedReasoningEngine();
        AgentDefinition def = new AgentDefinition("fraud", null, null, null, null);
        engine.setDefaultTarget("fraud", "fraud-alerts");
        engine.addRule("fraud", new RuleBasedReasoningEngine.Rule("object-rule",
                ctx -> "order".equals(ctx.get("event_type")), List.of(),
                List.of(AgentAction.apiCall("http://svc", Map.of(), "r")), 5));
        // Priority 1 with a null target, so the emit goes to the default target "fraud-alerts".
        // "flag" shows up as data.actionTag.
        engine.addJsonRule("fraud", "event_type == 'order' and memory.total > 100", "flag", null, 1);
        // With event_key null, "event_key == 'x'" is false, so "not" makes it true. Region "eu" is
        // in the list, so this priority-10 rule fires.
        engine.addJsonRule("fraud", "headers.region in ('eu', 'us') && not event_key == 'x'", "emit", "eu-topic", 10);
        engine.addJsonRule("fraud", "memory.total >", "emit", null); // bad condition: registered, never fires
        engine.addMultiActionRule("fraud", "default",
                List.of(Map.of("type", "set_state", "key", "quiet", "value", 1)), "fallback", 0);

        List<AgentAction> actions = engine.reason(def, context("order", 150)).getActions();
        assertEquals(List.of("eu-topic", "http://svc", "fraud-alerts"),
                actions.stream().map(AgentAction::target).toList());
        Map<String, Object> emit = actions.get(2).parameters();
        assertEquals("e1", emit.get("source_event_id"));
        assertEquals("{\"amount\":5}", emit.get("event_payload"));
        assertEquals("flag", ((Map<?, ?>) emit.get("data")).get("actionTag"));
        assertEquals(4, engine.getRuleCount("fraud"));

        engine.setStopOnFirstMatch("fraud", true);
        // Stopping at the first match leaves only the priority-10 eu-topic action.
        assertEquals(1, engine.reason(def, context("order", 150)).getActions().size());

        Map<String, Object> quiet = context("refund", 0);
        // Empty headers make the region rule miss, and type "refund" misses the other two rules,
        // so only the "default" rule answers.
        quiet.put("headers", Map.of());
        assertEquals("set_state", engine.reason(def, quiet).getActions().get(0).type());

        // The authorizer receives the agent and the engine type "rule-based". A throw aborts
        // reason.
        engine.setAuthorizer((agent, type) -> {
            if ("rule-based".equals(type)) throw new ReasoningAuthorizationException(agent, type, "denied");
        });
        assertThrows(ReasoningAuthorizationException.class, () -> engine.reason(def, quiet));
    }
}
