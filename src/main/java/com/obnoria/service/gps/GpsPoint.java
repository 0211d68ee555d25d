package com.obnoria.service.gps;

import android.location.Location;

public interface GpsPoint {
    public abstract Location getLocation();

    public void setLocation(Location location);
}
