/*
 * Immutable value for one circular zone, fixed by the constructor. Only the centre and the radius
 * can be read back; id, ttl and weight stay in private fields.
 */
package com.velrero.ecardflow.dto;

/**
 * A circular geographic zone: its id, centre, radius, time to live in milliseconds and weight.
 */
public class Zone {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final int radius;
    private final long ttl;
    private final int weight;

    /**
     * Stores the arguments as given, with no range check on coordinates, radius, ttl or weight.
     */
    public Zone(String id, double latitude, double longitude, int radius, long ttl, int weight) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.ttl = ttl;
        this.weight = weight;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }
}
