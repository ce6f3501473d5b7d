/*
 * The base class of the analytics tests. Before each test it builds an Activity, takes that
 * application's default backend and joins an Analytics proxy to it. It also offers a local HTTP
 * server that records each upload for later checks. Tests change the live config through config()
 * before making calls, which works because every BaseConfig getter reads it afresh. The server
 * listens on the port of the config's baseUrl, so the client reaches it without any config change.
 */
package oracle.cloud.mobile.analytics;

import android.app.Activity;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Joins the client as an app does: an Activity, its default backend, the Analytics proxy.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AnalyticsTestCase {

    /**
     * Class.toString gives the text class followed by the full class name. The tests look up
     * upload log lines under this tag.
     */
    static final String UPLOAD_TAG = UploadTask.class.toString();

    Activity activity;
    MobileBackend backend;
    Analytics analytics;

    @Before
    public void joinClient() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric makes a new application for each test, so this call builds a fresh backend
        // and config, and one test's config edits don't reach the next.
        backend = MobileBackendManager.getManager().getDefaultMobileBackend(activity);
        analytics = backend.getServiceProxy(Analytics.class);
        analytics.setContext(activity);
    }

    BaseConfig.Parser config() {
        // Returns the live parser, so a put or remove made here changes what the backend reads
        // next.
        return backend.getConfig().getParser();
    }

    /**
     * True when some line logged under the tag has the given level, a Log constant such as
     * Log.ERROR, and contains the text.
     */
    boolean logged(int level, String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A recording HTTP server on the port of the shipped config's backend URL. */
    final class Backend implements AutoCloseable {
        /**
         * Each request becomes an Upload, queued in arrival order for next() to take.
         */
        final BlockingQueue<Upload> uploads = new LinkedBlockingQueue<Upload>();
        /** Statuses to answer with, in turn; 202 when none is left. */
        final Queue<Integer> statuses = new ConcurrentLinkedQueue<Integer>();
        private final HttpServer mServer;

        Backend() throws Exception {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    new URL(backend.getConfig().getUrl()).getPort()), 0);
            mServer.createContext("/", exchange -> {
                // The body is parsed at once, so a body that isn't a JSON array makes the Upload
                // constructor throw on the server's thread.
                uploads.add(new Upload(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Integer status = statuses.poll();
                // The length -1 means the answer has no body.
                exchange.sendResponseHeaders(status == null ? 202 : status, -1);
                exchange.close();
            });
            mServer.start();
        }

        Upload next() throws InterruptedException {
            // Waits up to ten seconds, as requests arrive on the server's own thread.
            Upload upload = uploads.poll(10, TimeUnit.SECONDS);
            assertNotNull("no upload came", upload);
            return upload;
        }

        void assertNoMore() throws InterruptedException {
            // Passes when no further request arrives within half a second, so a request that comes
            // later goes unnoticed.
            assertTrue(uploads.poll(500, TimeUnit.MILLISECONDS) == null);
        }

        @Override
        public void close() {
            // stop(0) closes at once without waiting for open exchanges. Try-with-resources in
            // each test calls it at the end.
            mServer.stop(0);
        }
    }

    static final class Upload {
        final String path;
        final Headers headers;
        final JSONArray body;

        Upload(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            try {
                this.body = new JSONArray(body);
            } catch (org.json.JSONException e) {
                // Turns a bad body into a test failure that shows the text.
                throw new AssertionError("body is not a JSON array: " + body);
            }
        }

        /** The names of the body's objects, in order. */
        String names() throws Exception {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < body.length(); i++) {
                // Objects named context and sessionStart give the string context,sessionStart.
                names.append(i == 0 ? "" : ",").append(body.getJSONObject(i).getString("name"));
            }
            return names.toString();
        }
    }
}
