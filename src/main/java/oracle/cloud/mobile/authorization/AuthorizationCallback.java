/*
 * authenticateAnonymous calls this once for each login attempt, on either outcome.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

public interface AuthorizationCallback {

    /**
     * @param exception null when the authorization succeeded
     */
    void onCompletion(ServiceProxyException exception);
}
