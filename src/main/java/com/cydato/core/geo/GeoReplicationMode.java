package com.cydato.core.geo;

/**
 * How regions share work: every region active, or one primary region with passive standbys.
 */
public enum GeoReplicationMode {
    ACTIVE_ACTIVE,
    ACTIVE_PASSIVE
}
