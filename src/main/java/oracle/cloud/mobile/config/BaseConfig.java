/*
 * Wraps the config JSON in a Parser and maps each setting to one key. String settings come back
 * null when absent, and numbers and flags come back as 0 or false. Because every getter reads the
 * parser anew, a value put into the object from getParser shows up on the next getter call; the
 * tests edit the config this way.
 */
package oracle.cloud.mobile.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's configuration, read from the app's flat JSON config asset. Every getter reads the
 * parser when called.
 */
public class BaseConfig implements IConfig {

    private final Parser mParser;

    /**
     * Throws JSONException when the text isn't a JSON object.
     */
    public BaseConfig(String json) throws JSONException {
        mParser = new Parser(json);
    }

    public Parser getParser() {
        return mParser;
    }

    public String getUrl() {
        // The null fallback makes a missing key read as null rather than as some default text.
        return mParser.optString("baseUrl", null);
    }

    public String getAppKey() {
        return mParser.optString("applicationKey", null);
    }

    public String getAuthType() {
        return mParser.optString("authType", null);
    }

    public String getAnonymousKey() {
        return mParser.optString("anonymousKey", null);
    }

    public int getConnectionTimeout() {
        // NetworkHelper passes this to Socket.connect as milliseconds. A missing key gives 0,
        // which Socket.connect takes as no timeout.
        return mParser.getInteger("connectionTimeout");
    }

    public int getBatchSize() {
        return mParser.getInteger("batchSize");
    }

    public boolean getAnalyticsEnabled() {
        return mParser.getBoolean("enableAnalytics");
    }

    public boolean getOfflineAnalyticsEnabled() {
        return mParser.getBoolean("enableOfflineAnalytics");
    }

    public boolean getAnalyticsLocationEnabled() {
        return mParser.getBoolean("enableLocation");
    }

    @Override
    public BaseConfig getBaseConfig() {
        return this;
    }

    /**
     * The parsed config. A missing key reads as false or 0.
     */
    public static final class Parser extends JSONObject {

        Parser(String json) throws JSONException {
            super(json);
        }

        @Override
        public boolean getBoolean(String key) {
            // Overrides JSONObject.getBoolean so that a missing or non-boolean key gives false
            // instead of throwing JSONException.
            return optBoolean(key);
        }

        public int getInteger(String key) {
            // optInt gives 0 for a missing key and converts a numeric value; for example, 30.0
            // becomes 30.
            return optInt(key);
        }
    }
}
