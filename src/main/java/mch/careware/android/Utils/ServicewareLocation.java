/*
 * init gets the LocationManager through the application context and hands over the newest last
 * known fix of the enabled providers. It registers one shared listener with each of those
 * providers, and the listener forwards every fix to the stored LocationResult. stop unregisters
 * that listener and clears the result, and the listener checks for null, so fixes that arrive
 * after stop go nowhere.
 */
package mch.careware.android.Utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Listens to the GPS and network providers and hands every fix to a LocationResult until stop is
 * called. The caller must hold the location permission before init.
 */
public class ServicewareLocation {

    private LocationManager locationManager;
    private LocationResult locationResult;

    /**
     * A single instance serves both providers, so the one removeUpdates call in stop ends every
     * registration.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (locationResult != null)
                locationResult.gotLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * The last known fix, if any, is handed over at once. Later fixes follow at most once per
     * intervalSeconds per provider.
     */
    public void init(WeakReference<Context> context, LocationResult result, int intervalSeconds) {
        // A collected context ends init with nothing registered and no result stored.
        Context ctx = context.get();
        if (ctx == null)
            return;

        locationResult = result;
        locationManager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return;

        try {
            Location last = null;
            // The newest fix by getTime wins: a GPS fix at 1000 ms and a network fix at 2000 ms
            // hand over the network one.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;

                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime()))
                    last = known;

                // Seconds become milliseconds as a long, so 30 gives 30000; a minimum distance of
                // 0 means updates are not held back by distance.
                locationManager.requestLocationUpdates(provider, intervalSeconds * 1000L, 0, locationListener);
            }
            if (last != null)
                locationResult.gotLocation(last);
        } catch (SecurityException | IllegalArgumentException e) {
            LogUtils.LogError("[ServicewareLocation] Unable to request location updates", e);
        }
    }

    public void stop() {
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
        locationResult = null;
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
