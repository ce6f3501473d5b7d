/*
 * Holds the config last set by MobileBackendManager and probes its baseUrl by opening a plain TCP
 * connection to the URL's host and port. The caller blocks until the probe thread ends, so the
 * wait is at most about the connection timeout plus the time to resolve the host name.
 * Precondition: setConfig has run.
 */
package oracle.cloud.mobile.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.logger.Logger;

/**
 * Tells whether the backend host named in the config can be reached.
 */
public final class NetworkHelper {

    private static final String TAG = NetworkHelper.class.getSimpleName();
    private static final NetworkHelper sInstance = new NetworkHelper();
    /**
     * volatile, so a config set on one thread is seen by an isHostReachable call on another.
     */
    private volatile BaseConfig mConfig;

    private NetworkHelper() {
    }

    public static NetworkHelper getInstance() {
        return sInstance;
    }

    public void setConfig(BaseConfig config) {
        mConfig = config;
    }

    /**
     * @return whether the configured backend host accepts a connection within the connection
     * timeout. The check runs on a thread of its own, as Android refuses network calls on the main
     * thread.
     */
    public boolean isHostReachable() {
        // Read once, so the probe uses a single config even if setConfig runs meanwhile.
        final BaseConfig config = mConfig;
        // A one-element array lets the inner Runnable write the result, and join makes that write
        // visible here.
        final boolean[] reachable = new boolean[1];
        Thread check = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    // MalformedURLException is an IOException, so a bad baseUrl counts as
                    // unreachable.
                    URL url = new URL(config.getUrl());
                    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
                    socket.connect(new InetSocketAddress(url.getHost(), port), config.getConnectionTimeout());
                    reachable[0] = true;
                } catch (IOException e) {
                    Logger.debug(TAG, "Backend host unreachable: " + e.getMessage());
                }
            }
        });
        check.start();
        try {
            check.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The result is then whatever the probe had set by that
            // time, which may be false even for a reachable host.
            Thread.currentThread().interrupt();
        }
        return reachable[0];
    }
}
