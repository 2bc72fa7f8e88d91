package com.cydato.agent.bandit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small, thread-safe <b>contextual bandit</b>: for each <em>context</em> it
 * keeps a running mean reward per <em>arm</em> and selects the arm that looks
 * best under either an epsilon-greedy or a UCB1 policy.
 *
 * <p>Contexts are plain string keys and arms carry no features. Selection is
 * deterministic under a seeded {@link Random} and a given update history.
 */
public final class ContextualBandit {

    /** Selection policy. */
    public enum Policy {
        /** With probability {@code epsilon} pick a uniform-random arm, else the best mean. */
        EPSILON_GREEDY,
        /** Pick the arm with the highest upper confidence bound (mean + exploration bonus). */
        UCB1
    }

    private final Policy policy;
    private final double epsilon;
    private final Random random;

    // context -> (arm -> stats). ConcurrentHashMap for the outer map; arm stats
    // are only read or written under the inner map's monitor.
    private final Map<String, Map<String, Arm>> contexts = new ConcurrentHashMap<>();

    /** Running pull count and mean reward for a single arm. Guarded by its context monitor. */
    private static final class Arm {
        long pulls;
        double mean;
    }

    /** Point-in-time, immutable view of an arm for introspection and tests. */
    public record ArmStats(long pulls, double meanReward) {}

    /**
     * @param policy  selection policy
     * @param epsilon exploration rate for {@link Policy#EPSILON_GREEDY}; must be in {@code [0,1]}
     */
    public ContextualBandit(Policy policy, double epsilon) {
        this(policy, epsilon, new Random());
    }

    /**
     * @param policy  selection policy
     * @param epsilon exploration rate for {@link Policy#EPSILON_GREEDY}; must be in {@code [0,1]}
     * @param random  RNG source (seed it for reproducible selections)
     */
    public ContextualBandit(Policy policy, double epsilon, Random random) {
        this.policy = Objects.requireNonNull(policy, "policy");
        if (epsilon < 0.0 || epsilon > 1.0) {
            throw new IllegalArgumentException("epsilon must be in [0,1]: " + epsilon);
        }
        this.epsilon = epsilon;
        this.random = Objects.requireNonNull(random, "random");
    }

    /**
     * Incorporates an observed reward into the arm's running mean.
     *
     * @param context bucketed context key
     * @param arm     the arm that was pulled
     * @param reward  observed reward
     */
    public void update(String context, String arm, double reward) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(arm, "arm");
        // Reserve the context map first (a fresh arrival may add a brand-new
        // context concurrently with scoring); then mutate the inner map only
        // under its own monitor so pulls/mean stay internally consistent.
        Map<String, Arm> arms = contexts.computeIfAbsent(context, k -> new ConcurrentHashMap<>());
        // Both pulls and mean are written under this monitor, so every reader that takes it sees a
        // matching pair.
        synchronized (arms) {
            Arm a = arms.computeIfAbsent(arm, k -> new Arm());
            a.pulls++;
            // Incremental mean avoids keeping a reward sum. Example: mean 0.5 after 2 pulls,
            // reward 1.0 gives pulls 3 and mean 0.5 + 0.5/3 ≈ 0.667.
            a.mean += (reward - a.mean) / a.pulls; // incremental mean
        }
    }

    /**
     * Selects the best arm for {@code context} among {@code candidateArms}
     * under the configured policy. Deterministic given the seeded RNG and the
     * update history. Never mutates the model.
     *
     * @param context       bucketed context key
     * @param candidateArms non-empty candidate arm ids
     * @return the selected arm id
     */
    public String select(String context, List<String> candidateArms) {
        if (candidateArms == null || candidateArms.isEmpty()) {
            throw new IllegalArgumentException("candidateArms must be non-empty");
        }
        // ConcurrentHashMap rejects a null key, so a null context throws NullPointerException
        // here.
        Map<String, Arm> arms = contexts.get(context);
        if (arms == null) {
            // An unknown context uses one nextInt draw and no epsilon coin flip. Changing the
            // order or count of draws changes the picks of a seeded Random.
            return candidateArms.get(random.nextInt(candidateArms.size())); // unknown context -> explore
        }
        synchronized (arms) {
            // Epsilon-greedy explores on its own coin flip; UCB1 is deterministic.
            if (policy == Policy.EPSILON_GREEDY && random.nextDouble() < epsilon) {
                return candidateArms.get(random.nextInt(candidateArms.size()));
            }
            return bestArm(arms, candidateArms);
        }
    }

    /**
     * Variant of {@link #select(String, List)} that shrinks each arm's reward
     * mean toward a prior mean with the given strength, so a cold arm scores
     * its prior rather than an uninformed {@code +Infinity}. Under UCB1 the
     * exploration bonus is computed on the prior-augmented pull counts. Under
     * epsilon-greedy a random arm is still chosen with probability
     * {@code epsilon}.
     *
     * @param context       bucketed context key
     * @param candidateArms non-empty candidate arm ids (order decides ties)
     * @param priorMean     {@code candidateArm -> prior mean reward}; may be {@code null}
     * @param priorStrength pseudo-count; a value {@code <= 0} falls back to
     *                      {@link #select(String, List)}
     * @return the selected arm id
     */
    public String select(String context, List<String> candidateArms,
                         Map<String, Double> priorMean, double priorStrength) {
        if (candidateArms == null || candidateArms.isEmpty()) {
            throw new IllegalArgumentException("candidateArms must be non-empty");
        }
        // Falling back here keeps priorStrength strictly positive below, so the divisor n in
        // priorScore is never zero.
        if (priorStrength <= 0.0) { return select(context, candidateArms); }
        Map<String, Arm> arms = contexts.get(context);
        // With no context map yet, the bandit itself serves as the monitor.
        Object lock = arms != null ? arms : this;
        synchronized (lock) {
            if (policy == Policy.EPSILON_GREEDY && random.nextDouble() < epsilon) {
                return candidateArms.get(random.nextInt(candidateArms.size()));
            }
            // A missing context counts as zero pulls, so every arm scores only its prior.
            long total = arms == null ? 0L : totalPulls(arms, candidateArms);
            String best = candidateArms.get(0);
            double bestScore = Double.NEGATIVE_INFINITY;
            for (String name : candidateArms) {
                Arm a = arms == null ? null : arms.get(name);
                // An arm with no prior entry, or a null prior map, gets a prior mean of 0.0.
                double priorA = priorMean == null ? 0.0 : priorMean.getOrDefault(name, 0.0);
                double s = priorScore(a, total, priorA, priorStrength);
                // Strict > keeps the earliest candidate on ties.
                if (s > bestScore) { bestScore = s; best = name; }
            }
            return best;
        }
    }

    /**
     * Score for an arm under a prior:
     * {@code EffMean = (priorStrength * priorMean + pulls * mean)
     * / (pulls + priorStrength)}, plus under UCB1 an exploration bonus computed
     * on the pull counts augmented by {@code priorStrength}. A cold arm scores
     * its prior mean (not {@code +Infinity}), so it does not auto-win purely
     * for being unseen.
     */
    private double priorScore(Arm a, long totalPulls, double priorMean, double priorStrength) {
        double pulls = a == null ? 0 : a.pulls;
        double mean = a == null ? 0.0 : a.mean;
        double n = pulls + priorStrength;
        // Example: priorStrength 2, priorMean 0.5, 3 pulls at mean 1.0 gives (1.0 + 3.0) / 5 =
        // 0.8. A cold arm gives (2 × 0.5) / 2 = 0.5, its prior.
        double effMean = (priorStrength * priorMean + pulls * mean) / n;
        if (policy == Policy.UCB1) {
            // The max keeps the log argument at least 1, so the bonus is never NaN and is zero
            // when the total is below 1.
            double bonus = Math.sqrt(2.0 * Math.log(Math.max(1.0, totalPulls + priorStrength)) / n);
            return effMean + bonus;
        }
        return effMean;
    }

    /**
     * Returns the current {@code arm -> score} estimate for a context. Unpulled
     * arms, and all arms of an unknown context, score
     * {@link Double#POSITIVE_INFINITY} under either policy. Read-only.
     */
    public Map<String, Double> scores(String context, List<String> candidateArms) {
        Map<String, Double> out = new LinkedHashMap<>();
        Map<String, Arm> arms = contexts.get(context);
        if (arms == null) {
            for (String a : candidateArms) {
                out.put(a, Double.POSITIVE_INFINITY);
            }
            return out;
        }
        synchronized (arms) {
            // Totals count only the listed candidates, so bonuses depend on which arms are
            // offered.
            long total = totalPulls(arms, candidateArms);
            for (String name : candidateArms) {
                // A duplicate candidate keeps one entry, at its first position.
                out.put(name, score(arms.get(name), total));
            }
        }
        return out;
    }

    /**
     * Snapshot of an arm's current stats for a context. Read-only; an unseen
     * arm or an unknown context returns zeroed stats.
     */
    public ArmStats stats(String context, String arm) {
        Map<String, Arm> arms = contexts.get(context);
        if (arms == null) {
            return new ArmStats(0, 0.0);
        }
        synchronized (arms) {
            Arm a = arms.get(arm);
            // Copying both fields under the monitor keeps the snapshot consistent with one update.
            return a == null ? new ArmStats(0, 0.0) : new ArmStats(a.pulls, a.mean);
        }
    }

    // -------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------

    /** Highest-scoring candidate; ties broken by candidate order (deterministic). */
    private String bestArm(Map<String, Arm> arms, List<String> candidates) {
        // Starting from the first candidate with -Infinity means ties, and NaN scores that never
        // compare greater, leave the earliest candidate chosen.
        long total = totalPulls(arms, candidates);
        String best = candidates.get(0);
        double bestScore = Double.NEGATIVE_INFINITY;
        for (String name : candidates) {
            double s = score(arms.get(name), total);
            if (s > bestScore) {
                bestScore = s;
                best = name;
            }
        }
        return best;
    }

    private double score(Arm a, long totalPulls) {
        if (a == null || a.pulls == 0) {
            // Strict > in bestArm makes the first unpulled candidate win outright.
            return Double.POSITIVE_INFINITY; // force each arm to be tried at least once
        }
        if (policy == Policy.UCB1) {
            // Example: total 100 and 10 pulls gives sqrt(2 × ln 100 / 10) ≈ 0.96. The max only
            // guards the log, since a pulled arm already makes the total at least 1.
            double bonus = Math.sqrt(2.0 * Math.log(Math.max(1, totalPulls)) / a.pulls);
            return a.mean + bonus;
        }
        return a.mean;                        // greedy (epsilon handled in select)
    }

    /**
     * Arms in the context that are not candidates are left out of the total.
     */
    private static long totalPulls(Map<String, Arm> arms, List<String> candidates) {
        long total = 0;
        for (String name : candidates) {
            Arm a = arms.get(name);
            if (a != null) {
                total += a.pulls;
            }
        }
        return total;
    }
}
