package com.cydato.agent.stream;

import com.cydato.common.event.StreamEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stream operators and the pipeline that runs them.
 *
 * <ul>
 *   <li>{@link StreamOperator} — one step: maps an event to zero or more events</li>
 *   <li>{@link StreamPipeline} — an ordered chain of operators run synchronously per event</li>
 * </ul>
 */
public final class StreamOperators {

    private StreamOperators() {} // utility class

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
}
