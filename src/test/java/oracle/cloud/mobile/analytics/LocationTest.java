/*
 * Checks what the uploaded context object carries about location. With the permission granted and
 * a known network fix, it holds the coordinates together with the place set through
 * setContextLocation. Without the permission it holds neither. Both tests take the context from a
 * single flushed upload.
 */
package oracle.cloud.mobile.analytics;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AnalyticsTestCase {

    @Test
    public void theFixAndTheSetPlaceGoIntoTheContext() throws Exception {
        // Only the coarse permission is granted, and it is enough for the fix to be read.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.125);
        // The provider must be enabled, because LocationTracker asks only enabled providers for
        // their last fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        analytics.setContextLocation("UK", "England", "London", null);
        // This second call passes nulls for country, region and locality, yet the asserts expect
        // the earlier values kept and postalCode added.
        analytics.setContextLocation(null, null, null, "WC2N");

        JSONObject properties = uploadedContext();
        assertEquals("51.5", properties.getString("latitude"));
        assertEquals("-0.125", properties.getString("longitude"));
        assertEquals("UK", properties.getString("country"));
        assertEquals("London", properties.getString("locality"));
        assertEquals("WC2N", properties.getString("postalCode"));
    }

    @Test
    public void withoutPermissionTheContextCarriesNoLocation() throws Exception {
        // A place is set here but must be absent from the upload, so without the permission the
        // whole location block is left out.
        analytics.setContextLocation("UK", null, null, null);
        JSONObject properties = uploadedContext();
        assertFalse(properties.has("latitude"));
        assertFalse(properties.has("country"));
    }

    private JSONObject uploadedContext() throws Exception {
        try (Backend server = new Backend()) {
            analytics.logEvent("e");
            analytics.flush();
            // The server closes on return, after the upload has been taken.
            return server.next().body.getJSONObject(0).getJSONObject("properties");
        }
    }
}
