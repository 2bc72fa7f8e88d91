package com.cydato.agent.reasoning;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles condition strings used by rule-based reasoning and conditional aggregators into
 * predicates over a field map.
 *
 * <p>Grammar (keywords case-insensitive):</p>
 * <pre>
 *   expr    := and (('or' | '||') and)*
 *   and     := unary (('and' | '&amp;&amp;') unary)*
 *   unary   := ('not' | '!') unary | '(' expr ')' | operand [op operand | ['not'] 'in' '(' operand, ... ')']
 *   op      := '&gt;' | '&gt;=' | '&lt;' | '&lt;=' | '==' | '=' | '!='
 *   operand := identifier | number | 'string' | "string" | true | false
 * </pre>
 *
 * <p>Identifiers are map keys; a dotted identifier such as {@code memory.count} that is not
 * itself a key walks nested maps; identifiers may hold '-' ({@code headers.source-region}).
 * Two values that both read as numbers compare numerically, two non-numeric values as strings,
 * a number against non-numeric text not at all. A bare operand is true only when it holds
 * {@code true}. Examples:
 * {@code x > 5}, {@code (x > 5)}, {@code x in (1,2)},
 * {@code event_type == 'order' and not (amount < 10 or region in ('eu','us'))}.</p>
 *
 * <p>Evaluation never throws: a missing, null or non-comparable value makes its comparison
 * false (also for {@code !=} and {@code not in}).</p>
 */
public final class ConditionEvaluator {

    private ConditionEvaluator() {}

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)|'([^']*)'|\"([^\"]*)\"|([A-Za-z_][\\w.-]*)"
                    + "|(>=|<=|==|!=|&&|\\|\\||[<>=!(),]))");

    /** Marker for the value of an identifier that is absent from the map. */
    private static final Object MISSING = new Object();

    /**
     * Parse a condition into a predicate.
     *
     * @param condition condition text
     * @return predicate over a field map; never throws, returns false on missing or odd values
     * @throws IllegalArgumentException when the condition is empty or malformed
     */
    public static Function<Map<String, Object>, Boolean> parse(String condition) {
        Parser p = new Parser(tokenize(condition), condition);
        Function<Map<String, Object>, Boolean> fn = p.or();
        if (p.pos < p.tokens.size()) throw p.error("unexpected '" + p.tokens.get(p.pos).text + "'");
        return ctx -> {
            try {
                return ctx != null && fn.apply(ctx);
            } catch (RuntimeException e) {
                return false;
            }
        };
    }

    /** kind: 'n' number, 's' string, 'i' identifier, 'o' operator/punctuation. */
    private record Token(char kind, String text) {}

    private static List<Token> tokenize(String s) {
        List<Token> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(s);
        int pos = 0;
        while (pos < s.length()) {
            if (s.substring(pos).isBlank()) break;
            if (!m.find(pos) || m.start() != pos) {
                throw new IllegalArgumentException("Invalid condition '" + s + "' at position " + pos);
            }
            if (m.group(1) != null) out.add(new Token('n', m.group(1)));
            else if (m.group(2) != null) out.add(new Token('s', m.group(2)));
            else if (m.group(3) != null) out.add(new Token('s', m.group(3)));
            else if (m.group(4) != null) out.add(new Token('i', m.group(4)));
            else out.add(new Token('o', m.group(5)));
            pos = m.end();
        }
        return out;
    }

    private static final class Parser {
        final List<Token> tokens;
        final String source;
        int pos;

        Parser(List<Token> tokens, String source) {
            this.tokens = tokens;
            this.source = source;
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("Invalid condition '" + source + "': " + what);
        }

        boolean accept(String... texts) {
            if (pos >= tokens.size()) return false;
            Token t = tokens.get(pos);
            if (t.kind != 'o' && t.kind != 'i') return false;
            for (String x : texts) {
                if (t.text.equalsIgnoreCase(x)) {
                    pos++;
                    return true;
                }
            }
            return false;
        }

        void expect(String text) {
            if (!accept(text)) throw error("expected '" + text + "'");
        }

        Function<Map<String, Object>, Boolean> or() {
            Function<Map<String, Object>, Boolean> left = and();
            while (accept("or", "||")) {
                Function<Map<String, Object>, Boolean> l = left, r = and();
                left = ctx -> l.apply(ctx) || r.apply(ctx);
            }
            return left;
        }

        Function<Map<String, Object>, Boolean> and() {
            Function<Map<String, Object>, Boolean> left = unary();
            while (accept("and", "&&")) {
                Function<Map<String, Object>, Boolean> l = left, r = unary();
                left = ctx -> l.apply(ctx) && r.apply(ctx);
            }
            return left;
        }

        Function<Map<String, Object>, Boolean> unary() {
            if (accept("not", "!")) {
                Function<Map<String, Object>, Boolean> inner = unary();
                return ctx -> !inner.apply(ctx);
            }
            if (accept("(")) {
                Function<Map<String, Object>, Boolean> inner = or();
                expect(")");
                return inner;
            }
            Function<Map<String, Object>, Object> left = operand();
            boolean negate = accept("not");
            if (accept("in")) {
                expect("(");
                List<Function<Map<String, Object>, Object>> items = new ArrayList<>();
                do {
                    items.add(operand());
                } while (accept(","));
                expect(")");
                return ctx -> {
                    Object v = left.apply(ctx);
                    if (v == null || v == MISSING) return false;
                    boolean found = items.stream().anyMatch(i -> compare(v, i.apply(ctx)) == 0);
                    return found != negate;
                };
            }
            if (negate) throw error("expected 'in' after 'not'");
            for (String op : new String[] {">=", "<=", "==", "!=", ">", "<", "="}) {
                if (accept(op)) {
                    Function<Map<String, Object>, Object> right = operand();
                    return ctx -> {
                        Integer c = compare(left.apply(ctx), right.apply(ctx));
                        if (c == null) return false;
                        return switch (op) {
                            case ">" -> c > 0;
                            case ">=" -> c >= 0;
                            case "<" -> c < 0;
                            case "<=" -> c <= 0;
                            case "!=" -> c != 0;
                            default -> c == 0;
                        };
                    };
                }
            }
            return ctx -> Boolean.TRUE.equals(left.apply(ctx))
                    || "true".equalsIgnoreCase(String.valueOf(left.apply(ctx)));
        }

        Function<Map<String, Object>, Object> operand() {
            if (pos >= tokens.size()) throw error("unexpected end");
            Token t = tokens.get(pos++);
            switch (t.kind) {
                case 'n' -> {
                    BigDecimal n = new BigDecimal(t.text);
                    return ctx -> n;
                }
                case 's' -> {
                    return ctx -> t.text;
                }
                case 'i' -> {
                    String name = t.text;
                    if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
                        Boolean b = Boolean.valueOf(name);
                        return ctx -> b;
                    }
                    if (List.of("and", "or", "not", "in").contains(name.toLowerCase())) {
                        throw error("unexpected '" + name + "'");
                    }
                    return ctx -> lookup(ctx, name);
                }
                default -> throw error("unexpected '" + t.text + "'");
            }
        }
    }

    private static Object lookup(Map<String, Object> ctx, String name) {
        if (ctx.containsKey(name)) return ctx.get(name);
        Object cur = ctx;
        for (String part : name.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m) || !m.containsKey(part)) return MISSING;
            cur = m.get(part);
        }
        return cur;
    }

    /** Compare two values; null when either is missing, null or not comparable. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null || a == MISSING || b == MISSING
                || a instanceof Map || b instanceof Map
                || a instanceof java.util.Collection || b instanceof java.util.Collection) return null;
        BigDecimal x = number(a), y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        // a number against text that is no number (or NaN) does not compare
        if (x != null || y != null || a instanceof Number || b instanceof Number) return null;
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        try {
            if (v instanceof Number n) return new BigDecimal(n.toString());
            if (v instanceof String s) return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
