package com.cydato.agent.stream;

import com.cydato.agent.reasoning.ConditionEvaluator;
import com.cydato.common.event.StreamEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;

/**
 * Built-in aggregation functions for stream windows.
 *
 * <h3>Core Aggregators</h3>
 * <ul>
 *   <li>{@link CountAggregator} — count events</li>
 *   <li>{@link SumAggregator} — sum a numeric field</li>
 *   <li>{@link AvgAggregator} — average a numeric field</li>
 *   <li>{@link MinAggregator} — minimum of a numeric field</li>
 *   <li>{@link MaxAggregator} — maximum of a numeric field</li>
 *   <li>{@link CollectListAggregator} — collect values into a list</li>
 *   <li>{@link DistinctCountAggregator} — count distinct values</li>
 *   <li>{@link CompositeAggregator} — combine multiple aggregators</li>
 *   <li>{@link FirstAggregator} — value of the first event seen</li>
 *   <li>{@link LastAggregator} — value of the last event seen</li>
 *   <li>{@link StdDevAggregator} — population standard deviation</li>
 *   <li>{@link VarianceAggregator} — population variance</li>
 *   <li>{@link ConditionalAggregator} — delegate that only counts matching events</li>
 *   <li>{@link ReduceAggregator} — fold with a binary operator</li>
 *   <li>{@link FoldAggregator} — reduce with an initial accumulator</li>
 * </ul>
 *
 * <h3>String DSL</h3>
 * {@link #parse(String)} turns aggregator spec strings into instances
 * (see {@link #FUNCTION_NAMES}); an unknown name or a malformed spec fails fast via
 * {@link #validateSpec(String)}.
 *
 * <h3>Thread Safety</h3>
 * {@link Aggregator#add(String, Object)} may be called from multiple threads. Most
 * implementations synchronize add and merge over {@code volatile} state, and use concurrent or
 * synchronized collections for collection-backed accumulators. {@link Aggregator#copy()} returns
 * a fresh instance so window-close callbacks can safely iterate while the upstream aggregator
 * continues to receive events.
 */
public final class Aggregators {

    /**
     * Static holder; never instantiated.
     */
    private Aggregators() {}

    // ============================= Core Types =============================

    /**
     * An aggregator folds stream events into a single result value.
     *
     * <p>Lifecycle: {@code add(field, value)} per event, {@code result()} when the window
     * closes, optional {@code merge(other)} when combining partials, {@code copy()} to
     * snapshot state for a callback while continuing to accumulate.
     */
    public interface Aggregator extends Serializable {

        /**
         * Feed a single event into the aggregator.
         *
         * @param field event field name (use empty string if the aggregator is field-agnostic)
         * @param value event value
         */
        void add(String field, Object value);

        /**
         * Feed a full map of event fields into the aggregator in a single call.
         *
         * <p>The default implementation calls {@link #add(String, Object)} once per field.
         * Aggregators that aggregate over the whole event (e.g. {@link CountAggregator})
         * override this method to do the increment in one shot.
         */
        default void addEvent(Map<String, Object> fields) {
            // Feeds fields in the map's iteration order. Field-scoped aggregators keep their field
            // and ignore the rest.
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                add(e.getKey(), e.getValue());
            }
        }

        /**
         * Get the current aggregated result.
         *
         * @return aggregated value (type varies by aggregator)
         */
        Object result();

        /**
         * Merge another aggregator of the same concrete type into this one.
         * Used when combining partials (e.g. window partials, sub-window rollups).
         */
        void merge(Aggregator other);

        /**
         * Produce a snapshot copy for safe concurrent reading.
         */
        Aggregator copy();

        /**
         * Serialise the aggregator state into a map for log / checkpoint storage.
         */
        Map<String, Object> toMap();

        /** Aggregator type name. */
        String typeName();
    }

    // ============================= Factory methods =============================

    public static CountAggregator count() { return new CountAggregator(); }
    public static SumAggregator sum(String field) { return new SumAggregator(field); }
    public static AvgAggregator avg(String field) { return new AvgAggregator(field); }
    public static MinAggregator min(String field) { return new MinAggregator(field); }
    public static MaxAggregator max(String field) { return new MaxAggregator(field); }
    public static CollectListAggregator collectList(String field) { return new CollectListAggregator(field); }
    public static DistinctCountAggregator distinctCount(String field) { return new DistinctCountAggregator(field); }
    public static CompositeAggregator composite() { return new CompositeAggregator(); }

    public static FirstAggregator first(String field) { return new FirstAggregator(field); }
    public static LastAggregator last(String field) { return new LastAggregator(field); }
    public static StdDevAggregator stddev(String field) { return new StdDevAggregator(field, false); }
    public static VarianceAggregator variance(String field) { return new VarianceAggregator(field); }
    /**
     * fn only labels the delegate kind in toMap; the delegate does the aggregation.
     */
    public static ConditionalAggregator countWhere(String condition) {
        return new ConditionalAggregator("count", condition, count());
    }
    public static ConditionalAggregator sumWhere(String field, String condition) {
        return new ConditionalAggregator("sum", condition, sum(field));
    }
    public static ConditionalAggregator avgWhere(String field, String condition) {
        return new ConditionalAggregator("avg", condition, avg(field));
    }
    public static ConditionalAggregator minWhere(String field, String condition) {
        return new ConditionalAggregator("min", condition, min(field));
    }
    public static ConditionalAggregator maxWhere(String field, String condition) {
        return new ConditionalAggregator("max", condition, max(field));
    }

    /**
     * Reduce aggregator that folds events with a binary operator (no field scoping).
     *
     * <p>The first event initialises the accumulator; every subsequent event is folded
     * with the provided binary operator. Mirrors {@link java.util.stream.Stream#reduce(java.util.function.BinaryOperator)}.
     */
    public static ReduceAggregator reduce(BinaryOperator<Object> reduceFunction) {
        return new ReduceAggregator(reduceFunction);
    }

    /** Reduce aggregator scoped to a single field. */
    public static ReduceAggregator reduce(String field, BinaryOperator<Object> reduceFunction) {
        return new ReduceAggregator(field, reduceFunction);
    }

    /**
     * Fold aggregator that starts with a provided initial accumulator value and folds every
     * event into it via the bi-function.
     *
     * <p>Unlike {@link ReduceAggregator}, the accumulator is seeded with the initial value
     * supplied by the caller.
     */
    public static FoldAggregator fold(Object initialValue, BiFunction<Object, Object, Object> foldFunction) {
        return new FoldAggregator(initialValue, foldFunction);
    }

    /** Fold aggregator scoped to a single field. */
    public static FoldAggregator fold(String field, Object initialValue,
                                      BiFunction<Object, Object, Object> foldFunction) {
        return new FoldAggregator(field, initialValue, foldFunction);
    }

    // ============================= String-based parser =============================

    /**
     * Parse an aggregation function specification string into an {@link Aggregator} instance.
     *
     * <p>Supported forms (case-insensitive):
     * <ul>
     *   <li>{@code count()} — {@link CountAggregator}</li>
     *   <li>{@code sum(field)} — {@link SumAggregator}</li>
     *   <li>{@code avg(field)} — {@link AvgAggregator}</li>
     *   <li>{@code min(field)} — {@link MinAggregator}</li>
     *   <li>{@code max(field)} — {@link MaxAggregator}</li>
     *   <li>{@code first(field)} — {@link FirstAggregator}</li>
     *   <li>{@code last(field)} — {@link LastAggregator}</li>
     *   <li>{@code stddev(field)} — {@link StdDevAggregator} (population)</li>
     *   <li>{@code variance(field)} — {@link VarianceAggregator} (population)</li>
     *   <li>{@code collect_list(field)} — {@link CollectListAggregator}</li>
     *   <li>{@code distinct_count(field)} — {@link DistinctCountAggregator}</li>
     *   <li>{@code countWhere(condition)} — conditional count</li>
     *   <li>{@code sumWhere(field, condition)}, {@code avgWhere}, {@code minWhere},
     *       {@code maxWhere} — conditional numeric aggregates</li>
     * </ul>
     *
     * @param spec aggregation specification (case-insensitive function name)
     * @return a new aggregator instance
     * @throws IllegalArgumentException if the spec is malformed or the function name is unknown
     */
    public static Aggregator parse(String spec) {
        Objects.requireNonNull(spec, "spec");
        String trimmed = spec.trim();
        // The argument text runs from the first '(' to the trailing ')', so a condition may
        // contain its own parentheses. Example: "sumWhere(amount, (x > 5))" gives funcName
        // "sumwhere" and argument text "amount, (x > 5)".
        int parenStart = trimmed.indexOf('(');
        if (parenStart < 0 || !trimmed.endsWith(")")) {
            throw new IllegalArgumentException("Invalid aggregator spec: " + spec);
        }
        String funcName = trimmed.substring(0, parenStart).trim().toLowerCase();
        // An empty argument list yields "". Sum, Avg, Min, Max, CollectList and DistinctCount
        // treat "" as every field. First, Last, StdDev and Variance match only a field literally
        // named "".
        String field = trimmed.substring(parenStart + 1, trimmed.length() - 1).trim();

        return switch (funcName) {
            // Any text inside the parentheses is ignored for count.
            case "count" -> count();
            case "sum" -> sum(field);
            case "avg", "mean" -> avg(field);
            case "min" -> min(field);
            case "max" -> max(field);
            case "first" -> first(field);
            case "last" -> last(field);
            // Every alias builds the population variant.
            case "stddev", "std", "stddev_pop" -> stddev(field);
            case "variance", "var", "var_pop" -> variance(field);
            case "collect_list", "collectlist" -> collectList(field);
            case "distinct_count", "distinctcount" -> distinctCount(field);
            // The whole argument text is the condition; countWhere takes no field.
            case "countwhere", "count_where" -> countWhere(requireCondition(field, funcName));
            case "sumwhere", "sum_where" -> conditional(field, funcName, Aggregators::sumWhere);
            case "avgwhere", "avg_where" -> conditional(field, funcName, Aggregators::avgWhere);
            case "minwhere", "min_where" -> conditional(field, funcName, Aggregators::minWhere);
            case "maxwhere", "max_where" -> conditional(field, funcName, Aggregators::maxWhere);
            default -> throw new IllegalArgumentException(
                    "Unknown aggregator: " + funcName + " — valid: " + String.join(", ", FUNCTION_NAMES));
        };
    }

    /** Set of accepted aggregator function names (case-insensitive). */
    public static final Set<String> FUNCTION_NAMES = Set.of(
            "count", "sum", "avg", "min", "max", "first", "last",
            "stddev", "variance", "collect_list", "distinct_count",
            "countWhere", "sumWhere", "avgWhere", "minWhere", "maxWhere");

    /**
     * Validate an aggregator spec without running any other logic.
     *
     * @param spec aggregation expression in {@code name(args)} form
     * @throws IllegalArgumentException if the function is unknown or the form is malformed
     */
    public static void validateSpec(String spec) {
        // Builds and discards a full aggregator, so conditional specs also compile their condition
        // here.
        parse(spec); // side effect: throws on unknown function name
    }

    private static ConditionalAggregator conditional(String inner, String funcName,
            BiFunction<String, String, ConditionalAggregator> factory) {
        // Splits at the first comma, so the field name cannot contain one but the condition can.
        // Example: "sumWhere(a, x in (1,2))" gives field "a" and condition "x in (1,2)".
        int comma = inner.indexOf(',');
        if (comma < 0) {
            throw new IllegalArgumentException(
                    funcName + " requires 'field, condition', got: " + inner);
        }
        String field = inner.substring(0, comma).trim();
        // The condition is checked before the field, so "sumWhere(, )" reports the missing
        // condition.
        String condition = requireCondition(inner.substring(comma + 1), funcName);
        if (field.isEmpty()) {
            throw new IllegalArgumentException(funcName + " requires a non-empty field before the comma");
        }
        return factory.apply(field, condition);
    }

    private static String requireCondition(String condition, String funcName) {
        String c = condition == null ? "" : condition.trim();
        if (c.isEmpty()) {
            throw new IllegalArgumentException(funcName + " requires a non-empty condition expression");
        }
        return c;
    }

    /**
     * Reconstruct an aggregator from a {@link Aggregator#toMap()}-based snapshot.
     *
     * @param map serialised aggregator, must include {@code type}
     * @return a new aggregator with the snapshot's state
     */
    @SuppressWarnings("unchecked")
    public static Aggregator fromMap(Map<String, Object> map) {
        // Type keys match each aggregator's toMap "type". A map without a type throws
        // NullPointerException, because switch on a null String does.
        String type = (String) map.get("type");
        return switch (type) {
            case "count" -> {
                CountAggregator agg = new CountAggregator();
                // Missing counters default to zero. Values are read through Number, so Integer,
                // Long or Double from a decoded checkpoint all work.
                agg.count = ((Number) map.getOrDefault("count", 0L)).longValue();
                yield agg;
            }
            case "sum" -> {
                SumAggregator agg = new SumAggregator((String) map.get("field"));
                agg.sum = ((Number) map.getOrDefault("sum", 0.0)).doubleValue();
                yield agg;
            }
            case "avg" -> {
                AvgAggregator agg = new AvgAggregator((String) map.get("field"));
                agg.sum = ((Number) map.getOrDefault("sum", 0.0)).doubleValue();
                agg.count = ((Number) map.getOrDefault("count", 0L)).longValue();
                yield agg;
            }
            case "min" -> {
                MinAggregator agg = new MinAggregator((String) map.get("field"));
                Object minVal = map.get("min");
                // A missing or non-numeric min leaves the MAX_VALUE sentinel, so the restored
                // aggregator reports an empty window.
                if (minVal instanceof Number n) agg.min = n.doubleValue();
                yield agg;
            }
            case "max" -> {
                MaxAggregator agg = new MaxAggregator((String) map.get("field"));
                Object maxVal = map.get("max");
                if (maxVal instanceof Number n) agg.max = n.doubleValue();
                yield agg;
            }
            case "collect_list" -> {
                CollectListAggregator agg = new CollectListAggregator((String) map.get("field"));
                Object list = map.get("values");
                if (list instanceof List<?> l) agg.values.addAll(l);
                yield agg;
            }
            case "distinct_count" -> {
                DistinctCountAggregator agg = new DistinctCountAggregator((String) map.get("field"));
                Object set = map.get("values");
                if (set instanceof Collection<?> c) {
                    // Values are stored back as strings, matching add's String.valueOf, so a round
                    // trip keeps the same distinct set.
                    for (Object o : c) agg.seen.add(String.valueOf(o));
                }
                yield agg;
            }
            case "first" -> {
                FirstAggregator agg = new FirstAggregator((String) map.get("field"));
                agg.value = map.get("value");
                // seen is true only for a stored Boolean TRUE. Anything else restores as not seen,
                // while value is still copied.
                agg.seen = Boolean.TRUE.equals(map.get("seen"));
                yield agg;
            }
            case "last" -> {
                LastAggregator agg = new LastAggregator((String) map.get("field"));
                agg.value = map.get("value");
                agg.seen = Boolean.TRUE.equals(map.get("seen"));
                yield agg;
            }
            case "stddev" -> {
                // Restored as population; the sample flag is not part of the snapshot.
                StdDevAggregator agg = new StdDevAggregator((String) map.get("field"), false);
                agg.count = ((Number) map.getOrDefault("count", 0L)).longValue();
                agg.sum = ((Number) map.getOrDefault("sum", 0.0)).doubleValue();
                agg.sumSq = ((Number) map.getOrDefault("sumSq", 0.0)).doubleValue();
                yield agg;
            }
            case "variance" -> {
                VarianceAggregator agg = new VarianceAggregator((String) map.get("field"));
                agg.count = ((Number) map.getOrDefault("count", 0L)).longValue();
                agg.sum = ((Number) map.getOrDefault("sum", 0.0)).doubleValue();
                agg.sumSq = ((Number) map.getOrDefault("sumSq", 0.0)).doubleValue();
                yield agg;
            }
            case "conditional" -> {
                Map<String, Object> delegateMap = (Map<String, Object>) map.get("delegate");
                // The constructor recompiles the condition, fn comes back as written, and the
                // delegate is rebuilt recursively.
                yield new ConditionalAggregator(
                        (String) map.get("fn"),
                        (String) map.get("condition"),
                        fromMap(delegateMap));
            }
            case "composite" -> {
                CompositeAggregator agg = new CompositeAggregator();
                Object namedObj = map.get("aggregators");
                // Entries whose value is not a map are skipped. The rebuilt composite follows the
                // key order of the stored map.
                if (namedObj instanceof Map<?, ?> namedMap) {
                    for (Map.Entry<?, ?> entry : namedMap.entrySet()) {
                        if (entry.getValue() instanceof Map<?, ?> subMap) {
                            agg.add(String.valueOf(entry.getKey()), fromMap((Map<String, Object>) subMap));
                        }
                    }
                }
                yield agg;
            }
            default -> throw new IllegalArgumentException("Unknown aggregator type: " + type);
        };
    }

    static double toDouble(Object value) {
        // Numbers and numeric strings convert; unparseable strings, null and any other type become
        // 0. Averages and variances still count such values, so avg over 4 and "n/a" is 2.0.
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    // ============================= Concrete Aggregators =============================

    /**
     * Counts events regardless of field.
     */
    public static final class CountAggregator implements Aggregator {
        private volatile long count = 0;

        @Override
        public synchronized void add(String field, Object value) {
            // Every add call counts, so feeding an event one field at a time counts its fields,
            // not the event.
            count++;
        }

        /**
         * Whole-event increment — the {@link CountAggregator} is field-agnostic so the
         * default {@code addEvent} loop would increment once per field. Override here so
         * a 10-field event increments once, not ten times.
         */
        @Override
        public synchronized void addEvent(Map<String, Object> fields) {
            count++;
        }

        @Override
        public Object result() {
            return count;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            // As in every merge here, a partial of another type is ignored without error.
            if (other instanceof CountAggregator ca) count += ca.count;
        }

        @Override
        public Aggregator copy() {
            CountAggregator c = new CountAggregator();
            c.count = this.count;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            // Map.of builds an immutable map and rejects null values.
            return Map.of("type", "count", "count", count);
        }

        @Override
        public String typeName() {
            return "count";
        }
    }

    /**
     * Sums the named numeric field.
     */
    public static final class SumAggregator implements Aggregator {
        private final String field;
        private volatile double sum = 0;

        public SumAggregator(String field) {
            this.field = field;
        }

        @Override
        public synchronized void add(String field, Object value) {
            // An empty field name matches every field. A null field fails here on equals, and also
            // in toMap, because Map.of rejects nulls.
            if (this.field.equals(field) || this.field.isEmpty()) {
                sum += toDouble(value);
            }
        }

        @Override
        public Object result() {
            return sum;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            if (other instanceof SumAggregator sa) sum += sa.sum;
        }

        @Override
        public Aggregator copy() {
            SumAggregator c = new SumAggregator(field);
            c.sum = this.sum;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            return Map.of("type", "sum", "field", field, "sum", sum);
        }

        @Override
        public String typeName() {
            return "sum";
        }
    }

    /**
     * Computes the average of the named numeric field.
     */
    public static final class AvgAggregator implements Aggregator {
        private final String field;
        private volatile double sum = 0.0;
        private volatile long count = 0;

        public AvgAggregator(String field) {
            this.field = field;
        }

        @Override
        public synchronized void add(String field, Object value) {
            if (this.field.equals(field) || this.field.isEmpty()) {
                // Each matching value raises count, even when it converts to 0.
                sum += toDouble(value);
                count++;
            }
        }

        @Override
        public Object result() {
            // An empty window reports 0.0 rather than dividing by zero.
            return count > 0 ? sum / count : 0.0;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            if (other instanceof AvgAggregator aa) {
                sum += aa.sum;
                count += aa.count;
            }
        }

        @Override
        public Aggregator copy() {
            AvgAggregator c = new AvgAggregator(field);
            c.sum = this.sum;
            c.count = this.count;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            return Map.of("type", "avg", "field", field, "sum", sum, "count", count);
        }

        @Override
        public String typeName() {
            return "avg";
        }
    }

    /**
     * Tracks the minimum of the named numeric field.
     */
    public static final class MinAggregator implements Aggregator {
        private final String field;
        /**
         * MAX_VALUE marks nothing seen. toMap writes it as is, so fromMap restores the empty
         * state.
         */
        private volatile double min = Double.MAX_VALUE;

        public MinAggregator(String field) {
            this.field = field;
        }

        @Override
        public synchronized void add(String field, Object value) {
            if (this.field.equals(field) || this.field.isEmpty()) {
                double v = toDouble(value);
                if (v < min) min = v;
            }
        }

        @Override
        public Object result() {
            // An empty window reports 0.0.
            return min == Double.MAX_VALUE ? 0.0 : min;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            if (other instanceof MinAggregator ma && ma.min < min) {
                min = ma.min;
            }
        }

        @Override
        public Aggregator copy() {
            MinAggregator c = new MinAggregator(field);
            c.min = this.min;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            return Map.of("type", "min", "field", field, "min", min);
        }

        @Override
        public String typeName() {
            return "min";
        }
    }

    /**
     * Tracks the maximum of the named numeric field.
     */
    public static final class MaxAggregator implements Aggregator {
        private final String field;
        /**
         * Uses -MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive double and
         * would hide negative maxima. This marks nothing seen.
         */
        private volatile double max = -Double.MAX_VALUE;

        public MaxAggregator(String field) {
            this.field = field;
        }

        @Override
        public synchronized void add(String field, Object value) {
            if (this.field.equals(field) || this.field.isEmpty()) {
                double v = toDouble(value);
                if (v > max) max = v;
            }
        }

        @Override
        public Object result() {
            // An empty window reports 0.0.
            return max == -Double.MAX_VALUE ? 0.0 : max;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            if (other instanceof MaxAggregator ma && ma.max > max) {
                max = ma.max;
            }
        }

        @Override
        public Aggregator copy() {
            MaxAggregator c = new MaxAggregator(field);
            c.max = this.max;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            return Map.of("type", "max", "field", field, "max", max);
        }

        @Override
        public String typeName() {
            return "max";
        }
    }

    /**
     * Collects every value of the named field into a synchronized list.
     *
     * <p>Uses {@link Collections#synchronizedList} for thread-safe mutation on add().
     * Result() returns a snapshot list copy (immutable).
     */
    public static final class CollectListAggregator implements Aggregator {
        private final String field;
        private final List<Object> values = Collections.synchronizedList(new ArrayList<>());

        public CollectListAggregator(String field) {
            this.field = field;
        }

        @Override
        public void add(String field, Object value) {
            if (this.field.equals(field) || this.field.isEmpty()) {
                values.add(value);
            }
        }

        @Override
        public Object result() {
            // Returns an unmodifiable snapshot; null values are kept.
            return Collections.unmodifiableList(new ArrayList<>(values));
        }

        @Override
        public void merge(Aggregator other) {
            if (other instanceof CollectListAggregator cla) {
                values.addAll(cla.values);
            }
        }

        @Override
        public Aggregator copy() {
            CollectListAggregator c = new CollectListAggregator(field);
            c.values.addAll(values);
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            return Map.of("type", "collect_list", "field", field,
                    "values", Collections.unmodifiableList(new ArrayList<>(values)));
        }

        @Override
        public String typeName() {
            return "collect_list";
        }
    }

    /**
     * Counts the number of distinct values (by string identity) observed on the named field.
     */
    public static final class DistinctCountAggregator implements Aggregator {
        private final String field;
        private final Set<String> seen = ConcurrentHashMap.newKeySet();

        public DistinctCountAggregator(String field) {
            this.field = field;
        }

        @Override
        public void add(String field, Object value) {
            if (this.field.equals(field) || this.field.isEmpty()) {
                // Distinctness is by text form: Integer 1 and "1" are the same value, and null
                // counts as "null".
                seen.add(String.valueOf(value));
            }
        }

        @Override
        public Object result() {
            // Cast to long so the result type matches count().
            return (long) seen.size();
        }

        @Override
        public void merge(Aggregator other) {
            if (other instanceof DistinctCountAggregator dca) {
                seen.addAll(dca.seen);
            }
        }

        @Override
        public Aggregator copy() {
            DistinctCountAggregator c = new DistinctCountAggregator(field);
            c.seen.addAll(seen);
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            // Written as a list; fromMap accepts any collection.
            return Map.of("type", "distinct_count", "field", field, "values", List.copyOf(seen));
        }

        @Override
        public String typeName() {
            return "distinct_count";
        }
    }

    /**
     * Composite aggregator: keeps a named set of sub-aggregators and forwards every
     * {@link #add(String, Object)} / {@link #addAll} / {@link #copy()} call to all of them;
     * {@link #merge(Aggregator)} merges sub-aggregators with matching names.
     */
    public static final class CompositeAggregator implements Aggregator {
        /**
         * Insertion order fixes the key order of result() and toMap().
         */
        private final Map<String, Aggregator> aggregators = new LinkedHashMap<>();

        /**
         * Attach a named sub-aggregator.
         *
         * @param name       result key
         * @param aggregator sub-aggregator
         * @return this composite (for fluent call chains)
         */
        public CompositeAggregator add(String name, Aggregator aggregator) {
            // A repeated name replaces the earlier aggregator but keeps its original position.
            aggregators.put(name, aggregator);
            return this;
        }

        @Override
        public void add(String field, Object value) {
            for (Aggregator agg : aggregators.values()) {
                agg.add(field, value);
            }
        }

        /**
         * Fan a single event out to every sub-aggregator's {@code addEvent} — each sub
         * is given the full field map, which preserves any whole-event handling the
         * sub-aggregators may have (e.g. count incrementing once per event).
         */
        @Override
        public void addEvent(Map<String, Object> fields) {
            for (Aggregator agg : aggregators.values()) {
                agg.addEvent(fields);
            }
        }

        /**
         * Feed a full event map into this composite, one field at a time.
         */
        public void addAll(Map<String, Object> fields) {
            // Unlike addEvent, this goes through add per field, so count subs count fields and
            // conditional subs see nothing.
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public Object result() {
            Map<String, Object> results = new LinkedHashMap<>();
            for (Map.Entry<String, Aggregator> entry : aggregators.entrySet()) {
                results.put(entry.getKey(), entry.getValue().result());
            }
            return results;
        }

        /**
         * Look up the result of a single named sub-aggregator.
         */
        public Object result(String name) {
            Aggregator agg = aggregators.get(name);
            // Returns null for an unknown name, and also for a sub whose own result is null.
            return agg != null ? agg.result() : null;
        }

        @Override
        public void merge(Aggregator other) {
            if (other instanceof CompositeAggregator ca) {
                for (Map.Entry<String, Aggregator> entry : ca.aggregators.entrySet()) {
                    // Names present only in the other composite are dropped, not added.
                    Aggregator existing = aggregators.get(entry.getKey());
                    if (existing != null) {
                        existing.merge(entry.getValue());
                    }
                }
            }
        }

        @Override
        public Aggregator copy() {
            CompositeAggregator c = new CompositeAggregator();
            for (Map.Entry<String, Aggregator> entry : aggregators.entrySet()) {
                // Each sub is copied, so the snapshot shares no sub-aggregator with this
                // composite.
                c.aggregators.put(entry.getKey(), entry.getValue().copy());
            }
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> aggMaps = new LinkedHashMap<>();
            for (Map.Entry<String, Aggregator> entry : aggregators.entrySet()) {
                aggMaps.put(entry.getKey(), entry.getValue().toMap());
            }
            return Map.of("type", "composite", "aggregators", aggMaps);
        }

        @Override
        public String typeName() {
            return "composite";
        }

        /** Unmodifiable view of the internal sub-aggregators. */
        public Map<String, Aggregator> getAggregators() {
            return Collections.unmodifiableMap(aggregators);
        }
    }

    /**
     * Folds events with a binary operator; the first value seen while the accumulator is
     * null seeds it. Mirrors {@link java.util.stream.Stream#reduce(java.util.function.BinaryOperator)}.
     *
     * <p>Optionally scoped to a single field — when {@code field} is non-null, only events
     * for that field are reduced; other fields are ignored.
     *
     * <p>{@link #merge(Aggregator)} applies the reduction operator to the two accumulators —
     * this is correct for commutative+associative operators (sum, min, max) but may be wrong
     * for positional semantics (first / last); use those aggregator types directly when
     * positional correctness matters.
     */
    public static final class ReduceAggregator implements Aggregator {

        private final String field;
        private final BinaryOperator<Object> reduceFunction;
        private volatile Object accumulated;

        public ReduceAggregator(BinaryOperator<Object> reduceFunction) {
            this(null, reduceFunction);
        }

        public ReduceAggregator(String field, BinaryOperator<Object> reduceFunction) {
            this.field = field;
            // A null operator fails at construction rather than at the first event.
            this.reduceFunction = Objects.requireNonNull(reduceFunction, "reduceFunction");
        }

        @Override
        public synchronized void add(String field, Object value) {
            // A null field reduces values from every field; otherwise only an exact name match is
            // reduced.
            if (this.field != null && !this.field.equals(field)) return;
            // A null accumulator means nothing has been seen yet. A null value leaves it unseeded,
            // so the next value seeds it. An operator that returns null makes the next value start
            // over.
            if (accumulated == null) {
                accumulated = value;
            } else {
                accumulated = reduceFunction.apply(accumulated, value);
            }
        }

        @Override
        public Object result() {
            return accumulated;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            // An empty other partial leaves this one unchanged. If this one is empty, it adopts
            // the other's accumulator without calling the operator.
            if (other instanceof ReduceAggregator ra && ra.accumulated != null) {
                if (accumulated == null) {
                    accumulated = ra.accumulated;
                } else {
                    accumulated = reduceFunction.apply(accumulated, ra.accumulated);
                }
            }
        }

        @Override
        public Aggregator copy() {
            ReduceAggregator c = new ReduceAggregator(field, reduceFunction);
            c.accumulated = accumulated;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", "reduce");
            if (field != null) map.put("field", field);
            // A null accumulator is left out, so an empty reducer writes only its type and field.
            if (accumulated != null) map.put("accumulated", accumulated);
            return map;
        }

        @Override
        public String typeName() {
            return "reduce";
        }
    }

    /**
     * Folds events from an initial accumulator value, the accumulator starts at the supplied
     * value and never gets reset between events. Mirrors the fold (with initial value) variant
     * of the classic reduce operator.
     *
     * <p>Optionally scoped to a single field.
     */
    public static final class FoldAggregator implements Aggregator {

        private final String field;
        private final Object initialValue;
        private final BiFunction<Object, Object, Object> foldFunction;
        private volatile Object accumulated;

        public FoldAggregator(Object initialValue, BiFunction<Object, Object, Object> foldFunction) {
            this(null, initialValue, foldFunction);
        }

        public FoldAggregator(String field, Object initialValue, BiFunction<Object, Object, Object> foldFunction) {
            this.field = field;
            this.initialValue = initialValue;
            this.foldFunction = Objects.requireNonNull(foldFunction, "foldFunction");
            // Starts at the seed. copy() seeds the same way and then overwrites with the current
            // accumulator.
            this.accumulated = initialValue;
        }

        @Override
        public synchronized void add(String field, Object value) {
            if (this.field != null && !this.field.equals(field)) return;
            accumulated = foldFunction.apply(accumulated, value);
        }

        @Override
        public Object result() {
            return accumulated;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            // The other partial's accumulator is passed to foldFunction as if it were an event
            // value, and it already contains its own seed. The seed therefore enters once per
            // partial. Example: an adding fold seeded with 10 that saw 5 in one partial and 2 in
            // another merges 15 and 12 into 27.
            if (other instanceof FoldAggregator fa && fa.accumulated != null) {
                accumulated = foldFunction.apply(accumulated, fa.accumulated);
            }
        }

        @Override
        public Aggregator copy() {
            FoldAggregator c = new FoldAggregator(field, initialValue, foldFunction);
            c.accumulated = accumulated;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", "fold");
            if (field != null) map.put("field", field);
            if (accumulated != null) map.put("accumulated", accumulated);
            // Null accumulator or seed are left out rather than written as null entries.
            if (initialValue != null) map.put("initialValue", initialValue);
            return map;
        }

        @Override
        public String typeName() {
            return "fold";
        }
    }

    // ====================================================================
    //  ProcessWindowFunction — full flexibility window callback
    // ====================================================================

    /**
     * Full-iterator window callback that can execute custom logic over all window events.
     *
     * <p>Unlike an {@link Aggregator} (which reduces events to a single value), a
     * {@code ProcessWindowFunction} receives access to every raw event within the window
     * to produce arbitrary computed results.
     */
    public interface ProcessWindowFunction {

        /**
         * Process all events in the window.
         *
         * @param groupKey window group key
         * @param ctx      window context (start / end / event count)
         * @param events   all events in the window
         * @return result map to emit downstream
         */
        Map<String, Object> process(String groupKey, WindowContext ctx, Iterable<StreamEvent> events);

        /**
         * Window context.
         *
         * @param windowStart window start
         * @param windowEnd   window end
         * @param eventCount  number of events
         */
        record WindowContext(long windowStart, long windowEnd, long eventCount) {}
    }

    /** Wraps another aggregator and only folds events whose payload matches a condition expression. */
    public static final class ConditionalAggregator implements Aggregator {
        private final String fn;
        private final String condition;
        private final Aggregator delegate;
        /**
         * Not serialised; predicate() rebuilds it from condition on first use.
         */
        private transient Function<Map<String, Object>, Boolean> predicate;

        ConditionalAggregator(String fn, String condition, Aggregator delegate) {
            this.fn = fn;
            this.condition = Objects.requireNonNull(condition, "condition");
            this.delegate = Objects.requireNonNull(delegate, "delegate");
            // Compiled once up front so per-event evaluation does not reparse the condition
            // string.
            this.predicate = ConditionEvaluator.parse(condition);
        }

        private Function<Map<String, Object>, Boolean> predicate() {
            // re-compile after deserialization (the transient field is null then)
            if (predicate == null) {
                predicate = ConditionEvaluator.parse(condition);
            }
            return predicate;
        }

        @Override
        public void add(String field, Object value) {
            // single-field path cannot test an arbitrary condition; skip
        }

        @Override
        public void addEvent(Map<String, Object> fields) {
            // A false or null predicate result skips the event. The delegate gets the whole map,
            // so a count delegate increments once per matching event and a field-scoped delegate
            // picks its own field from the map.
            if (Boolean.TRUE.equals(predicate().apply(fields))) delegate.addEvent(fields);
        }

        @Override
        public Object result() {
            return delegate.result();
        }

        @Override
        public void merge(Aggregator other) {
            // Only the delegates are merged. The other's condition is not compared, so both
            // partials are expected to come from the same spec.
            if (other instanceof ConditionalAggregator c) delegate.merge(c.delegate);
        }

        @Override
        public Aggregator copy() {
            // Going through the constructor recompiles the condition for the copy rather than
            // sharing the compiled predicate.
            return new ConditionalAggregator(fn, condition, delegate.copy());
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", "conditional");
            m.put("fn", fn);
            m.put("condition", condition);
            m.put("delegate", delegate.toMap());
            return m;
        }

        @Override
        public String typeName() {
            return "conditional";
        }
    }

    // ---- first / last -----------------------------------------------------------------

    /** Keeps the value of the first event of the field seen in the window. */
    public static final class FirstAggregator implements Aggregator {
        private final String field;
        /**
         * Package-private and non-final so fromMap and copy can set state directly.
         */
        volatile Object value;
        volatile boolean seen;

        FirstAggregator(String field) {
            this.field = field;
        }

        @Override
        public synchronized void add(String f, Object v) {
            // Unlike Sum and the other aggregators that treat an empty string as every field, here
            // null means every field.
            if (field != null && !field.equals(f)) return;
            // The seen flag lets a null first value still win. Later values, null or not, are
            // ignored.
            if (!seen) {
                value = v;
                seen = true;
            }
        }

        @Override
        public Object result() {
            return value;
        }

        @Override
        public synchronized void merge(Aggregator other) {
            // This partial's value wins if it has one. The other's is taken only when this one is
            // empty, so this partial is expected to hold the earlier events.
            if (other instanceof FirstAggregator fa && !seen && fa.seen) {
                value = fa.value;
                seen = true;
            }
        }

        @Override
        public Aggregator copy() {
            FirstAggregator c = new FirstAggregator(field);
            c.value = value;
            c.seen = seen;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", "first");
            m.put("field", field);
            m.put("value", value);
            m.put("seen", seen);
            return m;
        }

        @Override
        public String typeName() {
            return "first";
        }
    }

    /** Keeps the value of the last event of the field seen in the window. */
    public static final class LastAggregator implements Aggregator {
        private final String field;
        volatile Object value;
        volatile boolean seen;

        LastAggregator(String field) {
            this.field = field;
        }

        @Override
        public void add(String f, Object v) {
            if (field != null && !field.equals(f)) return;
            value = v;
            seen = true;
        }

        @Override
        public Object result() {
            return value;
        }

        @Override
        public void merge(Aggregator other) {
            // The other partial's value wins whenever it saw anything, so the other is expected to
            // hold the later events.
            if (other instanceof LastAggregator la && la.seen) {
                value = la.value;
                seen = true;
            }
        }

        @Override
        public Aggregator copy() {
            LastAggregator c = new LastAggregator(field);
            c.value = value;
            c.seen = seen;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", "last");
            m.put("field", field);
            m.put("value", value);
            m.put("seen", seen);
            return m;
        }

        @Override
        public String typeName() {
            return "last";
        }
    }

    // ---- stddev / variance ------------------------------------------------------------

    /** Population standard deviation of the field over the window. */
    public static final class StdDevAggregator implements Aggregator {
        private final String field;
        private final boolean sample;
        /**
         * Plain fields, unlike the volatile counters of the simpler aggregators.
         */
        long count;
        double sum;
        double sumSq;

        StdDevAggregator(String field, boolean sample) {
            this.field = field;
            this.sample = sample;
        }

        @Override
        public synchronized void add(String f, Object v) {
            if (field != null && !field.equals(f)) return;
            // Non-numeric values count as 0 and still raise count.
            double d = toDouble(v);
            count++;
            sum += d;
            sumSq += d * d;
        }

        @Override
        public Object result() {
            if (count == 0) return 0.0;
            double mean = sum / count;
            // Population variance is computed as E[x²] − mean², dividing by count. Rounding can
            // leave the difference slightly below zero when all values are equal, so it is clamped
            // before sqrt to avoid NaN. Example: 2,4,4,4,5,5,7,9 gives count 8, sum 40, sumSq 232,
            // mean 5, and 232/8 − 25 = 4, so the result is 2.0.
            double var = Math.max(0.0, (sumSq / count) - (mean * mean));
            return Math.sqrt(var);
        }

        @Override
        public synchronized void merge(Aggregator other) {
            if (other instanceof StdDevAggregator s) {
                // count, sum and sumSq are all additive, so merging partials gives the same
                // moments as one pass over all values.
                count += s.count;
                sum += s.sum;
                sumSq += s.sumSq;
            }
        }

        @Override
        public Aggregator copy() {
            StdDevAggregator c = new StdDevAggregator(field, sample);
            c.count = count;
            c.sum = sum;
            c.sumSq = sumSq;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", "stddev");
            m.put("field", field);
            m.put("count", count);
            m.put("sum", sum);
            m.put("sumSq", sumSq);
            return m;
        }

        @Override
        public String typeName() {
            return "stddev";
        }
    }

    /** Population variance of the field over the window. */
    public static final class VarianceAggregator implements Aggregator {
        private final String field;
        long count;
        double sum;
        double sumSq;

        VarianceAggregator(String field) {
            this.field = field;
        }

        @Override
        public synchronized void add(String f, Object v) {
            if (field != null && !field.equals(f)) return;
            double d = toDouble(v);
            count++;
            sum += d;
            sumSq += d * d;
        }

        @Override
        public Object result() {
            if (count == 0) return 0.0;
            double mean = sum / count;
            // Same formula as StdDevAggregator without the square root. The clamp stops a
            // rounding-negative difference from being reported. For 2,4,4,4,5,5,7,9 the result is
            // 4.0.
            return Math.max(0.0, (sumSq / count) - (mean * mean));
        }

        @Override
        public synchronized void merge(Aggregator other) {
            if (other instanceof VarianceAggregator s) {
                count += s.count;
                sum += s.sum;
                sumSq += s.sumSq;
            }
        }

        @Override
        public Aggregator copy() {
            VarianceAggregator c = new VarianceAggregator(field);
            c.count = count;
            c.sum = sum;
            c.sumSq = sumSq;
            return c;
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", "variance");
            m.put("field", field);
            m.put("count", count);
            m.put("sum", sum);
            m.put("sumSq", sumSq);
            return m;
        }

        @Override
        public String typeName() {
            return "variance";
        }
    }
}
