package com.cydato.agent.stream;

import com.cydato.agent.lifecycle.AgentAction;
import com.cydato.agent.reasoning.ReasoningEngine;
import com.cydato.agent.reasoning.ReasoningResult;
import com.cydato.common.event.StreamEvent;
import com.cydato.common.model.AgentDefinition;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ReasoningEngine} that runs an agent's registered {@link StreamOperators.StreamPipeline}.
 *
 * <p>{@link #reason} rebuilds the input event from the context the agent instance assembles
 * ({@code event_id}, {@code event_type}, {@code event_topic}, {@code event_key},
 * {@code event_timestamp}, {@code headers}, {@code payload}), executes the pipeline and returns one
 * emit action per output, addressed to the output's own topic or else the registered output
 * topic. It never checkpoints; the agent instance does that after reasoning.
 */
public final class StreamReasoningEngine implements ReasoningEngine {

    private static final Logger log = LoggerFactory.getLogger(StreamReasoningEngine.class);

    private final Map<String, Registration> pipelines = new ConcurrentHashMap<>();

    public StreamReasoningEngine() {
    }

    /** Registers (or replaces) the pipeline and output topic used for {@code agentName}. */
    public void registerPipeline(String agentName, StreamOperators.StreamPipeline pipeline, String outputTopic) {
        pipelines.put(Objects.requireNonNull(agentName, "agentName"),
                new Registration(Objects.requireNonNull(pipeline, "pipeline"), outputTopic));
    }

    @Override
    public ReasoningResult reason(AgentDefinition agent, Map<String, Object> state) {
        Registration reg = pipelines.get(agent.getName());
        if (reg == null) {
            log.warn("No stream pipeline registered for agent '{}'", agent.getName());
            return new ReasoningResult("No stream pipeline registered", List.of(), List.of(), 0.0);
        }
        List<StreamEvent> outputs = reg.pipeline().execute(toEvent(state));
        List<AgentAction> actions = new ArrayList<>(outputs.size());
        for (StreamEvent out : outputs) {
            String topic = out.getTopic() != null ? out.getTopic() : reg.outputTopic();
            actions.add(AgentAction.emitEvent(topic, out.getType(),
                    StreamAgentInstance.buildActionData(out), "Stream pipeline output"));
        }
        return new ReasoningResult("Stream pipeline produced " + outputs.size() + " output(s)",
                List.of(), actions, 1.0);
    }

    @SuppressWarnings("unchecked")
    private static StreamEvent toEvent(Map<String, Object> state) {
        StreamEvent.Builder b = StreamEvent.builder()
                .id((String) state.get("event_id"))
                .type((String) state.get("event_type"))
                .topic((String) state.get("event_topic"))
                .key((String) state.get("event_key"));
        if (state.get("headers") instanceof Map<?, ?> headers) {
            b.headers((Map<String, String>) headers);
        }
        if (state.get("event_timestamp") instanceof String ts) {
            b.timestampEpochMillis(Instant.parse(ts).toEpochMilli());
        }
        if (state.get("payload") instanceof String payload) {
            b.payloadDirect(payload.getBytes(StandardCharsets.UTF_8));
        }
        return b.build();
    }

    private record Registration(StreamOperators.StreamPipeline pipeline, String outputTopic) {}
}
