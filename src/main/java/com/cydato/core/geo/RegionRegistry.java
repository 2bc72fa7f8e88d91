package com.cydato.core.geo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The known regions, in registration order, the local region's id, and an optional explicit
 * primary region. Adding or removing a region notifies the listeners.
 */
public class RegionRegistry {

    /** Notified when a region is added to or removed from the registry. */
    public interface RegionChangeListener {
        void onRegionDiscovered(String regionId);

        void onRegionRemoved(String regionId);
    }

    private final String localRegionId;
    private final Map<String, GeoRegion> regions = new LinkedHashMap<>();
    private final List<RegionChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String primaryRegionId;

    public RegionRegistry(String localRegionId) {
        this.localRegionId = Objects.requireNonNull(localRegionId, "localRegionId");
    }

    public String getLocalRegionId() {
        return localRegionId;
    }

    /** Register a region; listeners hear of it only when it is new. */
    public void addRegion(GeoRegion region) {
        boolean added;
        synchronized (regions) {
            added = regions.putIfAbsent(region.getRegionId(), region) == null;
        }
        if (added) {
            listeners.forEach(l -> l.onRegionDiscovered(region.getRegionId()));
        }
    }

    /** Remove a region; it stops being primary if it was. */
    public void removeRegion(String regionId) {
        GeoRegion removed;
        synchronized (regions) {
            removed = regions.remove(regionId);
        }
        if (removed != null) {
            if (regionId.equals(primaryRegionId)) {
                primaryRegionId = null;
            }
            listeners.forEach(l -> l.onRegionRemoved(regionId));
        }
    }

    /** @return the region, or null if unknown */
    public GeoRegion getRegion(String regionId) {
        synchronized (regions) {
            return regions.get(regionId);
        }
    }

    /** @return the region ids in registration order */
    public Collection<String> getRegionIds() {
        synchronized (regions) {
            return List.copyOf(regions.keySet());
        }
    }

    /** @return every region id except the local one */
    public Set<String> getRemoteRegionIds() {
        Set<String> remote = new LinkedHashSet<>(getRegionIds());
        remote.remove(localRegionId);
        return remote;
    }

    /** @return the explicit primary region, or null when none is set */
    public GeoRegion getPrimaryRegion() {
        String id = primaryRegionId;
        return id != null ? getRegion(id) : null;
    }

    public void setPrimaryRegion(String regionId) {
        this.primaryRegionId = regionId;
    }

    public void addListener(RegionChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RegionChangeListener listener) {
        listeners.remove(listener);
    }
}
