// Stand-in for the AMap (Gaode) location SDK: a Location carrying a city name and an error.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final String city;
    private final AMapException exception;

    public AMapLocation(Location source, String city, AMapException exception) {
        super(source != null ? source : new Location("lbs"));
        this.city = city != null ? city : "";
        this.exception = exception;
    }

    public String getCity() {
        return city;
    }

    public AMapException getAMapException() {
        return exception;
    }
}
