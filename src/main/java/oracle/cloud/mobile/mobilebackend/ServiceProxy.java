/*
 * The base of every service client. MobileBackend.getServiceProxy fills mMobileBackend, and a
 * subclass supplies its own config through initConcreteConfig, which runs on the first getConfig
 * call.
 */
package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * A client of one of the backend's services; the backend creates it and joins it to itself.
 */
public abstract class ServiceProxy {

    /**
     * Package-private so that MobileBackend can set it; null until then.
     */
    MobileBackend mMobileBackend;
    private IConfig mConfig;

    public MobileBackend getMobileBackend() {
        return mMobileBackend;
    }

    /**
     * @return the service's config, made by initConcreteConfig on the first call
     */
    public IConfig getConfig() {
        // A null result from initConcreteConfig is not cached, so it is called again on the next
        // getConfig.
        if (mConfig == null) {
            mConfig = initConcreteConfig();
        }
        return mConfig;
    }

    protected abstract IConfig initConcreteConfig();
}
