package com.obnoria.service.gps;

import android.location.Location;

public class SimpleGpsPoint implements GpsPoint {

    Location location;

    public SimpleGpsPoint(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "SimpleGpsPoint{" +
                "location=" + location +
                ", time=" + location.getTime() +
                '}';
    }
}
