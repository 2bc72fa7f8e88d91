package com.cydato.core.engine;

import com.cydato.common.event.StreamEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process, append-only event log per topic and partition. Offsets are contiguous from 0;
 * appended events come back with their partition and offset set. Thread-safe.
 */
public class EventLog {

    private final Map<String, List<List<StreamEvent>>> topics = new ConcurrentHashMap<>();

    public boolean topicExists(String topic) {
        return topics.containsKey(topic);
    }

    /** Create a topic with the given number of partitions; an existing topic is left as it is. */
    public void createTopic(String topic, int partitions) {
        if (partitions <= 0) {
            throw new IllegalArgumentException("partitions must be positive: " + partitions);
        }
        topics.computeIfAbsent(topic, t -> {
            List<List<StreamEvent>> parts = new ArrayList<>(partitions);
            for (int i = 0; i < partitions; i++) {
                parts.add(new ArrayList<>());
            }
            return parts;
        });
    }

    /**
     * Append an event.
     *
     * @return the offset given to the event
     */
    public long append(String topic, int partition, StreamEvent event) {
        List<StreamEvent> log = partition(topic, partition);
        synchronized (log) {
            long offset = log.size();
            log.add(StreamEvent.builder()
                    .id(event.getId())
                    .topic(topic)
                    .type(event.getType())
                    .key(event.getKey())
                    .payloadDirect(event.payloadDirect())
                    .headers(event.getHeaders())
                    .timestampEpochMillis(event.getTimestampEpochMillis())
                    .partition(partition)
                    .offset(offset)
                    .build());
            return offset;
        }
    }

    /** @return up to maxEvents events from fromOffset on; empty at the end of the log */
    public List<StreamEvent> read(String topic, int partition, long fromOffset, int maxEvents) {
        List<StreamEvent> log = partition(topic, partition);
        synchronized (log) {
            int from = (int) Math.max(0, fromOffset);
            if (from >= log.size() || maxEvents <= 0) {
                return List.of();
            }
            return List.copyOf(log.subList(from, Math.min(log.size(), from + maxEvents)));
        }
    }

    /** @return the offset of the last event, or -1 when the partition is empty */
    public long getLatestOffset(String topic, int partition) {
        List<StreamEvent> log = partition(topic, partition);
        synchronized (log) {
            return log.size() - 1;
        }
    }

    private List<StreamEvent> partition(String topic, int partition) {
        List<List<StreamEvent>> parts = topics.get(topic);
        if (parts == null) {
            throw new IllegalArgumentException("Unknown topic: " + topic);
        }
        if (partition < 0 || partition >= parts.size()) {
            throw new IllegalArgumentException("Unknown partition " + partition + " of topic " + topic);
        }
        return parts.get(partition);
    }
}
