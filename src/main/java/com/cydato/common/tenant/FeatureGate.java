package com.cydato.common.tenant;

import java.util.EnumSet;
import java.util.Set;

/**
 * Plan-gated features: each {@link Plan} lists the {@link Feature}s it includes.
 * The plan in force is held by {@link ActivePlan}.
 */
public final class FeatureGate {

    private FeatureGate() {}

    /** Features that only some plans include. */
    public enum Feature {
        /** Tiered SIMPLE/MEDIUM/COMPLEX routing of LLM requests. */
        SMART_LLM_ROUTING
    }

    /** Purchasable plans; FREE is the unpaid one. */
    public enum Plan {
        FREE(EnumSet.noneOf(Feature.class)),
        PRO(EnumSet.of(Feature.SMART_LLM_ROUTING));

        private final Set<Feature> features;

        Plan(Set<Feature> features) {
            this.features = features;
        }

        /** Whether this plan includes the feature. */
        public boolean includes(Feature feature) {
            return features.contains(feature);
        }
    }
}
