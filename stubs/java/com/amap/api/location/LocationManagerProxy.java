// Stand-in for the AMap (Gaode) location SDK: reads Android's last known location and
// reverse-geocodes it with android.location.Geocoder; the result is delivered synchronously.
// Extra (not in the real SDK): getGeocoder(Context) returns the one Geocoder used per
// application, so Robolectric tests can feed it with shadowOf(geocoder).setFromLocation(...).
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class LocationManagerProxy {
    private static final Map<Context, Geocoder> GEOCODERS = new WeakHashMap<Context, Geocoder>();

    private final Context context;
    private final LocationManager locationManager;
    private boolean gpsEnable = true;

    private LocationManagerProxy(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Geocoder geocoder = GEOCODERS.get(app);
        if (geocoder == null) {
            geocoder = new Geocoder(app, Locale.CHINA);
            GEOCODERS.put(app, geocoder);
        }
        return geocoder;
    }

    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
    }

    /**
     * This stub ignores provider, minTime and minDistance and answers each request once; the AMap
     * SDK uses these arguments to choose the location source and to repeat updates.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    AMapLocationListener listener) {
        if (listener == null) {
            return;
        }
        Location location = lastKnownLocation();
        if (location == null) {
            listener.onLocationChanged(failure(null, "no location"));
            return;
        }
        try {
            List<Address> addresses = getGeocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            String city = addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
            if (city == null || city.isEmpty()) {
                listener.onLocationChanged(failure(location, "no address"));
            } else {
                listener.onLocationChanged(new AMapLocation(location, city,
                        new AMapException(AMapException.ERROR_NONE, "success")));
            }
        } catch (IOException | IllegalArgumentException e) {
            listener.onLocationChanged(failure(location, e.toString()));
        }
    }

    private Location lastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        Location location = lastKnown(LocationManager.NETWORK_PROVIDER);
        if (location == null && gpsEnable) {
            location = lastKnown(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            for (String name : locationManager.getProviders(true)) {
                location = lastKnown(name);
                if (location != null) {
                    break;
                }
            }
        }
        return location;
    }

    private Location lastKnown(String name) {
        try {
            return locationManager.getLastKnownLocation(name);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static AMapLocation failure(Location location, String message) {
        return new AMapLocation(location, "",
                new AMapException(AMapException.ERROR_FAILURE_LOCATION, message));
    }
}
