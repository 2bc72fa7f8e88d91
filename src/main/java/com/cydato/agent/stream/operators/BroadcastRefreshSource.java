package com.cydato.agent.stream.operators;

import java.io.Closeable;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Contract for the live-update source that feeds broadcast
 * configuration entries from upstream. Three modes:
 *
 * <ul>
 *   <li><strong>CDC</strong> — pulls change records from a blocking
 *       supplier. Each change record becomes a broadcast update;
 *       deletes become tombstones.</li>
 *   <li><strong>PERIODIC</strong> — re-reads a full snapshot at fixed
 *       intervals and forwards every record in it.</li>
 *   <li><strong>EXPLICIT</strong> — externally-driven; the source itself
 *       emits nothing.</li>
 * </ul>
 */
public interface BroadcastRefreshSource extends Closeable {

    /** What kind of refresh runs behind this source. */
    enum Mode { CDC, PERIODIC, EXPLICIT }

    /** Mode advertised by the implementation. */
    Mode mode();

    /**
     * Begin streaming refreshes. Once the source emits an entry,
     * {@code consumer} is invoked with the resolved {@link BroadcastRecord}.
     * Tombstones (deletes) come through as records where
     * {@link BroadcastRecord#tombstone()} returns {@code true}.
     * Calling this again while the source is running does nothing.
     */
    void start(Consumer<BroadcastRecord> consumer);

    /**
     * Declared without a checked exception, so callers need no IOException handling. The CDC and
     * periodic sources stop their worker; the explicit source does nothing.
     */
    @Override
    void close();

    // ─── data carrier ────────────────────────────────────────────────────

    /**
     * A single broadcast update. {@code value} is the upserted record,
     * treated as opaque. When {@code tombstone=true}, {@code value} may
     * be null and the key has been removed.
     */
    record BroadcastRecord(String key, Serializable value, boolean tombstone)
            implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Key is always required, and value may be null only on a tombstone. A tombstone that
         * carries a value is accepted, since only the non-tombstone case is checked.
         */
        public BroadcastRecord {
            Objects.requireNonNull(key, "key");
            if (!tombstone && value == null) {
                throw new IllegalArgumentException(
                        "value required for non-tombstone records (key=" + key + ")");
            }
        }

        /** Convenience factory for an upsert. */
        public static BroadcastRecord upsert(String key, Serializable value) {
            return new BroadcastRecord(key, value, false);
        }

        /** Convenience factory for a tombstone. */
        public static BroadcastRecord delete(String key) {
            return new BroadcastRecord(key, null, true);
        }
    }

    // ─── implementations ─────────────────────────────────────────────────

    /** Build a PERIODIC source that polls a snapshot supplier every {@code intervalMillis}. */
    static BroadcastRefreshSource periodic(Supplier<List<BroadcastRecord>> snapshot,
                                              long intervalMillis) {
        return new PeriodicRefreshSource(snapshot, intervalMillis);
    }

    /** Build an EXPLICIT source — updates are driven externally. */
    static BroadcastRefreshSource explicit() {
        return new ExplicitRefreshSource();
    }

    /**
     * Build a CDC source from a blocking record supplier. After
     * {@link #start(Consumer)} the supplier is called repeatedly on a
     * virtual thread; each non-null record is forwarded to the consumer.
     * The supplier returning {@code null} signals end-of-stream and the
     * worker stops.
     */
    static BroadcastRefreshSource cdc(Supplier<BroadcastRecord> source) {
        return new CdcRefreshSource(source);
    }

    /** Source backed by a purely-pull CDC stream. */
    final class CdcRefreshSource implements BroadcastRefreshSource {
        private final Supplier<BroadcastRecord> source;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private volatile Thread worker;

        CdcRefreshSource(Supplier<BroadcastRecord> source) {
            this.source = Objects.requireNonNull(source, "source");
        }

        @Override public Mode mode() { return Mode.CDC; }

        @Override
        public void start(Consumer<BroadcastRecord> consumer) {
            Objects.requireNonNull(consumer, "consumer");
            // Only one concurrent caller wins and starts a worker; the rest return silently. After
            // end-of-stream the flag stays set, so start stays a no-op until close resets it.
            // After close, start runs a fresh worker.
            if (!running.compareAndSet(false, true)) return;
            worker = Thread.ofVirtual().name("broadcast-cdc-refresh").start(() -> {
                // The flag is only seen between pulls. A worker blocked in source.get() leaves
                // only when that call returns or throws, which is why close also interrupts.
                while (running.get()) {
                    try {
                        BroadcastRecord rec = source.get();
                        if (rec == null) return;            // end-of-stream
                        consumer.accept(rec);
                    } catch (Throwable t) {
                        // Failures from the supplier or the consumer are dropped and the next
                        // record is pulled. The worker ends here only if the interrupt flag is
                        // still set.
                        if (Thread.currentThread().isInterrupted()) return;
                        // Swallow per-record exceptions so the stream keeps flowing.
                    }
                }
            });
        }

        @Override
        public void close() {
            // Only the call that flips the flag from true to false interrupts. A repeated close,
            // or a close before start, returns at once.
            if (!running.compareAndSet(true, false)) return;
            Thread t = worker;
            if (t != null) t.interrupt();
        }
    }

    /** Forwards every record of a freshly fetched snapshot, then sleeps for the interval. */
    final class PeriodicRefreshSource implements BroadcastRefreshSource {
        private final Supplier<List<BroadcastRecord>> snapshot;
        private final long intervalMillis;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private volatile Thread worker;

        PeriodicRefreshSource(Supplier<List<BroadcastRecord>> snapshot, long intervalMillis) {
            this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
            if (intervalMillis < 1) throw new IllegalArgumentException("intervalMillis must be >= 1");
            this.intervalMillis = intervalMillis;
        }

        @Override public Mode mode() { return Mode.PERIODIC; }

        @Override
        public void start(Consumer<BroadcastRecord> consumer) {
            Objects.requireNonNull(consumer, "consumer");
            if (!running.compareAndSet(false, true)) return;
            worker = Thread.ofVirtual().name("broadcast-periodic-refresh")
                    .start(() -> {
                        while (running.get()) {
                            try {
                                List<BroadcastRecord> snap = snapshot.get();
                                // A null snapshot counts as empty: nothing is forwarded, and the
                                // next poll still follows the sleep.
                                if (snap != null) {
                                    for (BroadcastRecord rec : snap) {
                                        // Checked per record so close stops forwarding part-way
                                        // through a large snapshot.
                                        if (!running.get()) return;
                                        consumer.accept(rec);
                                    }
                                }
                            } catch (Throwable ignored) {
                                // errors are swallowed so the next poll still runs
                            }
                            // Sleep follows every poll, failed ones too, so a throwing supplier is
                            // retried once per interval. With 5000 ms that is about every 5 s plus
                            // poll time.
                            try { Thread.sleep(intervalMillis); }
                            catch (InterruptedException ie) {
                                // Sleep clears the interrupt flag when it throws, so the flag is
                                // set again before the worker returns. An interrupt left pending
                                // by the poll makes this sleep throw at once.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    });
        }

        @Override
        public void close() {
            if (!running.compareAndSet(true, false)) return;
            Thread t = worker;
            if (t != null) t.interrupt();
        }
    }

    /** No-op: updates are driven externally. */
    final class ExplicitRefreshSource implements BroadcastRefreshSource {
        @Override public Mode mode() { return Mode.EXPLICIT; }

        /**
         * The consumer is neither checked for null nor kept, so nothing ever reaches it from this
         * source.
         */
        @Override public void start(Consumer<BroadcastRecord> consumer) { /* no-op */ }

        @Override public void close() { /* no-op */ }
    }
}
