package com.cydato.agent.replay;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory event journal for agent reasoning replay.
 *
 * <p>Records events per agent in insertion order, keeping at most a fixed
 * number of the most recent entries for each agent.</p>
 */
public class EventJournal {

    private static final Logger log = LoggerFactory.getLogger(EventJournal.class);

    private final Map<String, List<JournalEntry>> entries = new ConcurrentHashMap<>();
    private final int maxEntriesPerAgent;

    /**
     * Creates a journal with the default capacity of 10,000 entries per agent.
     */
    public EventJournal() {
        this(10_000);
    }

    /**
     * Creates a journal with the given per-agent capacity limit.
     */
    public EventJournal(int maxEntriesPerAgent) {
        // A capacity below 1 is rejected, so every list can keep at least the newest entry.
        if (maxEntriesPerAgent < 1) {
            throw new IllegalArgumentException("maxEntriesPerAgent must be >= 1");
        }
        this.maxEntriesPerAgent = maxEntriesPerAgent;
    }

    /**
     * Records a single event for the given agent.
     */
    public void record(String agentName, String eventId, String eventType,
                       String topic, Map<String, Object> payload) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first records for an agent
        // share one list.
        List<JournalEntry> agentEntries = entries.computeIfAbsent(agentName,
                k -> Collections.synchronizedList(new LinkedList<>()));

        // A synchronizedList locks on itself. Holding the same lock makes the add and the trim one
        // step, and it guards iteration in the readers.
        synchronized (agentEntries) {
            agentEntries.add(new JournalEntry(agentName, eventId, eventType, topic, payload, Instant.now()));
            // Drops the oldest entries first. With a capacity of 3, recording a 4th entry removes
            // the 1st.
            while (agentEntries.size() > maxEntriesPerAgent) {
                agentEntries.removeFirst();
            }
        }
    }

    /**
     * Returns the recorded entries for an agent within the given time window.
     */
    public List<JournalEntry> getEntries(String agentName, Instant from, Instant to) {
        List<JournalEntry> agentEntries = entries.get(agentName);
        if (agentEntries == null) return List.of();

        synchronized (agentEntries) {
            List<JournalEntry> result = new ArrayList<>();
            for (JournalEntry entry : agentEntries) {
                // The window includes both ends. Timestamps are the time of recording, not the
                // time of the event.
                if (!entry.timestamp().isBefore(from) && !entry.timestamp().isAfter(to)) {
                    result.add(entry);
                }
            }
            // The result is a new list, so later records do not change what the caller holds.
            return Collections.unmodifiableList(result);
        }
    }

    /**
     * Returns all entries for an agent in recording order.
     */
    public List<JournalEntry> getEntries(String agentName) {
        List<JournalEntry> agentEntries = entries.get(agentName);
        if (agentEntries == null) return List.of();

        synchronized (agentEntries) {
            return Collections.unmodifiableList(new ArrayList<>(agentEntries));
        }
    }

    /**
     * Returns the number of recorded entries for an agent.
     */
    public int size(String agentName) {
        List<JournalEntry> agentEntries = entries.get(agentName);
        if (agentEntries == null) return 0;
        synchronized (agentEntries) {
            return agentEntries.size();
        }
    }

    /**
     * Clears all recorded entries for an agent.
     */
    public void clear(String agentName) {
        // Removes the whole list. The next record for this agent starts a new, empty list.
        entries.remove(agentName);
        log.info("Cleared journal for agent '{}'", agentName);
    }

    /**
     * Clears all entries for all agents.
     */
    public void clearAll() {
        entries.clear();
        log.info("Cleared all journal entries");
    }

    /**
     * A single recorded event entry.
     *
     * @param agentName the agent that processed this event
     * @param eventId   the original event ID
     * @param eventType the original event type
     * @param topic     the topic the event came from
     * @param payload   the event payload
     * @param timestamp when the event was recorded
     */
    public record JournalEntry(
            String agentName,
            String eventId,
            String eventType,
            String topic,
            Map<String, Object> payload,
            Instant timestamp
    ) {}
}
