package com.cydato.agent.stream;

import com.cydato.agent.stream.triggers.OnTimeTrigger;
import com.cydato.agent.stream.triggers.TriggerResult;
import com.cydato.agent.stream.triggers.WindowContext;
import com.cydato.agent.stream.triggers.WindowTrigger;
import com.cydato.common.event.StreamEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event-time window engine: assigns events to tumbling or sliding windows per key, folds their
 * JSON payload fields into an {@link Aggregators.Aggregator}, and lets a {@link WindowTrigger}
 * decide when each (key, window) emits and when it is purged.
 * <p>
 * The watermark is the highest event timestamp seen. On every event the windows that do not
 * contain it get a watermark-only evaluation, then the event is added to its own windows, which
 * are evaluated with the event. A trigger whose {@link WindowTrigger#wallClockPeriodMs()} is
 * positive also gets processing-time evaluations of every window on a timer; what those fire is
 * emitted with the output of the next {@link #process} call. {@link #close()} stops the timer.
 * <p>
 * A fired window is emitted as an event of type {@value #RESULT_TYPE} keyed by the window key,
 * with a JSON payload {@code {key, windowStart, windowEnd, count, result, final}}
 * ({@code final} is true when the window was purged).
 * <p>
 * <b>State</b>: with a {@link PartitionStateManager} set, each window is written under
 * {@code "window/<key>/<start>/<end>"} of the partition whose {@link PartitionContext} was
 * current when it last took an event, and removed when it is purged.
 * {@link #restoreWindowsFromPartition} rebuilds windows from those entries.
 */
public final class WindowEngine {

    private static final Logger log = LoggerFactory.getLogger(WindowEngine.class);

    /** Event type of emitted window results. */
    public static final String RESULT_TYPE = "window_result";

    private static final String STATE_PREFIX = "window/";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final long sizeMs;
    private final long slideMs;
    private final Supplier<Aggregators.Aggregator> aggregatorFactory;
    private final WindowTrigger trigger;
    private Aggregators.ProcessWindowFunction processFunction;

    /** Open windows in creation order. Guarded by {@code this}. */
    private final Map<WindowId, WindowState> windows = new LinkedHashMap<>();
    /** Results fired by timer evaluations, emitted with the next processed event. */
    private final List<StreamEvent> pendingResults = new ArrayList<>();
    private long watermark = Long.MIN_VALUE;
    private ScheduledExecutorService timer;
    private boolean closed;

    private volatile PartitionStateManager partitionStateManager;

    /**
     * @param size              window length
     * @param slide             distance between window starts; equal to {@code size} for tumbling
     *                          windows
     * @param aggregatorFactory creates the empty aggregator of each new window
     * @param trigger           firing policy; {@code null} means {@link OnTimeTrigger#INSTANCE}
     */
    public WindowEngine(Duration size, Duration slide, Supplier<Aggregators.Aggregator> aggregatorFactory,
                        WindowTrigger trigger) {
        this.sizeMs = size.toMillis();
        this.slideMs = slide.toMillis();
        if (sizeMs <= 0 || slideMs <= 0) {
            throw new IllegalArgumentException("window size and slide must be > 0ms, got "
                    + sizeMs + "/" + slideMs);
        }
        this.aggregatorFactory = Objects.requireNonNull(aggregatorFactory, "aggregatorFactory");
        this.trigger = trigger != null ? trigger : OnTimeTrigger.INSTANCE;
    }

    /**
     * A window engine whose windows keep their events and hand them to {@code function} when they
     * fire; the map it returns is the window's {@code result}. The stored state of such a window
     * holds no events, so a restored window passes only the events it takes after the restore.
     *
     * @param trigger firing policy; {@code null} means {@link OnTimeTrigger#INSTANCE}
     */
    public WindowEngine(Duration size, Duration slide, Aggregators.ProcessWindowFunction function,
                        WindowTrigger trigger) {
        this(size, slide, Aggregators::count, trigger);
        this.processFunction = Objects.requireNonNull(function, "function");
    }

    /** Injects a partition state manager for partition-local window state. */
    public void setPartitionStateManager(PartitionStateManager manager) {
        this.partitionStateManager = manager;
    }

    /**
     * Processes one event and returns the window results that fired, preceded by any results
     * fired by the timer since the previous call.
     */
    public synchronized List<StreamEvent> process(StreamEvent event) {
        Objects.requireNonNull(event);
        startTimerIfNeeded();
        List<StreamEvent> out = new ArrayList<>(pendingResults);
        pendingResults.clear();

        String extracted = event.getKey();
        String key = extracted != null ? extracted : "__global__";
        long ts = event.getTimestampEpochMillis();
        watermark = Math.max(watermark, ts);
        long now = System.currentTimeMillis();
        PartitionContext ctx = PartitionContext.current();

        List<WindowId> own = new ArrayList<>();
        for (long start = ts - Math.floorMod(ts, slideMs); start > ts - sizeMs; start -= slideMs) {
            own.add(new WindowId(key, start, start + sizeMs));
        }
        for (WindowId id : List.copyOf(windows.keySet())) {
            if (!own.contains(id)) evaluate(id, null, now, out);
        }
        Map<String, Object> fields = fieldsOf(event);
        for (WindowId id : own.reversed()) {
            WindowState w = windows.computeIfAbsent(id, k -> new WindowState(aggregatorFactory.get()));
            w.aggregator.addEvent(fields);
            w.count++;
            if (processFunction != null) w.events.add(event);
            if (ctx != null) {
                PartitionStateManager psm = partitionStateManager;
                if (psm != null && w.partition != null
                        && (w.partition != ctx.partition() || !Objects.equals(w.topic, ctx.topic()))) {
                    psm.removeState(w.topic, w.partition, stateKey(id));
                }
                w.topic = ctx.topic();
                w.partition = ctx.partition();
            }
            if (evaluate(id, event, now, out) == TriggerResult.CONTINUE) persist(id, w);
        }
        return out;
    }

    /**
     * Rebuilds the windows stored for {@code topic}/{@code partition} in the partition state
     * manager. Windows already open in memory are kept as they are.
     */
    @SuppressWarnings("unchecked")
    public synchronized void restoreWindowsFromPartition(String topic, int partition) {
        PartitionStateManager psm = partitionStateManager;
        if (psm == null) return;
        int restored = 0;
        for (String stateKey : List.copyOf(psm.stateKeys(topic, partition))) {
            if (!stateKey.startsWith(STATE_PREFIX)) continue;
            try {
                Map<String, Object> m = psm.getState(topic, partition, stateKey);
                WindowId id = new WindowId((String) m.get("key"),
                        ((Number) m.get("start")).longValue(), ((Number) m.get("end")).longValue());
                WindowState w = new WindowState(Aggregators.fromMap((Map<String, Object>) m.get("aggregator")));
                w.count = ((Number) m.get("count")).longValue();
                w.lastFireTime = ((Number) m.get("lastFireTime")).longValue();
                w.topic = topic;
                w.partition = partition;
                if (windows.putIfAbsent(id, w) == null) restored++;
            } catch (RuntimeException e) {
                log.warn("Skipping unreadable window state {} in {}/{}: {}", stateKey, topic, partition, e.toString());
            }
        }
        if (restored > 0) {
            log.info("Restored {} windows from partition {}/{}", restored, topic, partition);
        }
    }

    /** Returns the number of open (key, window) states. */
    public synchronized int activeWindowCount() {
        return windows.size();
    }

    /** Stops the processing-time timer, if one runs. Open windows are kept. */
    public synchronized void close() {
        closed = true;
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    /** Evaluates the trigger for one window, emitting into {@code out} and purging as it says. */
    private TriggerResult evaluate(WindowId id, StreamEvent event, long now, List<StreamEvent> out) {
        WindowState w = windows.get(id);
        TriggerResult r = trigger.shouldFire(new WindowContext(event, id.key(), id.start(), id.end(),
                w.count, watermark, now, w.lastFireTime));
        if (r == TriggerResult.CONTINUE) return r;
        boolean purge = r == TriggerResult.FIRE_AND_PURGE;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("key", id.key());
        payload.put("windowStart", id.start());
        payload.put("windowEnd", id.end());
        payload.put("count", w.count);
        payload.put("result", processFunction == null ? w.aggregator.result() : processFunction.process(id.key(),
                new Aggregators.ProcessWindowFunction.WindowContext(id.start(), id.end(), w.count), w.events));
        payload.put("final", purge);
        out.add(StreamEvent.builder()
                .type(RESULT_TYPE)
                .key(id.key())
                .payloadDirect(StreamOperators.toJson(payload))
                .timestampEpochMillis(id.end())
                .build());
        w.lastFireTime = now;
        if (purge) {
            windows.remove(id);
            PartitionStateManager psm = partitionStateManager;
            if (psm != null && w.partition != null) {
                psm.removeState(w.topic, w.partition, stateKey(id));
            }
            trigger.onPurge(id.key(), id.start(), id.end());
        } else {
            persist(id, w);
        }
        return r;
    }

    private void persist(WindowId id, WindowState w) {
        PartitionStateManager psm = partitionStateManager;
        if (psm == null || w.partition == null) return;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", id.key());
        m.put("start", id.start());
        m.put("end", id.end());
        m.put("count", w.count);
        m.put("lastFireTime", w.lastFireTime);
        m.put("aggregator", w.aggregator.toMap());
        psm.putState(w.topic, w.partition, stateKey(id), m);
    }

    private static String stateKey(WindowId id) {
        return STATE_PREFIX + id.key() + "/" + id.start() + "/" + id.end();
    }

    private void startTimerIfNeeded() {
        long period = trigger.wallClockPeriodMs();
        if (period <= 0 || timer != null || closed) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "window-engine-timer");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::onTimer, period, period, TimeUnit.MILLISECONDS);
    }

    private synchronized void onTimer() {
        try {
            long now = System.currentTimeMillis();
            for (WindowId id : List.copyOf(windows.keySet())) {
                evaluate(id, null, now, pendingResults);
            }
        } catch (RuntimeException e) {
            log.warn("Window timer evaluation failed: {}", e.toString());
        }
    }

    /** The event's JSON object payload as a field map; empty when absent or not an object. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> fieldsOf(StreamEvent event) {
        if (event.payloadLength() == 0) return Map.of();
        try {
            Object parsed = MAPPER.readValue(event.payloadDirect(), Object.class);
            return parsed instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        } catch (Exception e) {
            log.debug("Event {} payload is not JSON; aggregating no fields", event.getId());
            return Map.of();
        }
    }

    private record WindowId(String key, long start, long end) {}

    private static final class WindowState {
        final Aggregators.Aggregator aggregator;
        final List<StreamEvent> events = new ArrayList<>();
        long count;
        long lastFireTime;
        String topic;
        Integer partition;

        WindowState(Aggregators.Aggregator aggregator) {
            this.aggregator = aggregator;
        }
    }
}
