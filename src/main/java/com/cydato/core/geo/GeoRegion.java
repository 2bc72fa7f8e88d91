package com.cydato.core.geo;

import java.util.Objects;

/**
 * A region of the deployment, known by its id.
 */
public final class GeoRegion {

    private final String regionId;

    public GeoRegion(String regionId) {
        this.regionId = Objects.requireNonNull(regionId, "regionId");
    }

    public String getRegionId() {
        return regionId;
    }

    @Override
    public String toString() {
        return "GeoRegion{" + regionId + "}";
    }
}
