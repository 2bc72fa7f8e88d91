package com.cydato.agent.stream.cluster;

import com.cydato.common.event.StreamEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates re-keyed shuffle topics for cross-shard joins. For each
 * session this handler
 * <ol>
 *   <li>Creates a shuffle topic through the {@link KeyPartitioner} named
 *       {@code <prefix><join-name>-<random UUID>}.</li>
 *   <li>Re-partitions events by a new key and republishes them to the
 *       shuffle topic.</li>
 *   <li>Exposes the shuffle topic name via {@link Session#topic()}.</li>
 *   <li>Deletes the shuffle topic when the session closes.</li>
 * </ol>
 *
 * <p>The actual publish path is delegated to a user-supplied
 * {@link BiConsumer BiConsumer&lt;StreamEvent, Integer partition&gt;}; this
 * class knows nothing about the underlying transport.
 */
public final class CrossShardJoinCoordinator {

    private static final Logger log = LoggerFactory.getLogger(CrossShardJoinCoordinator.class);

    private final KeyPartitioner partitioner;
    private final ConcurrentMap<String, Session> openSessions = new ConcurrentHashMap<>();
    private final AtomicLong openedCount = new AtomicLong();
    private final AtomicLong closedCount = new AtomicLong();

    public CrossShardJoinCoordinator(KeyPartitioner partitioner) {
        this.partitioner = Objects.requireNonNull(partitioner, "partitioner");
    }

    /**
     * Open a re-keyed shuffle session. The caller should
     * {@link Session#close()} it on shutdown so the shuffle topic is reaped.
     *
     * @param joinName     logical name of the join (used in topic name)
     * @param topicPrefix  prefix for the shuffle topic, e.g.
     *                     {@code "streamflow.shuffle."}
     * @param partitions   how many partitions the shuffle topic exposes
     * @param retentionMs  retention for the shuffle topic
     */
    public Session open(String joinName, String topicPrefix, int partitions, long retentionMs) {
        Objects.requireNonNull(joinName, "joinName");
        Objects.requireNonNull(topicPrefix, "topicPrefix");
        // The random UUID keeps sessions for the same join apart: each call to open gives
        // "streamflow.shuffle.orders-" a fresh suffix.
        String name = topicPrefix + joinName + "-" + UUID.randomUUID();
        String created = partitioner.createShuffleTopic(name, partitions, retentionMs);
        // The session and the map key use the name the partitioner returned, which may differ from
        // the requested one; close() removes by that same name.
        Session s = new Session(created, joinName);
        openSessions.put(created, s);
        openedCount.incrementAndGet();
        log.info("CrossShardJoinCoordinator opened session join='{}' topic='{}' partitions={}",
                joinName, created, partitions);
        return s;
    }

    /** Number of currently-open sessions. */
    public int openSessionCount() {
        return openSessions.size();
    }

    /** Cumulative counters. */
    public long openedSessions() {
        return openedCount.get();
    }

    public long closedSessions() {
        return closedCount.get();
    }

    /** One re-keyed shuffle session. */
    public final class Session implements AutoCloseable {

        private final String topic;
        private final String joinName;
        private final AtomicBoolean closed = new AtomicBoolean(false);
        /**
         * Volatile so a publisher set on one thread is seen by publish() on another.
         */
        private volatile BiConsumer<StreamEvent, Integer> publisher;
        private final AtomicLong shuffled = new AtomicLong();

        Session(String topic, String joinName) {
            this.topic = topic;
            this.joinName = joinName;
        }

        public String topic() {
            return topic;
        }

        public String joinName() {
            return joinName;
        }

        public long shuffledCount() {
            return shuffled.get();
        }

        /**
         * Provides the producer that republishes shuffled events. It
         * receives the new partition number per event (computed from
         * the new key and the shuffle topic's partition count).
         */
        public void publisher(BiConsumer<StreamEvent, Integer> publisher) {
            this.publisher = Objects.requireNonNull(publisher, "publisher");
        }

        /**
         * Re-key a single event and republish.
         *
         * @param event    the source event; its {@code key} is replaced
         *                 by {@code newKey} on the published copy
         * @param newKey   the new join key
         * @return the partition the event was published to
         */
        public int publish(StreamEvent event, String newKey) {
            // Publishing after close() is rejected because the shuffle topic may already be
            // deleted.
            if (closed.get()) {
                throw new IllegalStateException("Shuffle session " + topic + " already closed");
            }
            BiConsumer<StreamEvent, Integer> p = this.publisher;
            if (p == null) {
                throw new IllegalStateException("Shuffle session publisher not configured for " + topic);
            }
            // Computed against the shuffle topic, so the shuffle topic's partition count applies,
            // not the source topic's.
            int partition = partitioner.partitionFor(newKey, topic);
            // The copy keeps id, type, payload, headers, timestamp and source offset; only topic,
            // key and partition change.
            StreamEvent rekeyed = StreamEvent.builder()
                    .id(event.getId())
                    .topic(topic)
                    .type(event.getType())
                    .key(newKey)
                    .payloadDirect(event.payloadDirect())
                    .headers(event.getHeaders())
                    .timestampEpochMillis(event.getTimestampEpochMillis())
                    .partition(partition)
                    .offset(event.getOffset())
                    .build();
            p.accept(rekeyed, partition);
            // Counted only after accept returns, so an event whose publisher throws is not
            // counted.
            shuffled.incrementAndGet();
            return partition;
        }

        /**
         * Batch variant: shuffle a list of events with the given key
         * extractor. The publisher receives one call per event; a
         * {@code null} extracted key is replaced by an empty string.
         */
        public List<Integer> publishAll(List<StreamEvent> events,
                                        Function<StreamEvent, String> keyExtractor) {
            Objects.requireNonNull(keyExtractor, "keyExtractor");
            // Results follow event order: out.get(i) is the partition of events.get(i). If one
            // publish throws, earlier events stay published and the list is discarded.
            List<Integer> out = new ArrayList<>(events.size());
            for (StreamEvent e : events) {
                String key = keyExtractor.apply(e);
                // An empty key takes the keyless path of the partitioner; in LocalKeyPartitioner
                // that spreads by thread id, not by key.
                out.add(publish(e, key != null ? key : ""));
            }
            return out;
        }

        @Override
        public void close() {
            // Only the first close() proceeds; later calls return without deleting or counting
            // again.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            try {
                partitioner.deleteShuffleTopic(topic);
            } catch (RuntimeException ex) {
                // A failed delete is only logged; the session is still removed and counted as
                // closed.
                log.warn("Failed to delete shuffle topic {} (will rely on TTL)", topic, ex);
            }
            openSessions.remove(topic);
            closedCount.incrementAndGet();
            log.info("CrossShardJoinCoordinator closed session join='{}' topic='{}' shuffled={}",
                    joinName, topic, shuffled.get());
        }
    }
}
