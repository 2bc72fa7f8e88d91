package com.cydato.agent.stream;

import com.cydato.common.event.StreamEvent;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Side output and late data handling for stream processing.
 *
 * <p>Classes:
 * <ul>
 *   <li>{@link OutputTag} — named tag for routing events to a side output</li>
 *   <li>{@link SideOutputCollector} — collects events for each side output tag</li>
 *   <li>{@link AllowedLateness} — configurable grace period for late-arriving data</li>
 *   <li>{@link LateDataSideOutput} — routes late events to a dedicated output</li>
 *   <li>{@link SideOutputOperator} — stream operator that sends events to side outputs</li>
 * </ul>
 *
 * <p>Usage:
 * <pre>
 *   SideOutputCollector collector = SideOutput.collector();
 *   OutputTag&lt;StreamEvent&gt; LATE_DATA = SideOutput.tag("late-data");
 *   AllowedLateness lateness = SideOutput.allowedLateness(Duration.ofMinutes(5));
 *   LateDataSideOutput lateSide = new LateDataSideOutput(collector, lateness, LATE_DATA);
 *   // In pipeline: lateSide.classify(event, windowEndTime, currentWatermark)
 * </pre>
 */
public final class SideOutput {

    /**
     * Shared by the nested classes; LateDataSideOutput logs through it.
     */
    private static final Logger log = LoggerFactory.getLogger(SideOutput.class);

    private SideOutput() {} // utility class

    // -----------------------------------------------------------------------
    // OutputTag — named tag for side output routing
    // -----------------------------------------------------------------------

    /**
     * A named tag used to route events to a specific side output.
     * Tags are equal when their ids are equal.
     * <pre>
     *   OutputTag&lt;StreamEvent&gt; HIGH_FRAUD = SideOutput.tag("high-fraud");
     * </pre>
     *
     * @param <E> the type of events routed through this tag
     */
    public static final class OutputTag<E> {
        private final String id;
        private final Class<E> typeClass;

        public OutputTag(String id, Class<E> typeClass) {
            this.id = Objects.requireNonNull(id, "id");
            this.typeClass = Objects.requireNonNull(typeClass, "typeClass");
        }

        public String getId() { return id; }
        public Class<E> getTypeClass() { return typeClass; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof OutputTag<?> that)) return false;
            // Equality and hash use only the id, so tags with the same id but different type
            // classes are equal and address the same collector buffer.
            return id.equals(that.id);
        }

        @Override
        public int hashCode() { return id.hashCode(); }

        @Override
        public String toString() { return "OutputTag{" + id + "}"; }
    }

    // -----------------------------------------------------------------------
    // SideOutputCollector — gathers events by tag
    // -----------------------------------------------------------------------

    /**
     * Collects stream events that have been routed to side outputs.
     * Thread-safe and designed to be drained by downstream consumers.
     */
    public static final class SideOutputCollector {

        /**
         * Buffers are keyed by tag id rather than by tag object, so any tag with the same id
         * reaches the same list. CopyOnWriteArrayList lets emit append while peek and drain copy
         * without external locking.
         */
        private final ConcurrentHashMap<String, List<StreamEvent>> sideOutputs = new ConcurrentHashMap<>();

        /**
         * Emits an event to the specified side output tag.
         */
        public <E> void emit(OutputTag<E> tag, StreamEvent event) {
            Objects.requireNonNull(tag, "tag");
            Objects.requireNonNull(event, "event");
            // The list is created and appended to inside compute, so concurrent first emits for a
            // new tag share a single list and an emit racing a drain lands in the drained list
            // before its removal or in a new one after it.
            sideOutputs.compute(tag.getId(), (k, list) -> {
                if (list == null) list = new CopyOnWriteArrayList<>();
                list.add(event);
                return list;
            });
        }

        /**
         * Drains all events for the given tag and clears the buffer.
         *
         * @param tag the output tag to drain
         * @return the buffered events (never null, may be empty)
         */
        public List<StreamEvent> drain(OutputTag<?> tag) {
            // The whole entry is removed rather than cleared, so the next emit for this id starts
            // a new list and the id leaves activeTagIds until then.
            List<StreamEvent> events = sideOutputs.remove(tag.getId());
            // Returns an immutable snapshot. An unknown or already drained tag gives an empty
            // list, never null.
            return events != null ? List.copyOf(events) : List.of();
        }

        /**
         * Peeks at buffered events for a tag without draining.
         */
        public List<StreamEvent> peek(OutputTag<?> tag) {
            List<StreamEvent> events = sideOutputs.get(tag.getId());
            // Snapshot only: emits after this call do not appear in the returned list, and nothing
            // is removed.
            return events != null ? List.copyOf(events) : List.of();
        }

        /**
         * Returns the set of tag IDs that have buffered events.
         */
        public Set<String> activeTagIds() {
            // Lists ids whose buffer entry exists, which includes buffers created by emit and not
            // yet drained or cleared.
            return Set.copyOf(sideOutputs.keySet());
        }

        /**
         * Clears all side output buffers.
         */
        public void clear() {
            sideOutputs.clear();
        }
    }

    // -----------------------------------------------------------------------
    // AllowedLateness — configurable grace period
    // -----------------------------------------------------------------------

    /**
     * Configures how long after a window's end time events are still accepted
     * before being routed to the late data side output.
     *
     * @param duration the grace period (e.g., Duration.ofMinutes(5))
     */
    public record AllowedLateness(Duration duration) {

        /** Zero lateness — late events are immediately routed to the side output. */
        public static final AllowedLateness NONE = new AllowedLateness(Duration.ZERO);

        /**
         * Zero is accepted (see NONE); null and negative durations are rejected when the record is
         * built.
         */
        public AllowedLateness {
            Objects.requireNonNull(duration, "duration");
            if (duration.isNegative()) {
                throw new IllegalArgumentException("Allowed lateness must be non-negative");
            }
        }

        /**
         * Returns the grace period in milliseconds.
         */
        public long toMillis() {
            // Duration.toMillis drops sub-millisecond parts and throws ArithmeticException if the
            // value does not fit in a long.
            return duration.toMillis();
        }
    }

    // -----------------------------------------------------------------------
    // LateDataSideOutput — routes late events to a dedicated output
    // -----------------------------------------------------------------------

    /**
     * Classifies events as in-window, within-allowed-lateness, or beyond-allowed-lateness.
     * Late events beyond the allowed lateness are routed to the side output.
     */
    public static final class LateDataSideOutput {

        private final SideOutputCollector collector;
        private final AllowedLateness allowedLateness;
        private final OutputTag<StreamEvent> tag;

        /**
         * Creates a LateDataSideOutput routing late events to the default {@link SideOutput#LATE_DATA_TAG}.
         */
        public LateDataSideOutput(SideOutputCollector collector, AllowedLateness allowedLateness) {
            this(collector, allowedLateness, LATE_DATA_TAG);
        }

        /**
         * Creates a LateDataSideOutput routing late events to the given tag.
         */
        public LateDataSideOutput(SideOutputCollector collector,
                                   AllowedLateness allowedLateness,
                                   OutputTag<StreamEvent> tag) {
            this.collector = Objects.requireNonNull(collector, "collector");
            this.allowedLateness = Objects.requireNonNull(allowedLateness, "allowedLateness");
            this.tag = Objects.requireNonNull(tag, "tag");
        }

        /**
         * Classifies the given event relative to a window's end time and the current watermark.
         *
         * @param event            the incoming event
         * @param windowEndMs      the end time of the window (epoch millis)
         * @param currentWatermark the current watermark (epoch millis)
         * @return the classification result
         */
        public LateStatus classify(StreamEvent event, long windowEndMs, long currentWatermark) {
            // Example with windowEndMs=10000 and 5000 ms lateness: watermark 9000 and event time
            // 9500 gives WITHIN_WINDOW; watermark 12000 gives WITHIN_LATENESS whatever the event
            // time; watermark 15000 or more gives BEYOND_LATENESS and emits the event.
            long eventTime = event.getTimestampEpochMillis();

            // Event is within the window
            if (eventTime < windowEndMs && currentWatermark < windowEndMs) {
                return LateStatus.WITHIN_WINDOW;
            }

            // Event is late but within allowed lateness
            if (currentWatermark >= windowEndMs && currentWatermark < windowEndMs + allowedLateness.toMillis()) {
                // Only the watermark is checked here, not the event time. With zero lateness this
                // range is empty, so once the watermark reaches the window end events go straight
                // to the side output.
                return LateStatus.WITHIN_LATENESS;
            }

            // Event is beyond allowed lateness — send to side output
            if (currentWatermark >= windowEndMs + allowedLateness.toMillis()) {
                // Only this branch emits to the collector; the other results leave handling to the
                // caller.
                collector.emit(tag, event);
                log.debug("Late event routed to side output: event_time={}, window_end={}, watermark={}",
                        eventTime, windowEndMs, currentWatermark);
                return LateStatus.BEYOND_LATENESS;
            }

            // Reached when the watermark is still before the window end but the event time is at
            // or after it. Such events are reported as WITHIN_WINDOW and are not emitted.
            return LateStatus.WITHIN_WINDOW;
        }

        /**
         * Drains and returns all buffered late events.
         */
        public List<StreamEvent> drainLateEvents() {
            // Drains by tag id, so this also returns events emitted by any other
            // LateDataSideOutput sharing the collector and tag id.
            return collector.drain(tag);
        }

        public AllowedLateness getAllowedLateness() {
            return allowedLateness;
        }
    }

    /**
     * Classification result for late data handling.
     */
    public enum LateStatus {
        /** Event belongs to the active window. */
        WITHIN_WINDOW,
        /** Event is late but within the allowed lateness grace period. */
        WITHIN_LATENESS,
        /** Event is beyond the allowed lateness — routed to side output. */
        BEYOND_LATENESS
    }

    // -----------------------------------------------------------------------
    // SideOutputOperator — stream operator routing events to side outputs
    // -----------------------------------------------------------------------

    /**
     * A stream operator that routes events to side outputs based on a predicate,
     * rather than sending them to the main pipeline output.
     */
    public static final class SideOutputOperator implements StreamOperators.StreamOperator {

        private final List<Route> routes;
        private final SideOutputCollector collector;

        /**
         * Creates a SideOutputOperator with the given routing rules.
         *
         * @param routes    list of (predicate → tag) rules
         * @param collector collector to gather matched events
         */
        public SideOutputOperator(List<Route> routes, SideOutputCollector collector) {
            // The routes are copied here, so later changes to the caller's list do not affect
            // routing.
            this.routes = List.copyOf(Objects.requireNonNull(routes, "routes"));
            this.collector = Objects.requireNonNull(collector, "collector");
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            boolean routed = false;
            // Every matching route receives the event, not only the first one, so one event can
            // land in several side outputs in route order.
            for (Route route : routes) {
                if (route.predicate().test(event)) {
                    collector.emit(route.tag(), event);
                    routed = true;
                }
            }
            // Events that match any route are NOT forwarded to main output
            return routed ? List.of() : List.of(event);
        }

        public SideOutputCollector getCollector() { return collector; }

        /**
         * A routing rule: if the predicate matches, emit to the tag.
         */
        public record Route(OutputTag<StreamEvent> tag, Predicate<StreamEvent> predicate) {
            public Route {
                Objects.requireNonNull(tag, "tag");
                Objects.requireNonNull(predicate, "predicate");
            }
        }
    }

    // -----------------------------------------------------------------------
    // Built-in tags
    // -----------------------------------------------------------------------

    /** Default side output tag for late-arriving data. */
    public static final OutputTag<StreamEvent> LATE_DATA_TAG =
            new OutputTag<>("__late_data", StreamEvent.class);

    // -----------------------------------------------------------------------
    // Factory methods
    // -----------------------------------------------------------------------

    /**
     * Creates a new side output collector.
     */
    public static SideOutputCollector collector() {
        return new SideOutputCollector();
    }

    /**
     * Creates an OutputTag for StreamEvents.
     */
    public static OutputTag<StreamEvent> tag(String id) {
        return new OutputTag<>(id, StreamEvent.class);
    }

    /**
     * Creates an AllowedLateness configuration.
     */
    public static AllowedLateness allowedLateness(Duration duration) {
        return new AllowedLateness(duration);
    }

    /**
     * Creates a LateDataSideOutput with the given collector and lateness.
     */
    public static LateDataSideOutput lateDataOutput(SideOutputCollector collector, Duration allowedLateness) {
        // Uses LATE_DATA_TAG. A null or negative duration is rejected by the AllowedLateness
        // constructor.
        return new LateDataSideOutput(collector, new AllowedLateness(allowedLateness));
    }
}
