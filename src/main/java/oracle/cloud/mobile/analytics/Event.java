package oracle.cloud.mobile.analytics;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  A custom event that can be sent to the Oracle Mobile Cloud Service Analytics REST APIs
 *  <p>
 */
public final class Event implements Serializable{

	private static final String DEFAULT_SCOPE = "default";
	private Map<String, String> mProperties;
	private String mName;
	private Date mTimestamp;
	private String mSessionId;
    private String mScope = DEFAULT_SCOPE;

    /**
     * A null name becomes "null" and a null timestamp becomes the current time. The given params
     * are copied, so later changes to that map do not affect the event.
     */
    public Event(String eventName, Date timestamp, Map<String, String> params) {
        mName = eventName == null ? "null" : eventName;
        if(null == timestamp) {
            timestamp = new Date();
        }
        mTimestamp = timestamp;
        mProperties = new HashMap<String, String>();
        if(params != null) {
            mProperties.putAll(params);
        }
    }

	// Helper constructor
	Event(String eventName, String aSessionId) {
		mName = eventName;
		mProperties = new HashMap<String, String>();
		mTimestamp = new Date();
		mSessionId = aSessionId;
	}

	/**
	 * Get the custom event properties.
	 * 
	 * @return the custom properties associated with the custom event
	 */
	public Map<String, String> getProperties() {
		return mProperties;
	}

	/**
	 * Get the device time when this custom event was posted (not when it was uploaded to Oracle Mobile Cloud Service)
	 * 
	 * @return the device time when the custom event was posted to the Analytics service
	 */
	public Date getTimestamp() {
		return mTimestamp;
	}

	 /**
     * Set when this custom event was posted
     *
     */
    public void setTimestamp(Date timeStamp) {
        mTimestamp = timeStamp;
    }

	/**
	 * Get the name of the event
	 * 
	 * @return event name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Get the session ID this custom event was posted on
	 *
	 * @return the ID of the session this custom event was posted on
	 */
	String getSessionId() {
		return mSessionId;
	}

	void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	/**
	 * Get the scope this custom event was posted on
	 * 
	 * @return the scope of this custom event
	 */
	String getScope() {
		return mScope;
	}

	/**
	 * Set the scope this custom event was posted on. First argument is the scope name.
	 * 
	 * @param aScope The name of the scope this custom event was posted on
	 */
	void setScope(String aScope) {
		mScope = aScope;
	}

	/**
	 * Add a custom property to the custom event. A property consists name and its corresponding value
	 * 
	 * @param name The name of this property
	 * @param value The value of this property
	 */
	public void addProperty(String name, String value) {
        // A reserved name gets "==" appended, so "Country" is stored as "Country==". The check is
        // case-sensitive, so "country" is kept as is.
        if(ReservedKeywords.getReservedKeywordsList().contains(name)) {
            name += "==";
        }
		mProperties.put(name, value);
	}
}
