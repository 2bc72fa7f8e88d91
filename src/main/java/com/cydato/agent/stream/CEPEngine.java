package com.cydato.agent.stream;

import com.cydato.common.event.StreamEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Complex Event Processing (CEP) engine for pattern matching over event streams.
 * <p>
 * Detects temporal patterns in event sequences:
 * <ul>
 *   <li>Sequence: A followed by B</li>
 *   <li>Negation: A not followed by B</li>
 *   <li>Repetition: N (or between min and max) occurrences of a stage</li>
 * </ul>
 * <p>
 * Uses an NFA (Non-deterministic Finite Automaton) model for pattern evaluation.
 * Partial matches expire after the pattern's timeout.
 */
public final class CEPEngine {

    /**
     * Logger is declared but nothing in this class logs through it.
     */
    private static final Logger log = LoggerFactory.getLogger(CEPEngine.class);

    private final List<Pattern> patterns = new ArrayList<>();
    /**
     * Key is "<correlation key>::<pattern name>", e.g. "u42::login". Each list is synchronized on
     * its own, and entries stay until reset(), even when empty.
     */
    private final ConcurrentHashMap<String, List<NFAInstance>> activeNFAs = new ConcurrentHashMap<>();
    private final AtomicLong matchIdGen = new AtomicLong(0);

    /** Optional partition state manager for partition-local CEP state. */
    private volatile PartitionStateManager partitionStateManager;

    /** Key extractor for partitioning events. Default: the event key. */
    private volatile Function<StreamEvent, String> keyExtractor = StreamEvent::getKey;

    /** Injects a partition state manager for partition-local CEP. */
    public void setPartitionStateManager(PartitionStateManager manager) {
        this.partitionStateManager = manager;
    }

    /**
     * Adds a pattern to match against the event stream.
     */
    public void addPattern(Pattern pattern) {
        Objects.requireNonNull(pattern, "pattern");
        patterns.add(pattern);
    }

    /**
     * Sets a function to extract a correlation key from events (e.g., userId).
     * Each unique key maintains separate NFA state.
     */
    public void setKeyExtractor(Function<StreamEvent, String> extractor) {
        this.keyExtractor = extractor != null ? extractor : StreamEvent::getKey;
    }

    /**
     * Processes an event against all patterns. Returns any completed matches.
     */
    public List<PatternMatch> processEvent(StreamEvent event) {
        Objects.requireNonNull(event);
        String eventKey = keyExtractor.apply(event);
        // Events whose extractor returns null all share one NFA state per pattern under this key.
        String nfaKey = eventKey != null ? eventKey : "__global__";
        // Expiry uses the event's own timestamp, not wall-clock time, so out-of-order events are
        // judged by their stated time.
        long now = event.getTimestampEpochMillis();

        List<PatternMatch> results = new ArrayList<>();

        for (Pattern pattern : patterns) {
            List<NFAInstance> nfaList = activeNFAs.computeIfAbsent(
                    nfaKey + "::" + pattern.name(),
                    k -> Collections.synchronizedList(new ArrayList<>()));

            // Expire stale NFAs; one still waiting on a final notFollowedBy stage has seen no
            // negated event within the timeout, so it completes instead
            nfaList.removeIf(nfa -> {
                if (!nfa.isExpired(now)) return false;
                if (nfa.currentStage == pattern.stages().size() - 1
                        && pattern.stages().getLast().type() == StageType.NOT_FOLLOWED_BY) {
                    results.add(buildMatch(pattern, nfa));
                }
                return true;
            });

            // Try to advance existing NFAs with current event
            List<NFAInstance> newNFAs = new ArrayList<>();
            // Forks go into newNFAs rather than nfaList, so the list is not changed while this
            // iterator walks it.
            for (Iterator<NFAInstance> it = nfaList.iterator(); it.hasNext(); ) {
                NFAInstance nfa = it.next();
                NFAAdvanceResult advResult = advanceNFA(nfa, event, pattern, now);
                if (advResult.matched) {
                    // a violated negation ends the partial match without producing a result
                    if (advResult.match != null) {
                        results.add(advResult.match);
                    }
                    // Runs for both completed matches and violated negations, since both set
                    // matched.
                    it.remove(); // consumed partial match
                } else if (advResult.forked != null) {
                    newNFAs.add(advResult.forked);
                } else if (advResult.match != null) {
                    // a followedByAny fork completed the pattern; the original keeps waiting
                    results.add(advResult.match);
                }
            }
            // Forks are added after the loop, so they first see the next event, not the one that
            // created them.
            nfaList.addAll(newNFAs);

            // Try starting a new NFA with current event
            if (!pattern.stages().isEmpty()) {
                // Starting runs after the advance loop, so the starting event is never also fed to
                // the instance it creates. Every matching event starts a fresh instance, even
                // while others are in progress, so partial matches overlap.
                PatternStage firstStage = pattern.stages().getFirst();
                // Only NORMAL or REPEAT first stages start an instance. A pattern whose first
                // stage has any other type never matches.
                if (firstStage.condition().matches(event) &&
                    (firstStage.type() == StageType.NORMAL || firstStage.type() == StageType.REPEAT)) {

                    NFAInstance newNFA = new NFAInstance(pattern, now);
                    newNFA.matchedEvents.put(firstStage.name(), event);
                    // The starting event counts as the first repetition. It is stored under the
                    // plain stage name, and later repeats use indexed names.
                    if (firstStage.type() == StageType.REPEAT) newNFA.repeatCount = 1;

                    // Check if single-stage pattern completes immediately
                    if (pattern.stages().size() == 1 && firstStage.type() != StageType.REPEAT) {
                        // A single NORMAL stage completes on the spot and is never stored.
                        results.add(buildMatch(pattern, newNFA));
                    } else if (firstStage.type() == StageType.REPEAT && newNFA.repeatCount >= firstStage.minRepeat()) {
                        // First-stage repeat already satisfied
                        if (newNFA.currentStage + 1 >= pattern.stages().size()) {
                            // For example, a sole stage built with times(1) matches on its first
                            // event.
                            results.add(buildMatch(pattern, newNFA));
                        } else {
                            newNFA.currentStage = 1;
                            newNFA.repeatCount = 0;
                            nfaList.add(newNFA);
                        }
                    } else {
                        // A REPEAT with minRepeat above 1 stays on stage 0 with count 1. A NORMAL
                        // start moves on to stage 1.
                        newNFA.currentStage = firstStage.type() == StageType.REPEAT ? 0 : 1;
                        nfaList.add(newNFA);
                    }
                }
            }
        }

        // Record CEP state in the PartitionStateManager after processing.
        persistNFAState();

        return results;
    }

    /**
     * Records the active NFA counts in the partition-local state of the
     * current partition, if a partition context and manager are present.
     */
    private void persistNFAState() {
        // Without a partition context on this thread, or without a manager, nothing is recorded.
        PartitionContext ctx = PartitionContext.current();
        PartitionStateManager psm = partitionStateManager;
        if (ctx == null || psm == null) return;

        // Store aggregate NFA state summary per partition
        int totalActive = 0;
        // Counts for every correlation key and pattern go to the current partition, e.g. key
        // "cep/u42::login/active_count".
        for (var entry : activeNFAs.entrySet()) {
            int count = entry.getValue().size();
            if (count > 0) {
                psm.putState(ctx.topic(), ctx.partition(), "cep/" + entry.getKey() + "/active_count", count);
                totalActive += count;
            } else {
                psm.removeState(ctx.topic(), ctx.partition(), "cep/" + entry.getKey() + "/active_count");
            }
        }
        if (totalActive > 0) {
            psm.putState(ctx.topic(), ctx.partition(), "cep/__total_active", totalActive);
        } else {
            psm.removeState(ctx.topic(), ctx.partition(), "cep/__total_active");
        }
    }

    /**
     * Returns the count of active partial pattern matches.
     */
    public int activeMatchCount() {
        int count = 0;
        // Each list is read under its own lock, so the total is not a single atomic snapshot.
        for (var list : activeNFAs.values()) count += list.size();
        return count;
    }

    /**
     * Resets all state.
     */
    public void reset() {
        // Drops all partial matches. Registered patterns and the key extractor are kept.
        activeNFAs.clear();
    }

    // ── Internal NFA ─────────────────────────────────────────────────────────

    private NFAAdvanceResult advanceNFA(NFAInstance nfa, StreamEvent event, Pattern pattern, long now) {
        // removeIf in processEvent already dropped instances expired at the same now, so this
        // normally passes.
        if (nfa.isExpired(now)) return NFAAdvanceResult.NONE;

        int stageIdx = nfa.currentStage;
        // An index past the last stage yields NONE, which leaves the instance in its list.
        if (stageIdx >= pattern.stages().size()) return NFAAdvanceResult.NONE;

        PatternStage stage = pattern.stages().get(stageIdx);

        switch (stage.type()) {
            // A non-matching event leaves the instance waiting for both types. NONE does not
            // remove it.
            case NORMAL, FOLLOWED_BY -> {
                if (stage.condition().matches(event)) {
                    // Events are keyed by stage name, so two stages with the same name keep only
                    // the later event.
                    nfa.matchedEvents.put(stage.name(), event);
                    nfa.currentStage++;
                    if (nfa.currentStage >= pattern.stages().size()) {
                        return new NFAAdvanceResult(true, buildMatch(pattern, nfa), null);
                    }
                } else if (stage.type() == StageType.FOLLOWED_BY) {
                    return NFAAdvanceResult.NONE;
                }
            }
            // The original stays on this stage and keeps forking on each further matching event.
            // Only the fork advances.
            case FOLLOWED_BY_ANY -> {
                if (stage.condition().matches(event)) {
                    NFAInstance fork = nfa.copy();
                    fork.matchedEvents.put(stage.name(), event);
                    fork.currentStage++;
                    if (fork.currentStage >= pattern.stages().size()) {
                        // The fork's match is returned while the original stays in place
                        return new NFAAdvanceResult(false, buildMatch(pattern, fork), null);
                    }
                    return new NFAAdvanceResult(false, null, fork);
                }
            }
            case NOT_FOLLOWED_BY -> {
                // If we see the negated event, the negation is violated
                if (stage.condition().matches(event)) {
                    // matched=true with a null match removes the instance and emits nothing.
                    return new NFAAdvanceResult(true, null, null); // negation violated — no match
                }
                // Otherwise advance past the negation when the following stage matches
                if (nfa.currentStage + 1 < pattern.stages().size()) {
                    PatternStage nextStage = pattern.stages().get(nfa.currentStage + 1);
                    if (nextStage.condition().matches(event)) {
                        nfa.matchedEvents.put(nextStage.name(), event);
                        nfa.currentStage += 2; // skip NOT_FOLLOWED_BY stage
                        if (nfa.currentStage >= pattern.stages().size()) {
                            return new NFAAdvanceResult(true, buildMatch(pattern, nfa), null);
                        }
                    }
                }
            }
            case REPEAT -> {
                if (stage.condition().matches(event)) {
                    nfa.repeatCount++;
                    // For stage "tx" with times(3): "tx" from the start, then "tx[2]", "tx[3]".
                    nfa.matchedEvents.put(stage.name() + "[" + nfa.repeatCount + "]", event);

                    // Non-matching events in between neither reset nor stop the count.
                    if (nfa.repeatCount >= stage.minRepeat()) {
                        // Check if this is the REPEAT stage at the end of pattern first.
                        // If so, satisfy unconditionally — no need to check maxRepeat.
                        if (nfa.currentStage + 1 >= pattern.stages().size()) {
                            return new NFAAdvanceResult(true, buildMatch(pattern, nfa), null);
                        }

                        // E.g. times(2,4) at count 2: the fork moves on with count 0, while the
                        // original can still reach 3 and 4.
                        if (nfa.repeatCount < stage.maxRepeat()) {
                            // Fork: one continues repeating, other advances to next stage
                            NFAInstance fork = nfa.copy();
                            fork.currentStage++;
                            fork.repeatCount = 0;
                            return new NFAAdvanceResult(false, null, fork);
                        }

                        // At max depth: advance to next stage (not a terminal REPEAT)
                        nfa.currentStage++;
                        nfa.repeatCount = 0;
                        if (nfa.currentStage >= pattern.stages().size()) {
                            return new NFAAdvanceResult(true, buildMatch(pattern, nfa), null);
                        }
                    }
                }
            }
        }

        return NFAAdvanceResult.NONE;
    }

    private PatternMatch buildMatch(Pattern pattern, NFAInstance nfa) {
        // Map.copyOf snapshots the events but not their insertion order. matchTime is wall-clock
        // time, unlike the event-time expiry.
        return new PatternMatch(
                pattern.name(),
                Map.copyOf(nfa.matchedEvents),
                System.currentTimeMillis());
    }

    // ── Domain Types ─────────────────────────────────────────────────────────

    /**
     * Condition for matching an event in a pattern stage.
     */
    @FunctionalInterface
    public interface PatternCondition {
        boolean matches(StreamEvent event);
    }

    /**
     * Stage types in a CEP pattern.
     */
    public enum StageType {
        NORMAL,
        FOLLOWED_BY,
        FOLLOWED_BY_ANY,
        NOT_FOLLOWED_BY,
        REPEAT
    }

    /**
     * A stage in a pattern sequence.
     */
    public record PatternStage(
            String name,
            PatternCondition condition,
            StageType type,
            int minRepeat,
            int maxRepeat) {

        public PatternStage(String name, PatternCondition condition, StageType type) {
            // The three-argument form means exactly one occurrence.
            this(name, condition, type, 1, 1);
        }
    }

    /**
     * A complete pattern definition.
     */
    public record Pattern(
            String name,
            List<PatternStage> stages,
            Duration timeout) {

        public static PatternBuilder begin(String name) {
            return new PatternBuilder(name);
        }
    }

    /**
     * Fluent builder for patterns.
     */
    public static final class PatternBuilder {
        private final String patternName;
        private final List<PatternStage> stages = new ArrayList<>();
        private String currentStageName;
        private StageType currentType = StageType.NORMAL;
        private int currentMinRepeat = 1;
        private int currentMaxRepeat = 1;
        private Duration timeout = Duration.ofHours(1);

        /**
         * The first stage takes the pattern's name unless a later call renames it.
         */
        PatternBuilder(String name) {
            this.patternName = name;
            this.currentStageName = name;
        }

        /**
         * Closes a stage with the current name, type and bounds. Only the bounds are reset, so the
         * name and type carry over to the next where() unless changed.
         */
        public PatternBuilder where(PatternCondition condition) {
            stages.add(new PatternStage(currentStageName, condition, currentType,
                    currentMinRepeat, currentMaxRepeat));
            // Reset for next stage
            currentMinRepeat = 1;
            currentMaxRepeat = 1;
            return this;
        }

        public PatternBuilder followedBy(String name) {
            this.currentStageName = name;
            this.currentType = StageType.FOLLOWED_BY;
            return this;
        }

        public PatternBuilder followedByAny(String name) {
            this.currentStageName = name;
            this.currentType = StageType.FOLLOWED_BY_ANY;
            return this;
        }

        public PatternBuilder notFollowedBy(String name) {
            this.currentStageName = name;
            this.currentType = StageType.NOT_FOLLOWED_BY;
            return this;
        }

        public PatternBuilder times(int exactly) {
            // Must come before the where() it applies to. After followedBy() it replaces
            // FOLLOWED_BY with REPEAT.
            this.currentType = StageType.REPEAT;
            this.currentMinRepeat = exactly;
            this.currentMaxRepeat = exactly;
            return this;
        }

        public PatternBuilder times(int min, int max) {
            this.currentType = StageType.REPEAT;
            this.currentMinRepeat = min;
            this.currentMaxRepeat = max;
            return this;
        }

        public PatternBuilder within(Duration timeout) {
            // The timeout covers the whole pattern, counted from the first event's timestamp. The
            // default is 1 hour.
            this.timeout = timeout;
            return this;
        }

        public Pattern build() {
            // The stage list is copied, so later builder calls do not alter a built pattern.
            return new Pattern(patternName, List.copyOf(stages), timeout);
        }
    }

    /**
     * A completed pattern match.
     */
    public record PatternMatch(
            String patternName,
            Map<String, StreamEvent> matchedEvents,
            long matchTime) {}

    /** Internal NFA instance tracking partial matches. */
    private static final class NFAInstance {
        final Pattern pattern;
        final long startTime;
        int currentStage;
        int repeatCount;
        final Map<String, StreamEvent> matchedEvents = new LinkedHashMap<>();

        NFAInstance(Pattern pattern, long startTime) {
            this.pattern = pattern;
            this.startTime = startTime;
            this.currentStage = 0;
        }

        boolean isExpired(long now) {
            // Strictly greater: with timeout 5s and start 1000, now=6000 is still live and 6001 is
            // expired.
            return (now - startTime) > pattern.timeout().toMillis();
        }

        NFAInstance copy() {
            // The fork keeps the parent's startTime, so both expire together. The map is copied,
            // but the events themselves are shared.
            NFAInstance c = new NFAInstance(pattern, startTime);
            c.currentStage = this.currentStage;
            c.repeatCount = this.repeatCount;
            c.matchedEvents.putAll(this.matchedEvents);
            return c;
        }
    }

    /**
     * matched=true tells the caller to remove the instance, and match may still be null. forked is
     * added only when matched is false. A match with matched=false is emitted and the instance kept.
     */
    private record NFAAdvanceResult(boolean matched, PatternMatch match, NFAInstance forked) {
        /**
         * Keeps the instance as it is and produces nothing.
         */
        static final NFAAdvanceResult NONE = new NFAAdvanceResult(false, null, null);
    }
}
