/*
 * Tests how analytics sessions are started, attached to events, saved offline during a flush and
 * later uploaded, and how the offline manager refuses requests. Each test works on the shared
 * analytics object and activity, reads the in-memory event list mEvents, and reads the offline
 * manager's static session and event collections. The offline tests check the session file in the
 * activity's private storage, and the upload test reads posts from a Backend.
 */
package oracle.cloud.mobile.analytics;

import android.content.Context;
import android.util.Log;

import org.junit.Test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.cloud.mobile.analytics.offlineanalytics.OfflineAnalyticsManager;
import oracle.cloud.mobile.exception.ServiceProxyException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SessionOfflineTest extends AnalyticsTestCase {

    /**
     * Name of the private file that holds stored sessions; tests write to it or check whether it
     * exists.
     */
    private static final String SESSION_FILE = "OfflineSessionFile";

    @Test
    public void aNullContextIsRefusedAndASecondStartIgnored() {
        // A null Context must log an error and start nothing; the later start with the activity is
        // the one that counts.
        analytics.startSession(null);
        assertTrue(logged(Log.ERROR, "Analytics", "Can`t start session with null Context"));
        analytics.startSession(activity);
        String sessionId = analytics.logEvent("a").getSessionId();
        // A second start while a session is open keeps the same session ID for later events.
        analytics.startSession(activity);
        assertEquals(sessionId, analytics.logEvent("b").getSessionId());
    }

    @Test
    public void eventsOpenASessionAndReservedNamesAreMarked() {
        Event custom = new Event("custom", null, Collections.singletonMap("plan", "gold"));
        // The two keys differ only in case: "Country" is stored under "Country==" while "country"
        // is kept as given, so the lookups below are case-sensitive.
        custom.addProperty("Country", "NZ");
        custom.addProperty("country", "nz");
        assertNotNull(analytics.logEvent(custom).getSessionId());
        assertEquals(custom.getSessionId(), analytics.logEvent("next").getSessionId());
        assertEquals("NZ", custom.getProperties().get("Country=="));
        assertEquals("nz", custom.getProperties().get("country"));
        assertEquals("gold", custom.getProperties().get("plan"));
        // Both logged events stay in memory because nothing has been flushed yet.
        assertEquals(2, analytics.mEvents.size());
    }

    @Test
    public void offlineFlushStoresTheSessionAndItsEvents() throws Exception {
        String sessionId = analytics.logEvent("stored").getSessionId();
        analytics.flush();
        assertTrue(analytics.mEvents.isEmpty());
        List<Session> sessions = OfflineAnalyticsManager.getmSessionCollection();
        assertEquals(1, sessions.size());
        assertEquals(sessionId, sessions.get(0).getSessionId());
        // Flushing offline ends the session, so the stored copy must carry an end time.
        assertNotNull(sessions.get(0).getEndTime());
        assertEquals("stored", OfflineAnalyticsManager.getmEventListCollection().get(0).get(0).getName());
    }

    @Test
    public void aSessionThatCannotBeStoredStaysInMemory() throws Exception {
        // Filling the session file with text that does not parse makes the store fail, so the
        // flush must keep the event in memory.
        try (OutputStream out = activity.openFileOutput(SESSION_FILE, Context.MODE_PRIVATE)) {
            out.write("cut short".getBytes(StandardCharsets.UTF_8));
        }
        analytics.logEvent("kept");
        analytics.flush();
        assertEquals(1, analytics.mEvents.size());
    }

    @Test
    public void offlineFlushWithOfflineAnalyticsOffStoresNothing() throws Exception {
        // With offline analytics switched off, the flush writes no file and keeps the event.
        config().put("enableOfflineAnalytics", false);
        analytics.logEvent("kept");
        analytics.flush();
        assertFalse(activity.getFileStreamPath(SESSION_FILE).exists());
        assertEquals(1, analytics.mEvents.size());
    }

    @Test
    public void storedSessionsGoFirstOnTheNextOnlinePost() throws Exception {
        String storedId = analytics.logEvent("offline").getSessionId();
        analytics.flush();
        try (Backend server = new Backend()) {
            String liveId = analytics.logEvent("online").getSessionId();
            analytics.flush();
            // Uploading the stored session deletes the session file.
            assertFalse(activity.getFileStreamPath(SESSION_FILE).exists());
            List<String> uploaded = new ArrayList<String>();
            for (int i = 0; i < 2; i++) {
                Upload upload = server.next();
                // Each upload's body holds the session ID in element 2, and names() gives the
                // event names in order, so each entry reads as "id/names".
                uploaded.add(upload.body.getJSONObject(2).getString("sessionID") + "/" + upload.names());
            }
            // Both lists are sorted so the comparison ignores the order in which the two posts
            // arrive.
            Collections.sort(uploaded);
            List<String> expected = new ArrayList<String>();
            expected.add(storedId + "/context,sessionStart,offline,sessionEnd");
            expected.add(liveId + "/context,sessionStart,online,sessionEnd");
            Collections.sort(expected);
            assertEquals(expected, uploaded);
            server.assertNoMore();
        }
    }

    @Test
    public void offlineManagerRefusesWhenOffAndForNullOrRepeatedSessions() throws Exception {
        OfflineAnalyticsManager manager = OfflineAnalyticsManager.getInstance();
        OfflineAnalyticsManager.setmActivityContext(activity);
        OfflineAnalyticsManager.setmAvailOfflineAnalytics(false);
        // While offline analytics is off, both adding a session and reading the collection throw
        // ServiceProxyException.
        assertRefused(() -> manager.addNewSessionHistory(new Session(), new ArrayList<Event>()));
        assertRefused(() -> OfflineAnalyticsManager.getmSessionCollection());

        OfflineAnalyticsManager.setmAvailOfflineAnalytics(true);
        assertRefused(() -> manager.addNewSessionHistory(null, new ArrayList<Event>()));
        manager.addNewSessionHistory(new Session(), new ArrayList<Event>());
        // Saving is expected to be refused here, yet the session added just before it stays in the
        // collection.
        assertRefused(manager::saveOfflineSessionEvents);
        assertEquals(1, OfflineAnalyticsManager.getmSessionCollection().size());
        manager.removeCollections();
        assertTrue(OfflineAnalyticsManager.getmSessionCollection().isEmpty());
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so the lambdas and method references
     * above fit it.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only ServiceProxyException counts as a refusal. The AssertionError from fail is not caught,
     * and other exceptions pass up to fail the test.
     */
    private static void assertRefused(Call call) throws Exception {
        try {
            call.run();
            fail("not refused");
        } catch (ServiceProxyException expected) {
        }
    }
}
