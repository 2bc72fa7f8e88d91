/*
 * Holds the geo-replication mode given at construction, rejecting null, and returns it unchanged
 * for the manager's whole lifetime.
 */
package com.cydato.core.geo;

import java.util.Objects;

/**
 * Holds the configured geo-replication mode.
 */
public class GeoReplicationManager {

    private final GeoReplicationMode mode;

    public GeoReplicationManager(GeoReplicationMode mode) {
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    public GeoReplicationMode getMode() {
        return mode;
    }
}
