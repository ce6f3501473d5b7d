/*
 * Ties an Android context and the parsed config to one AuthorizationAgent, and hands out service
 * proxies that point back to this backend. Request headers are filled through populateAuthHeaders
 * and populateDiagnosticHeaders. The carrier and the package name give details about the device
 * and the app. The diagnostic session id is random for each instance, so every request made
 * through one backend carries the same id, while a new backend gets a new one.
 */
package oracle.cloud.mobile.mobilebackend;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.UUID;

import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * The app's mobile backend: its config, its authorization and the service proxies joined to it.
 */
public class MobileBackend {

    private final Context mContext;
    private final BaseConfig mConfig;
    private final AuthorizationAgent mAuthorization;
    private final String mDiagnosticSessionId = UUID.randomUUID().toString();

    /**
     * Package-private, so only code in this package, such as MobileBackendManager, builds a
     * backend.
     */
    MobileBackend(Context context, BaseConfig config) {
        mContext = context;
        mConfig = config;
        mAuthorization = new AuthorizationAgent(config);
    }

    /**
     * @return a new proxy of the given type, made with its public no-arg constructor and joined to
     * this backend
     */
    public <T extends ServiceProxy> T getServiceProxy(Class<T> type) throws ServiceProxyException {
        try {
            // A type without a public no-arg constructor ends in the catch below. The
            // back-reference is set only after construction, so a proxy's constructor still sees
            // mMobileBackend as null.
            T proxy = type.getConstructor().newInstance();
            proxy.mMobileBackend = this;
            return proxy;
        } catch (ReflectiveOperationException e) {
            // Only the cause's text goes into the message; the exception itself is not chained.
            throw new ServiceProxyException("Cannot create " + type.getName() + ": " + e);
        }
    }

    public BaseConfig getConfig() {
        return mConfig;
    }

    public Context getContext() {
        return mContext;
    }

    public AuthorizationAgent getAuthorization() {
        return mAuthorization;
    }

    public void populateAuthHeaders(Map<String, String> headers) {
        // Before a login succeeds, no Authorization header is added, and any header the map
        // already holds is left as it was.
        if (mAuthorization.isAuthorized()) {
            headers.put("Authorization", mAuthorization.getAuthHeader());
        }
    }

    public void populateDiagnosticHeaders(Map<String, String> headers) {
        // Put unconditionally, so a value already in the map under this name is replaced.
        headers.put("Oracle-Mobile-Diagnostic-Session-ID", mDiagnosticSessionId);
    }

    public String getCarrierName() {
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony.getNetworkOperatorName();
    }

    /**
     * @return the package name of the app that reports
     */
    public String getComponentName() {
        return mContext.getPackageName();
    }
}
