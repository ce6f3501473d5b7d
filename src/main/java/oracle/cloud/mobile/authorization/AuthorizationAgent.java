/*
 * Turns the config's anonymous key into the Basic Authorization header value and reports the
 * outcome through a callback. Until a login succeeds, isAuthorized is false and getAuthHeader
 * returns null.
 */
package oracle.cloud.mobile.authorization;

import android.content.Context;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Holds the backend's authorization: after anonymous login, the config's anonymous key is the
 * Basic credential sent with each request.
 */
public class AuthorizationAgent {

    private final BaseConfig mConfig;
    /**
     * Set only by a successful authenticateAnonymous.
     */
    private String mAuthHeader;

    public AuthorizationAgent(BaseConfig config) {
        mConfig = config;
    }

    public boolean isAuthorized() {
        return mAuthHeader != null;
    }

    public void authenticateAnonymous(Context context, AuthorizationCallback callback) {
        String anonymousKey = mConfig.getAnonymousKey();
        // A missing or empty key fails the login and leaves any earlier header as it was.
        if (anonymousKey == null || anonymousKey.isEmpty()) {
            callback.onCompletion(new ServiceProxyException("No anonymousKey in the app config."));
            return;
        }
        // The key goes into the header exactly as the config holds it, with no encoding step. The
        // callback then runs on the caller's thread, before this method returns.
        mAuthHeader = "Basic " + anonymousKey;
        callback.onCompletion(null);
    }

    /**
     * @return the Authorization header's value, null until authorized
     */
    public String getAuthHeader() {
        return mAuthHeader;
    }

    /**
     * @return the signed-in user: null, as anonymous login, the only login here, signs in nobody
     */
    public User getCurrentUser() {
        return null;
    }
}
