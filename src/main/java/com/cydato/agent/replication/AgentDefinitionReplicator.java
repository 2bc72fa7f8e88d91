package com.cydato.agent.replication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.common.event.StreamEvent;
import com.cydato.core.engine.EventLog;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replicates agent definitions across regions using an internal stream topic.
 *
 * <h3>Protocol</h3>
 * <ol>
 *   <li>Publish an agent lifecycle event to {@code __agent_definitions}</li>
 *   <li>Remote regions poll the topic and hand events from other regions
 *       to the registered listener</li>
 * </ol>
 *
 * <h3>Topic format</h3>
 * <pre>
 * Topic: __agent_definitions
 * Event type: agent.created / agent.updated / agent.deleted / agent.scaled
 * Key:   agent ID
 * Headers: {"source-region": "region-a"}
 * Payload: JSON serialized AgentDefinition as Map&lt;String, Object&gt;
 * </pre>
 */
public class AgentDefinitionReplicator implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AgentDefinitionReplicator.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    public static final String TOPIC = "__agent_definitions";
    /**
     * The topic is created with a single partition, so all definition events share one order.
     */
    private static final int PARTITION = 0;

    private final EventLog eventLog;
    private final String localRegionId;
    private Consumer<DefinitionEvent> onDefinitionReceived;
    private Consumer<StreamEvent> onEventWritten;
    private ScheduledExecutorService poller;

    public AgentDefinitionReplicator(EventLog eventLog, String localRegionId) {
        this.eventLog = Objects.requireNonNull(eventLog);
        this.localRegionId = localRegionId;
    }

    /**
     * Sets a listener that will be called for every event written to the
     * definitions topic by this replicator.
     */
    public void setOnEventWritten(Consumer<StreamEvent> bridge) {
        this.onEventWritten = bridge;
    }

    /** Creates the internal topic if it doesn't exist. */
    public void createTopicIfNeeded() {
        if (!eventLog.topicExists(TOPIC)) {
            eventLog.createTopic(TOPIC, 1);
            log.info("Created internal topic '{}' for agent definition replication", TOPIC);
        } else {
            log.info("Internal topic '{}' already exists", TOPIC);
        }
    }

    /**
     * Replays all historical agent definition events from the topic.
     *
     * @return number of events replayed
     */
    public int replay() {
        if (onDefinitionReceived == null) {
            log.warn("No listener registered, skipping replay");
            return 0;
        }
        int count = 0;
        long offset = 0;
        while (true) {
            // Reads in batches of 100 from the first offset until a batch comes back empty.
            List<StreamEvent> events = eventLog.read(TOPIC, PARTITION, offset, 100);
            if (events.isEmpty()) break;
            for (StreamEvent event : events) {
                try {
                    // Events from every region are delivered here, including local ones, unlike in
                    // the poller.
                    DefinitionEvent defEvent = deserialize(event);
                    if (defEvent != null) {
                        onDefinitionReceived.accept(defEvent);
                        count++;
                    }
                } catch (Exception e) {
                    log.warn("Failed to replay definition event at offset {}: {}",
                            offset, e.getMessage());
                }
                // The offset advances for events that failed as well, so one bad event is skipped
                // and does not stop the replay.
                offset++;
            }
        }
        log.info("Replayed {} agent definition events from '{}'", count, TOPIC);
        return count;
    }

    /**
     * Starts a background poll that delivers new definition events from
     * remote regions (non-local source) to the registered listener.
     *
     * @param intervalSeconds seconds between polls
     */
    public void startPolling(int intervalSeconds) {
        // Calling this again while a poller exists does nothing. After close the poller is not
        // reset, so polling cannot be restarted.
        if (poller != null) return;
        // Starts after the latest existing offset, so only events appended after this call are
        // polled. Earlier history comes from replay.
        final long[] lastOffset = { eventLog.getLatestOffset(TOPIC, PARTITION) + 1 };
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "agent-def-replicator");
            // A daemon thread does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // A single thread means polls never overlap, so lastOffset is only touched by the poller
        // thread. intervalSeconds must be positive for scheduleAtFixedRate.
        poller.scheduleAtFixedRate(() -> {
            try {
                List<StreamEvent> events = eventLog.read(TOPIC, PARTITION, lastOffset[0], 100);
                for (StreamEvent event : events) {
                    String sourceRegion = event.getHeaders().getOrDefault("source-region", "");
                    // Events this region published itself are skipped, but their offset is still
                    // consumed.
                    if (!sourceRegion.equals(localRegionId) && onDefinitionReceived != null) {
                        DefinitionEvent defEvent = deserialize(event);
                        if (defEvent != null) {
                            onDefinitionReceived.accept(defEvent);
                            log.info("Received remote agent definition: {} (from region {})",
                                    defEvent.agentId(), sourceRegion);
                        }
                    }
                    // If the listener throws, this line is not reached for that event. It is read
                    // again on the next tick, while the events before it in the batch have already
                    // been delivered.
                    lastOffset[0]++;
                }
            } catch (Exception e) {
                // Poll errors are logged at debug only, and polling keeps running.
                log.debug("Definition poller error: {}", e.getMessage());
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        log.info("Agent definition poller started (every {}s)", intervalSeconds);
    }

    public void setOnDefinitionReceived(Consumer<DefinitionEvent> listener) {
        this.onDefinitionReceived = listener;
    }

    /** Publishes an agent.created event. */
    public void publishCreated(String agentId, Map<String, Object> definition) {
        publish(agentId, "agent.created", definition);
    }

    /** Publishes an agent.updated event. */
    public void publishUpdated(String agentId, Map<String, Object> definition) {
        publish(agentId, "agent.updated", definition);
    }

    /** Publishes an agent.deleted event. */
    public void publishDeleted(String agentId) {
        publish(agentId, "agent.deleted", Map.of("deleted", true));
    }

    /** Publishes an agent.scaled event. */
    public void publishScaled(String agentId, int instances) {
        publish(agentId, "agent.scaled", Map.of("instances", instances));
    }

    private void publish(String agentId, String eventType, Map<String, Object> payload) {
        try {
            byte[] payloadBytes = mapper.writeValueAsBytes(payload);
            StreamEvent event = StreamEvent.builder()
                    .topic(TOPIC)
                    .type(eventType)
                    .key(agentId)
                    .payload(payloadBytes)
                    .header("source-region", localRegionId)
                    .header("agent-id", agentId)
                    .build();
            // Listeners are called only after a successful append. Errors are logged and never
            // thrown to the caller.
            eventLog.append(TOPIC, PARTITION, event);
            if (onEventWritten != null) {
                onEventWritten.accept(event);
            }
            log.debug("Published {} for agent '{}' to {}", eventType, agentId, TOPIC);
        } catch (Exception e) {
            log.error("Failed to publish {} for agent '{}': {}",
                    eventType, agentId, e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private DefinitionEvent deserialize(StreamEvent event) {
        try {
            // A missing payload becomes an empty map. An unreadable payload gives null, and
            // callers skip it.
            Map<String, Object> payload = event.getPayload() != null
                    ? mapper.readValue(event.getPayload(), Map.class) : Map.of();
            return new DefinitionEvent(
                    event.getType(),
                    event.getKey(),
                    event.getHeaders().getOrDefault("source-region", ""),
                    payload);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void close() {
        if (poller != null) {
            // shutdownNow interrupts a poll that is already running.
            poller.shutdownNow();
        }
    }

    /**
     * A deserialized agent definition event from the replication topic.
     *
     * @param type         event type (agent.created, agent.updated, etc.)
     * @param agentId      agent ID
     * @param sourceRegion region that originated the event
     * @param payload      raw event payload map (for create/update events)
     */
    public record DefinitionEvent(
            String type,
            String agentId,
            String sourceRegion,
            Map<String, Object> payload
    ) {}
}
