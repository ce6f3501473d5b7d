/*
 * A service config returns the backend's BaseConfig; BaseConfig itself returns this.
 */
package oracle.cloud.mobile.config;

/**
 * The configuration of the backend or of one of its services.
 */
public interface IConfig {

    BaseConfig getBaseConfig();
}
