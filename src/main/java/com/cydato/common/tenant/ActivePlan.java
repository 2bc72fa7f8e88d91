package com.cydato.common.tenant;

import java.util.Objects;

/**
 * The plan in force for this process. It is the unpaid {@link FeatureGate.Plan#FREE} plan;
 * no start-up step, setting or key changes it.
 */
public final class ActivePlan {

    private static volatile FeatureGate.Plan plan = FeatureGate.Plan.FREE;

    private ActivePlan() {}

    /** Returns the plan in force. */
    public static FeatureGate.Plan get() {
        return plan;
    }

    /** Whether the plan in force includes the feature. */
    public static boolean has(FeatureGate.Feature feature) {
        return plan.includes(feature);
    }

    /** For tests' own calls only: sets the plan in force (tests set FREE back when done). */
    public static void setForTests(FeatureGate.Plan testPlan) {
        plan = Objects.requireNonNull(testPlan, "plan");
    }
}
