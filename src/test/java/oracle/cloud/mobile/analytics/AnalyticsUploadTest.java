/*
 * Checks uploads against the recording server: the request path and headers, the order of the
 * events and their shared session id, batching by batchSize, recovery from a failed batch, and
 * that events stay queued when login fails or analytics is switched off. Each test changes the
 * config first, then logs events, then ends the session or flushes, and then inspects what
 * arrived.
 */
package oracle.cloud.mobile.analytics;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AnalyticsUploadTest extends AnalyticsTestCase {

    @Test
    public void endSessionLogsInAnonymouslyAndPostsTheSession() throws Exception {
        try (Backend server = new Backend()) {
            analytics.startSession(activity);
            analytics.logEvent("appOpened");
            Event purchase = new Event("purchase", null, null);
            purchase.addProperty("item", "book");
            analytics.logEvent(purchase);
            analytics.endSession(activity);

            // The whole session, from context to sessionEnd, arrives as a single upload.
            Upload upload = server.next();
            assertEquals("/mobile/platform/analytics/events", upload.path);
            // The app key and the Basic anonymous key must match the same config the client read.
            assertEquals(config().getString("applicationKey"), upload.headers.getFirst("Oracle-Mobile-APPLICATION-KEY"));
            assertEquals("Basic " + config().getString("anonymousKey"), upload.headers.getFirst("Authorization"));
            assertNotNull(upload.headers.getFirst("Oracle-Mobile-Diagnostic-Session-ID"));
            // The body opens with a context object and sessionStart, then holds the logged events
            // in order, and ends with sessionEnd.
            assertEquals("context,sessionStart,appOpened,purchase,sessionEnd", upload.names());
            String sessionId = upload.body.getJSONObject(0).getString("sessionID");
            for (int i = 1; i < upload.body.length(); i++) {
                assertEquals(sessionId, upload.body.getJSONObject(i).getString("sessionID"));
            }
            // Object 1 is sessionStart; its component must equal the app's package name, the value
            // MobileBackend.getComponentName returns.
            assertEquals(activity.getPackageName(), upload.body.getJSONObject(1).getString("component"));
            // Object 3 is the purchase event; properties added with addProperty travel under
            // properties.
            assertEquals("book", upload.body.getJSONObject(3).getJSONObject("properties").getString("item"));
            assertTrue(backend.getAuthorization().isAuthorized());
            server.assertNoMore();
        }
    }

    @Test
    public void facebookAuthWithNoSignedInUserStillSendsTheDevice() throws Exception {
        // Switched before any call. With no signed-in user, the device details must still arrive
        // while userId stays absent.
        config().put("authType", "FACEBOOK");
        try (Backend server = new Backend()) {
            analytics.logEvent("opened");
            analytics.flush();
            // Object 0 is the context, whose properties hold the device details.
            JSONObject properties = server.next().body.getJSONObject(0).getJSONObject("properties");
            assertEquals("Android", properties.getString("osName"));
            assertFalse(properties.has("userId"));
        }
    }

    @Test
    public void eventsGoInBatchesOfTheConfiguredSize() throws Exception {
        try (Backend server = new Backend()) {
            // The split asserted below, 10, 10 and 5, holds only with a batchSize of 10 in the
            // shipped config.
            for (int i = 0; i < 25; i++) {
                analytics.logEvent("e" + i);
            }
            analytics.flush();
            for (int batch : new int[] {10, 10, 5}) {
                Upload upload = server.next();
                // Each upload wraps its batch in three more objects: a batch of 10 has context and
                // sessionStart first and sessionEnd at index 12, giving 13 objects.
                assertEquals(batch + 3, upload.body.length());
                assertEquals("sessionEnd", upload.body.getJSONObject(batch + 2).getString("name"));
            }
            // A second flush of 20 events gives two full batches.
            for (int i = 0; i < 20; i++) {
                analytics.logEvent("f" + i);
            }
            analytics.flush();
            assertEquals(13, server.next().body.length());
            // The second batch starts with f10 at index 2, after context and sessionStart.
            assertEquals("f10", server.next().body.getJSONObject(2).getString("name"));
            server.assertNoMore();
        }
    }

    @Test
    public void aFailedBatchIsLoggedAndLaterBatchesStillGo() throws Exception {
        try (Backend server = new Backend()) {
            // Only the first request is answered 500; later ones get 202.
            server.statuses.add(500);
            for (int i = 0; i < 15; i++) {
                analytics.logEvent("e" + i);
            }
            analytics.flush();
            server.next();
            // The 15 events split into batches of 10 and 5. The second batch still comes after the
            // failure, with 5 + 3 = 8 objects.
            assertEquals(8, server.next().body.length());
            assertTrue(logged(Log.ERROR, UPLOAD_TAG, "Rest Invocation Failed 500"));
        }
    }

    @Test
    public void aFailedAnonymousLoginKeepsTheEvents() throws Exception {
        // With no anonymous key the login fails, so nothing is sent and the event stays in
        // mEvents.
        config().remove("anonymousKey");
        try (Backend server = new Backend()) {
            analytics.logEvent("kept");
            analytics.flush();
            assertFalse(backend.getAuthorization().isAuthorized());
            assertEquals(1, analytics.mEvents.size());
            server.assertNoMore();
        }
    }

    @Test
    public void analyticsSwitchedOffUploadsNothing() throws Exception {
        // The login still happens, as isAuthorized shows below, but no upload goes out and the
        // event stays queued.
        config().put("enableAnalytics", false);
        try (Backend server = new Backend()) {
            analytics.logEvent("kept");
            analytics.flush();
            assertTrue(backend.getAuthorization().isAuthorized());
            assertEquals(1, analytics.mEvents.size());
            server.assertNoMore();
        }
    }
}
