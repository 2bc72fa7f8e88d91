/*
 * Checks that a ContextualBandit keeps separate reward statistics per context and, under every
 * Policy value, picks the arm with the best mean reward. It also checks that unpulled arms are
 * tried first, that a per-arm prior guides choice in a context with no data, and that an empty
 * candidate list is rejected.
 */
package com.cydato.agent.bandit;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class ContextualBanditTest {

    private static final List<String> ARMS = List.of("a", "b", "c");

    @Test
    void learnsBestArmPerContextUnderBothPolicies() {
        for (ContextualBandit.Policy policy : ContextualBandit.Policy.values()) {
            // A fresh bandit per policy keeps each pass independent. The fixed Random seed makes
            // any random choice repeatable.
            ContextualBandit bandit = new ContextualBandit(policy, 0.0, new Random(1));
            bandit.update("mobile", "a", 0.2);
            // an unpulled candidate is tried before any pulled one
            assertEquals("b", bandit.select("mobile", ARMS));
            for (int i = 0; i < 30; i++) {
                bandit.update("mobile", "a", 0.2);
                bandit.update("mobile", "b", 0.9);
                bandit.update("mobile", "c", 0.5);
                bandit.update("desktop", "c", 1.0);
                bandit.update("desktop", "b", 0.0);
            }
            assertEquals("b", bandit.select("mobile", ARMS), policy.name());
            assertEquals("c", bandit.select("desktop", List.of("b", "c")), policy.name());
            // Arm b got 30 updates of 0.9, so its mean is exactly 0.9. Arm a had 31 updates of
            // 0.2, one of them before the loop.
            assertEquals(0.9, bandit.stats("mobile", "b").meanReward(), 1e-9);
            // a prior lifts a cold arm of an unknown context; with pulls the data outweighs it
            assertEquals("c", bandit.select("tablet", ARMS, Map.of("c", 0.8), 2.0));
            assertEquals("b", bandit.select("mobile", ARMS, Map.of("a", 5.0), 1.0));
            // Every pass must also reject an empty candidate list.
            assertThrows(IllegalArgumentException.class, () -> bandit.select("mobile", List.of()));
        }
    }
}
