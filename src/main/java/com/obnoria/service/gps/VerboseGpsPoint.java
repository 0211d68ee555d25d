package com.obnoria.service.gps;

import android.location.Location;

public class VerboseGpsPoint implements GpsPoint {

    Location location;
    private final String json;
    private final long addTime;

    public VerboseGpsPoint(Location location, String json, long addTime) {
        this.location = location;
        this.json = json;
        this.addTime = addTime;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getJson() {
        return json;
    }

    public long getAddTime() {
        return addTime;
    }

    @Override
    public String toString() {
        return "VerboseGpsPoint{" +
                "location=" + location +
                ", time=" + location.getTime() +
                ", json='" + json + '\'' +
                ", addTime=" + addTime +
                '}';
    }
}
