package com.cydato.agent.stream;

import com.cydato.agent.state.AgentStateStore;
import com.cydato.agent.state.StateTransaction;
import com.cydato.common.event.StreamEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast state pattern for rule/config distribution to stream processing
 * operators.
 *
 * <p>Events on the broadcast topic update the broadcast state, which is kept
 * in the agent state store. Other events are processed with access to the
 * current broadcast state.</p>
 *
 * <p>Usage:
 * <pre>
 * BroadcastStateDescriptor&lt;String, Rule&gt; rulesDescriptor =
 *     BroadcastState.descriptor("rules", String.class, Rule.class);
 *
 * // In processBroadcastElement:
 * context.getBroadcastState(rulesDescriptor).put(rule.getId(), rule);
 *
 * // In processElement:
 * Rule rule = context.getBroadcastState(rulesDescriptor).get(event.getType());
 * </pre>
 * </p>
 */
public final class BroadcastState {

    private static final Logger log = LoggerFactory.getLogger(BroadcastState.class);

    private BroadcastState() {} // utility class

    /**
     * Describes a broadcast state variable.
     *
     * @param <K> key type
     * @param <V> value type
     */
    public static final class BroadcastStateDescriptor<K, V> {

        private final String name;
        private final Class<K> keyType;
        private final Class<V> valueType;

        public BroadcastStateDescriptor(String name, Class<K> keyType, Class<V> valueType) {
            this.name = Objects.requireNonNull(name, "name");
            this.keyType = Objects.requireNonNull(keyType, "keyType");
            this.valueType = Objects.requireNonNull(valueType, "valueType");
        }

        public String getName() {
            return name;
        }

        public Class<K> getKeyType() {
            return keyType;
        }

        public Class<V> getValueType() {
            return valueType;
        }

        /**
         * The state key prefix used in the agent state store.
         */
        public String statePrefix() {
            // A store key is this prefix plus the key text. Descriptor "rules" with key "r1" is
            // stored as "__broadcast/rules/r1".
            return "__broadcast/" + name + "/";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BroadcastStateDescriptor<?, ?> that)) return false;
            // Identity is the name alone, so descriptors with the same name but different types
            // address the same state.
            return name.equals(that.name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

    /**
     * Read-write access to a broadcast state.
     * In broadcast element processing, you can modify the broadcast state.
     *
     * @param <K> key type
     * @param <V> value type
     */
    public static final class ReadWriteBroadcastState<K, V> {

        private final BroadcastStateDescriptor<K, V> descriptor;
        private final AgentStateStore stateStore;
        private final String agentName;
        private static final int MAX_LOCAL_CACHE_SIZE = 10000;
        /**
         * An access-ordered LinkedHashMap acting as an LRU of at most 10,000 entries. Even get
         * reorders entries, so every access must go through the synchronized wrapper.
         */
        private final Map<String, Object> localCache = Collections.synchronizedMap(
                new LinkedHashMap<String, Object>(256, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                        return size() > MAX_LOCAL_CACHE_SIZE;
                    }
                });

        public ReadWriteBroadcastState(BroadcastStateDescriptor<K, V> descriptor,
                                        AgentStateStore stateStore, String agentName) {
            this.descriptor = Objects.requireNonNull(descriptor);
            this.stateStore = Objects.requireNonNull(stateStore);
            this.agentName = Objects.requireNonNull(agentName);
            // Warms the cache with this descriptor's non-null store entries, so early reads skip
            // the store.
            loadFromStore();
        }

        /**
         * Put a key-value pair into the broadcast state.
         * The change is also written to the agent state store.
         */
        public void put(K key, V value) {
            // The key's toString decides the slot. Keys with the same text share one slot, and a
            // null key becomes "null".
            String storeKey = descriptor.statePrefix() + key;
            localCache.put(storeKey, value);
            // The cache is written before the store, so this instance sees its own write even if
            // the store call throws.
            stateStore.putMemory(agentName, storeKey, value);
            log.debug("Broadcast state updated: descriptor={}, key={}", descriptor.getName(), key);
        }

        /**
         * Get a value from the broadcast state.
         */
        @SuppressWarnings("unchecked")
        public V get(K key) {
            String storeKey = descriptor.statePrefix() + key;
            Object cached = localCache.get(storeKey);
            // A null value cannot be told apart from a miss, so it always falls through to the
            // store.
            if (cached != null) return (V) cached;

            // Try loading from store
            Map<String, Object> memory = stateStore.getMemory(agentName);
            if (memory != null) {
                Object value = memory.get(storeKey);
                if (value != null) {
                    // A store hit refills the cache, for example after LRU eviction.
                    localCache.put(storeKey, value);
                    return (V) value;
                }
            }
            return null;
        }

        /**
         * Remove a key from the broadcast state.
         */
        public void remove(K key) {
            String storeKey = descriptor.statePrefix() + key;
            localCache.remove(storeKey);
            removeFromStore(List.of(storeKey));
        }

        /**
         * Check if broadcast state contains a key.
         */
        public boolean contains(K key) {
            // Returns false for keys whose stored value is null.
            return get(key) != null;
        }

        /**
         * Get all entries in the broadcast state for this descriptor.
         */
        @SuppressWarnings("unchecked")
        public Map<String, Object> entries() {
            // Keys in the result have the prefix stripped, so "__broadcast/rules/r1" appears as
            // "r1".
            Map<String, Object> result = new LinkedHashMap<>();
            String prefix = descriptor.statePrefix();
            Map<String, Object> memory = stateStore.getMemory(agentName);
            if (memory != null) {
                for (var entry : memory.entrySet()) {
                    if (entry.getKey().startsWith(prefix) && entry.getValue() != null) {
                        String shortKey = entry.getKey().substring(prefix.length());
                        result.put(shortKey, entry.getValue());
                    }
                }
            }
            // Overlay with local cache, iterated under its lock as the synchronized wrapper requires
            synchronized (localCache) {
                for (var entry : localCache.entrySet()) {
                    // For the same key, the cached value overrides the store value.
                    if (entry.getKey().startsWith(prefix) && entry.getValue() != null) {
                        String shortKey = entry.getKey().substring(prefix.length());
                        result.put(shortKey, entry.getValue());
                    }
                }
            }
            // The result is a read-only copy, so later puts do not change it.
            return Collections.unmodifiableMap(result);
        }

        /**
         * Clear all entries of this broadcast state, cached or only stored.
         */
        public void clear() {
            String prefix = descriptor.statePrefix();
            // Iterate over a copy of the key set, because removing from the map while iterating
            // its live view would fail.
            List<String> removed = new java.util.ArrayList<>();
            for (String key : List.copyOf(localCache.keySet())) {
                if (key.startsWith(prefix)) {
                    localCache.remove(key);
                    removed.add(key);
                }
            }
            // Entries evicted from the cache or written by another instance are only in the store
            Map<String, Object> memory = stateStore.getMemory(agentName);
            if (memory != null) {
                for (String key : memory.keySet()) {
                    if (key.startsWith(prefix)) removed.add(key);
                }
            }
            removeFromStore(removed);
        }

        /**
         * Deletes the keys from the agent's memory in one transaction. The stores reject null
         * values, so a removal cannot be written as a null.
         */
        private void removeFromStore(List<String> storeKeys) {
            try (StateTransaction tx = stateStore.beginTransaction(agentName)) {
                storeKeys.forEach(tx::removeMemory);
                tx.commit();
            }
        }

        @SuppressWarnings("unchecked")
        private void loadFromStore() {
            Map<String, Object> memory = stateStore.getMemory(agentName);
            if (memory != null) {
                String prefix = descriptor.statePrefix();
                for (var entry : memory.entrySet()) {
                    if (entry.getKey().startsWith(prefix) && entry.getValue() != null) {
                        localCache.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Context giving access to broadcast states while processing regular events.
     */
    public static final class ReadOnlyContext {

        private final Map<String, ReadWriteBroadcastState<?, ?>> states;

        ReadOnlyContext(Map<String, ReadWriteBroadcastState<?, ?>> states) {
            this.states = states;
        }

        /**
         * Gets access to a broadcast state.
         *
         * @param descriptor the broadcast state descriptor
         * @param <K> key type
         * @param <V> value type
         * @return the broadcast state, or null if none is registered under the descriptor's name
         */
        @SuppressWarnings("unchecked")
        public <K, V> ReadWriteBroadcastState<K, V> getBroadcastState(
                BroadcastStateDescriptor<K, V> descriptor) {
            // Returns null when no state is registered under the descriptor's name. Otherwise it
            // returns the same instance that ReadWriteContext hands out.
            return (ReadWriteBroadcastState<K, V>) states.get(descriptor.getName());
        }
    }

    /**
     * Processing context for handling broadcast events.
     */
    public static final class ReadWriteContext {

        private final Map<String, ReadWriteBroadcastState<?, ?>> states;

        ReadWriteContext(Map<String, ReadWriteBroadcastState<?, ?>> states) {
            this.states = states;
        }

        /**
         * Gets read-write access to a broadcast state.
         *
         * @param descriptor the broadcast state descriptor
         * @param <K> key type
         * @param <V> value type
         * @return read-write broadcast state
         */
        @SuppressWarnings("unchecked")
        public <K, V> ReadWriteBroadcastState<K, V> getBroadcastState(
                BroadcastStateDescriptor<K, V> descriptor) {
            return (ReadWriteBroadcastState<K, V>) states.get(descriptor.getName());
        }
    }

    /**
     * Function that processes regular events using broadcast state.
     */
    public interface BroadcastProcessFunction {
        /**
         * Process a regular event. Returns processed events.
         */
        List<StreamEvent> processElement(StreamEvent event, ReadOnlyContext context);

        /**
         * Process a broadcast event.
         * This is called for events that should update the broadcast state.
         */
        void processBroadcastElement(StreamEvent event, ReadWriteContext context);
    }

    /**
     * Keyed broadcast processor: regular events are processed per-key.
     */
    public interface KeyedBroadcastProcessFunction {
        /**
         * Process a keyed event.
         */
        List<StreamEvent> processElement(StreamEvent event, String key, ReadOnlyContext context);

        /**
         * Process a broadcast event.
         */
        void processBroadcastElement(StreamEvent event, ReadWriteContext context);
    }

    /**
     * Broadcast operator that routes events to the appropriate processing path:
     * <ul>
     *   <li>Events on the broadcast topic are treated as broadcast elements</li>
     *   <li>Other events are processed with the current broadcast state</li>
     * </ul>
     */
    public static final class BroadcastOperator implements StreamOperators.StreamOperator {

        private final String broadcastTopic;
        private final BroadcastProcessFunction processFunction;
        private final Map<String, ReadWriteBroadcastState<?, ?>> states;
        private final ReadOnlyContext readOnlyCtx;
        private final ReadWriteContext readWriteCtx;

        public BroadcastOperator(String broadcastTopic,
                                 BroadcastProcessFunction processFunction,
                                 AgentStateStore stateStore,
                                 String agentName,
                                 List<BroadcastStateDescriptor<?, ?>> descriptors) {
            this.broadcastTopic = Objects.requireNonNull(broadcastTopic);
            this.processFunction = Objects.requireNonNull(processFunction);
            this.states = new ConcurrentHashMap<>();

            // There is one state per descriptor name, and a repeated name replaces the earlier
            // state. Each state loads from the store as it is built here.
            for (BroadcastStateDescriptor<?, ?> desc : descriptors) {
                states.put(desc.getName(), new ReadWriteBroadcastState<>(desc, stateStore, agentName));
            }

            this.readOnlyCtx = new ReadOnlyContext(states);
            this.readWriteCtx = new ReadWriteContext(states);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            // The topic must match exactly; an event with a null topic takes the regular path.
            if (broadcastTopic.equals(event.getTopic())) {
                // Route to broadcast processor (can modify broadcast state)
                processFunction.processBroadcastElement(event, readWriteCtx);
                return List.of(); // broadcast events don't produce output
            } else {
                // Route to regular processor
                return processFunction.processElement(event, readOnlyCtx);
            }
        }

        public Map<String, ReadWriteBroadcastState<?, ?>> getStates() {
            // This is an unmodifiable view over the live map, not a copy.
            return Collections.unmodifiableMap(states);
        }
    }

    /**
     * Keyed broadcast operator for use with keyed streams.
     */
    public static final class KeyedBroadcastOperator implements StreamOperators.StreamOperator {

        private final String broadcastTopic;
        private final KeyedBroadcastProcessFunction processFunction;
        private final Function<StreamEvent, String> keyExtractor;
        private final Map<String, ReadWriteBroadcastState<?, ?>> states;
        private final ReadOnlyContext readOnlyCtx;
        private final ReadWriteContext readWriteCtx;

        public KeyedBroadcastOperator(String broadcastTopic,
                                       KeyedBroadcastProcessFunction processFunction,
                                       Function<StreamEvent, String> keyExtractor,
                                       AgentStateStore stateStore,
                                       String agentName,
                                       List<BroadcastStateDescriptor<?, ?>> descriptors) {
            this.broadcastTopic = Objects.requireNonNull(broadcastTopic);
            this.processFunction = Objects.requireNonNull(processFunction);
            this.keyExtractor = Objects.requireNonNull(keyExtractor);
            this.states = new ConcurrentHashMap<>();

            for (BroadcastStateDescriptor<?, ?> desc : descriptors) {
                states.put(desc.getName(), new ReadWriteBroadcastState<>(desc, stateStore, agentName));
            }

            this.readOnlyCtx = new ReadOnlyContext(states);
            this.readWriteCtx = new ReadWriteContext(states);
        }

        @Override
        public List<StreamEvent> process(StreamEvent event) {
            if (broadcastTopic.equals(event.getTopic())) {
                processFunction.processBroadcastElement(event, readWriteCtx);
                return List.of();
            } else {
                // The extracted key is passed on as it is, including null.
                String key = keyExtractor.apply(event);
                return processFunction.processElement(event, key, readOnlyCtx);
            }
        }
    }

    // ── Convenience factory methods ─────────────────────────────────────

    /**
     * Creates a broadcast state descriptor.
     */
    public static BroadcastStateDescriptor<String, Object> descriptor(String name) {
        // Untyped variant with String keys and Object values.
        return new BroadcastStateDescriptor<>(name, String.class, Object.class);
    }

    /**
     * Creates a typed broadcast state descriptor.
     */
    public static <K, V> BroadcastStateDescriptor<K, V> descriptor(String name,
                                                                     Class<K> keyType,
                                                                     Class<V> valueType) {
        return new BroadcastStateDescriptor<>(name, keyType, valueType);
    }
}
