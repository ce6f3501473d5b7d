/*
 * Drives the client end to end as an app would. It builds a Robolectric Activity, takes the
 * default backend and its Analytics proxy, logs one session of events, then waits for and prints
 * the REST log line of the upload.
 */
package example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import oracle.cloud.mobile.analytics.Analytics;
import oracle.cloud.mobile.analytics.Event;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

/**
 * The library used as an app uses it; Robolectric only hosts the Activity. Run it as the README
 * says: it logs the event names given in -Devents, the first with a property, and uploads them.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        // Sends the Android log to standard output, so the run's log shows in the console.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MobileBackend backend = MobileBackendManager.getManager().getDefaultMobileBackend(activity);
        Analytics analytics = backend.getServiceProxy(Analytics.class);
        // The context is set first and the session started next, the same order the tests use.
        analytics.setContext(activity);
        analytics.startSession(activity);
        // Comma-separated names from the events property, defaulting to appOpened,itemViewed.
        // split always returns at least one element, so names[0] exists.
        String[] names = System.getProperty("events", "appOpened,itemViewed").split(",");
        // Built with the three-argument constructor so that a property can be added before the
        // event is logged.
        Event first = new Event(names[0], null, null);
        first.addProperty("source", "example");
        analytics.logEvent(first);
        for (int i = 1; i < names.length; i++) {
            analytics.logEvent(names[i]);
        }
        analytics.endSession(activity);

        // The upload runs on the client's own thread; its REST call logs under "RestClient".
        for (int waited = 0; waited < 100 && ShadowLog.getLogsForTag("RestClient").isEmpty(); waited++) {
            Thread.sleep(100);
        }
        // RestClient's line gives the method, the URL and either the status or the failure text.
        System.out.println(ShadowLog.getLogsForTag("RestClient").isEmpty()
                ? "No upload went out (is the backend stand-in running?)"
                : "Upload: " + ShadowLog.getLogsForTag("RestClient").get(0).msg);
    }
}
