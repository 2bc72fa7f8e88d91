package com.cydato.agent.stream;

import com.cydato.agent.stream.cluster.KeyPartitioner;
import com.cydato.agent.stream.cluster.LocalKeyPartitioner;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Stream operators and the pipeline that runs them.
 *
 * <ul>
 *   <li>{@link StreamOperator} — one step: maps an event to zero or more events</li>
 *   <li>{@link StreamPipeline} — an ordered chain of operators run synchronously per event</li>
 *   <li>{@link WindowOperator} — feeds a {@link WindowEngine} and emits the windows that fire</li>
 *   <li>{@link CEPOperator} — feeds a {@link CEPEngine} and emits one event per pattern match</li>
 *   <li>{@link KeyByOperator} — re-keys events and re-assigns their partition</li>
 * </ul>
 */
public final class StreamOperators {

    private StreamOperators() {} // utility class

    /** Event type of the events {@link CEPOperator} emits for pattern matches. */
    public static final String PATTERN_MATCH_TYPE = "pattern_match";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One step of a pipeline. An empty result drops the event; a single-element result passes
     * it through or enriches it.
     */
    @FunctionalInterface
    public interface StreamOperator {
        List<StreamEvent> process(StreamEvent event);
    }

    /**
     * An ordered list of operators. {@link #execute} feeds every output of operator i to
     * operator i+1 and returns the last operator's outputs; an empty pipeline returns the input.
     */
    public static final class StreamPipeline {

        private final List<StreamOperator> operators;

        public StreamPipeline(List<? extends StreamOperator> operators) {
            this.operators = List.copyOf(Objects.requireNonNull(operators, "operators"));
        }

        public static StreamPipeline of(StreamOperator... operators) {
            return new StreamPipeline(List.of(operators));
        }

        public List<StreamEvent> execute(StreamEvent event) {
            List<StreamEvent> current = List.of(event);
            for (StreamOperator op : operators) {
                List<StreamEvent> next = new ArrayList<>();
                for (StreamEvent e : current) {
                    next.addAll(op.process(e));
                }
                current = next;
            }
            return current;
        }

        public List<StreamOperator> getOperators() {
            return operators;
        }

        public int size() {
            return operators.size();
        }
    }

    /** Runs each event through a {@link WindowEngine} and emits the window results that fired. */
    public record WindowOperator(WindowEngine engine) implements StreamOperator {

        public WindowOperator {
            Objects.requireNonNull(engine, "engine");
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            return engine.process(event);
        }
    }

    /**
     * Runs each event through a {@link CEPEngine}. Every completed match becomes one event of
     * type {@value #PATTERN_MATCH_TYPE}, keyed like the completing event, whose JSON payload
     * holds the pattern name, the match time and the matched event id per stage.
     */
    public record CEPOperator(CEPEngine engine) implements StreamOperator {

        public CEPOperator {
            Objects.requireNonNull(engine, "engine");
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            List<StreamEvent> out = new ArrayList<>();
            for (CEPEngine.PatternMatch match : engine.processEvent(event)) {
                Map<String, String> stageEvents = new LinkedHashMap<>();
                match.matchedEvents().forEach((stage, e) -> stageEvents.put(stage, e.getId()));
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("pattern", match.patternName());
                payload.put("matchTime", match.matchTime());
                payload.put("events", stageEvents);
                out.add(StreamEvent.builder()
                        .type(PATTERN_MATCH_TYPE)
                        .key(event.getKey())
                        .payloadDirect(toJson(payload))
                        .timestampEpochMillis(event.getTimestampEpochMillis())
                        .build());
            }
            return out;
        }
    }

    /**
     * Re-keys each event with a key extractor and sets its partition to the one the
     * {@link KeyPartitioner} assigns to the new key on the event's topic (events without a topic
     * keep their partition). Every other attribute is copied unchanged. Until
     * {@link #setPartitioner} is called a {@link LocalKeyPartitioner} is used.
     */
    public static final class KeyByOperator implements StreamOperator {

        private final Function<StreamEvent, String> keyExtractor;
        private volatile KeyPartitioner partitioner = new LocalKeyPartitioner();

        public KeyByOperator(Function<StreamEvent, String> keyExtractor) {
            this.keyExtractor = Objects.requireNonNull(keyExtractor, "keyExtractor");
        }

        /** Replaces the partitioner; applies from the next event. */
        public void setPartitioner(KeyPartitioner partitioner) {
            this.partitioner = Objects.requireNonNull(partitioner, "partitioner");
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            String key = keyExtractor.apply(event);
            int partition = event.getTopic() != null
                    ? partitioner.partitionFor(key, event.getTopic())
                    : event.getPartition();
            return List.of(StreamEvent.builder()
                    .id(event.getId())
                    .topic(event.getTopic())
                    .type(event.getType())
                    .key(key)
                    .payloadDirect(event.payloadDirect())
                    .headers(event.getHeaders())
                    .timestampEpochMillis(event.getTimestampEpochMillis())
                    .partition(partition)
                    .offset(event.getOffset())
                    .build());
        }
    }

    static byte[] toJson(Object value) {
        try {
            return MAPPER.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
