/*
 * Keeps one process-wide manager that holds the default backend, built from the
 * mobile_backend_config.json asset the first time it is needed. The same config object goes to
 * NetworkHelper, so reachability checks use the URL and timeout of the current backend.
 */
package oracle.cloud.mobile.mobilebackend;

import android.content.Context;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.network.NetworkHelper;

/**
 * Gives the app its default mobile backend, built from the config asset.
 */
public final class MobileBackendManager {

    private static final String CONFIG_ASSET = "mobile_backend_config.json";

    private static final MobileBackendManager sManager = new MobileBackendManager();
    private MobileBackend mDefaultBackend;

    private MobileBackendManager() {
    }

    public static MobileBackendManager getManager() {
        return sManager;
    }

    /**
     * @return the application's default backend; the first call for an application reads the
     * config asset
     * @throws ServiceProxyException when the config asset can't be read
     */
    public synchronized MobileBackend getDefaultMobileBackend(Context context) throws ServiceProxyException {
        // Rebuilds when there is no backend yet or when the context belongs to a different
        // application object. Contexts of one application share a backend, while a runner that
        // makes a new application for each test gets a fresh backend and config each time.
        if (mDefaultBackend == null
                || mDefaultBackend.getContext().getApplicationContext() != context.getApplicationContext()) {
            try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // asset has no token, so next() throws NoSuchElementException, which is not among
                // the caught types.
                BaseConfig config = new BaseConfig(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                mDefaultBackend = new MobileBackend(context, config);
                // Set after the backend is built, so both hold the config object just read.
                NetworkHelper.getInstance().setConfig(config);
            } catch (IOException | JSONException e) {
                throw new ServiceProxyException("Cannot read the config asset " + CONFIG_ASSET + ": " + e.getMessage());
            }
        }
        return mDefaultBackend;
    }
}
