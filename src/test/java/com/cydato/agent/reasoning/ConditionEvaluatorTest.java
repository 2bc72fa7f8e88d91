/*
 * Checks that ConditionEvaluator.parse turns a condition string into a predicate over a context
 * map. Malformed text must fail at parse time with IllegalArgumentException, never later at apply.
 * Numbers compare numerically, even when one side is a numeric string, and other values compare as
 * strings. A missing, null or non-scalar value makes every comparison false, including != and not
 * in, without throwing. Each condition is parsed afresh by eval, so the cases do not share parsed
 * state.
 */
package com.cydato.agent.reasoning;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConditionEvaluatorTest {

    private static boolean eval(String condition, Map<String, Object> ctx) {
        return ConditionEvaluator.parse(condition).apply(ctx);
    }

    @Test
    void malformedConditionsAreRejected() {
        // The cases cover blank input, a dangling operator or connective, unbalanced parentheses,
        // an unterminated quote, a missing operator, and in-lists with no parentheses, no items or
        // no commas.
        for (String bad : List.of("", "   ", "x >", "x > 5)", "(x > 5", "x in 1,2", "x in ()", "x ^ 2",
                "x > 5 and", "or x", "x not 3", "> 5", "x == 'open", "x 5", "x in (1 2)")) {
            assertThrows(IllegalArgumentException.class, () -> ConditionEvaluator.parse(bad), bad);
        }
    }

    private static void check(Map<String, Object> ctx, boolean expected, String... conditions) {
        for (String c : conditions) assertEquals(expected, eval(c, ctx), c);
    }

    @Test
    void comparesNumbersNumericallyAndOtherValuesAsStrings() {
        Map<String, Object> ctx = Map.of("x", 10, "s", "10", "d", 2.5, "name", "beta", "flag", true,
                "h", Map.of("source-region", "eu"));
        // "x == s" holds because the string "10" is read as the number 10, and 10 equals 10.0. A
        // dotted path like h.source-region reads a key of a nested map.
        check(ctx, true, "x > 9.5", "s > 9" /* numeric, not "10" < "9" */, "x == 10.0",
                "d >= 2.5 && d <= 2.5 && d != 3 && d < 1e1", "name > 'alpha'", "name = \"beta\"",
                "flag", "flag == true", "x == s", "x > -3.5 and h.source-region == 'eu'");
        check(ctx, false, "name < 'alpha'");
    }

    @Test
    void logicPrecedenceNegationAndInLists() {
        Map<String, Object> ctx = Map.of("a", 1, "b", 2, "t", "sale");
        // With a=1 and b=2 the first condition is true or (false and false), which is true. Adding
        // parentheses turns it into true and false, which is false, as the next check expects.
        check(ctx, true, "a == 1 or a == 5 and b == 9" /* and binds tighter */, "NOT (a > 1) AND !(b < 2)",
                "t in ('refund', 'sale')", "b in (1,2)", "a not in (2, 3)");
        check(ctx, false, "(a == 1 or a == 5) and b == 9", "t not in ('sale')");
    }

    @Test
    void missingNullAndOddValuesGiveFalseWithoutThrowing() {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("n", null);
        ctx.put("m", Map.of("k", Map.of("depth", 3)));
        ctx.put("list", List.of(1));
        ctx.put("nan", Double.NaN);
        ctx.put("text", "abc");
        ctx.put("dotted.key", 7);
        // "text > 1" and "text != 5" are false because "abc" is not a number, so no numeric
        // comparison applies. "m > 1" fails because m is a map, and a path through a string or a
        // missing key also gives false.
        check(ctx, false, "missing > 1", "missing != 1", "missing not in (1)", "n == 1", "n != 1",
                "m > 1", "list == 1", "nan > 1", "text > 1", "text != 5", "m.k.nope == 3", "text.k == 1", "missing");
        // "dotted.key" resolves as a literal top-level key even though it contains a dot. "text !=
        // 'abd'" is true because two strings compare as strings.
        check(ctx, true, "m.k.depth == 3", "dotted.key == 7", "text != 'abd'");
        // A null context gives false rather than an exception.
        assertFalse(ConditionEvaluator.parse("x > 1").apply(null));
    }
}
