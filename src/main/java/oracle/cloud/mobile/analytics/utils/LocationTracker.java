/*
 * Does all its work in the constructor, so a tracker never sees a fix that arrives later. The
 * getters only read the fix chosen there.
 */
package oracle.cloud.mobile.analytics.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known location once, from the newest fix of the enabled providers. The
 * caller checks the location permission first.
 */
public class LocationTracker {

    private Location mLocation;

    public LocationTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            // Keeps the fix with the largest time: fixes at times 1000 and 2000 leave the 2000
            // one. On a tie the provider listed first wins.
            if (fix != null && (mLocation == null || fix.getTime() > mLocation.getTime())) {
                mLocation = fix;
            }
        }
    }

    /**
     * @return false when no provider is enabled or none knows a fix
     */
    public boolean canGetLocation() {
        return mLocation != null;
    }

    /**
     * Precondition: canGetLocation is true, since mLocation is null otherwise and this line throws
     * NullPointerException.
     */
    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }
}
