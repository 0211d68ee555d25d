/*
 * Contract for rows with nullable latitude and longitude, plus their column names and two limits:
 * accuracy 50 and time delta 600 seconds.
 */
package com.obnoria.erp.data;

public interface GPSCoordinates {

    double MAX_ACCURACY = 50;
    int MAX_TIME_DELTA_SECONDS = 10 * 60;

    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";

    Double getLatitude();
    Double getLongitude();

    void setLatitude(Double latitude);
    void setLongitude(Double longitude);
}
