/*
 * Runnable that uploads one session's events to the analytics events endpoint. run builds the
 * context, sessionStart and sessionEnd JSON objects once, then postEventsInBatches splits the
 * events by the configured batch size. Each batch is sent as its own POST, whose array holds the
 * context object, the start object, that slice of custom events, and the end object. Request
 * headers are built once per run and reused for every batch. The HTTP status is only logged, and
 * the event list is cleared after all batches whatever the outcome.
 */
package oracle.cloud.mobile.analytics;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import oracle.cloud.mobile.authorization.AuthType;
import oracle.cloud.mobile.authorization.AuthorizationAgent;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.cloud.mobile.utils.DateUtil;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UploadTask implements Runnable {

	private Analytics mAgent;
	private List<Event> mEventList;
	private BaseConfig mAgentConfig;
	private MobileBackend mBackend;
    /**
     * Captured at construction. createSystemJson uses it to report the current user's name or ID.
     */
    AuthorizationAgent mAuthorization;

	private RestClient mClient;
	private HashMap<String, String> mHeaderMap;
	private Session mSession;

	private JSONObject mContextEvent;
	private JSONObject mSessionStartEvent;
	private JSONObject mSessionEndEvent;
	private String TAG = UploadTask.class.toString();
	private String OS_NAME = "Android";


	/**
	 * Config, backend and authorization are captured from the Analytics instance when the task is
	 * created, not when it runs.
	 */
	UploadTask(Analytics anAgent, List<Event> anEventList, Session aSession) {
		mAgent = anAgent;
		mEventList = anEventList;
        mAgentConfig = anAgent.getMobileBackend().getConfig();
		mBackend = anAgent.getMobileBackend();
		mSession = aSession;
        mAuthorization = mBackend.getAuthorization();

	}


    public void run() {
			// An empty list sends nothing, not even the session start and end entries.
			if (mEventList.size() > 0) {
				Logger.debug(TAG, "Number of custom events to be processed: "
						+ mEventList.size());
				mContextEvent = createSystemJson();
				mSessionStartEvent = createSessionStartJson();
				mSessionEndEvent = createSessionEndJson();
				postEventsInBatches();
				// The list is cleared after all batches have been attempted, including failed
				// ones.
				mEventList.clear();
			}
	}

    /**
     * Posts the analytics data in batches based on the count specified in the
     * app config json
     */
    private void postEventsInBatches() {
		int batchSize = mAgentConfig.getBatchSize();
		int totalEvents = mEventList.size();
		// Built once and shared by every batch of this run, so auth headers reflect authorization
		// state at the start of the run.
		mHeaderMap = new HashMap<String, String>();
		mHeaderMap.put("Content-Type", "Application/JSON");
		mHeaderMap.put("Oracle-Mobile-APPLICATION-KEY",
				mAgentConfig.getAppKey());
		mBackend.populateAuthHeaders(mHeaderMap);
        mBackend.populateDiagnosticHeaders(mHeaderMap);
		// Example with batchSize 10 and 25 events: batches 0 and 1 send 10 events each, starting
		// at 0 and 10, and batch 2 sends 25 % 10 = 5 starting at 20. With 20 events, the last pass
		// gets a remainder of 0 and breaks, so only two requests are sent.
		for (int currentBatch = 0; currentBatch <= totalEvents / batchSize; currentBatch++) {
			int endIndex;
			if (currentBatch == totalEvents / batchSize) {
				// endIndex is a count of events, not an end position; populateRestRequest adds it
				// to the start index.
				endIndex = totalEvents % batchSize;
				if (endIndex == 0)
					break;
			} else {
				endIndex = batchSize;
			}
			populateRestRequest((currentBatch * batchSize), endIndex);
		}
    }

	/**
	 * Prepares the json payload and sends it to the server
	 * @param start
	 * @param count
	 */
	private void populateRestRequest(int start, int count) {
		JSONArray jsonArr = new JSONArray();
		mClient = new RestClient();
		// Every batch repeats the same context and sessionStart objects ahead of its slice of
		// events, and sessionEnd after it.
		jsonArr.put(mContextEvent);
		jsonArr.put(mSessionStartEvent);
		for (int i = start; i < (start + count); i++)
			jsonArr.put(createEventJson(mEventList.get(i)));
		jsonArr.put(mSessionEndEvent);

        StringEntity stringEntity = null;
		try {
			stringEntity = new StringEntity(jsonArr.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.warn(TAG, e.getMessage());
			return;
		}

		Logger.debug(TAG, jsonArr.toString());
		RestRequest request = new RestRequest(getAnalyticsFullUrl(),RestClient.HttpMethod.POST, mHeaderMap,
				stringEntity, mAgentConfig.getConnectionTimeout());
		RestResponse responsePost = mClient.executeRequest(request);

		// Both 200 and 202 count as success. Any other status is only logged, and the batch is not
		// resent.
		if (responsePost.getHttpStatus() == 202
				|| responsePost.getHttpStatus() == 200) {
			Logger.debug(TAG, responsePost.getResponseString());
		} else {
			Logger.error(TAG, "Rest Invocation Failed "
					+ responsePost.getHttpStatus());
		}


	}
	/**
	 * creates the system json event from the system object. it contains all the
	 * details about the device and the user info
	 *
	 * @return
	 */
	private JSONObject createSystemJson() {
		Logger.debug(TAG, "adding the System event");
		TimeZone timezone = TimeZone.getDefault();
		JSONObject json = new JSONObject();
		try {
			json.put("name", "context");
			// The context entry is stamped with the upload time, while the session entries use the
			// session's own start and end times.
			json.put("timestamp", getISOTimeStamp());
			json.put("sessionID", mSession.getSessionId());
			json.put("type", "system");


			JSONObject jsonProperties = new JSONObject();

            // With Facebook auth the user id is sent. Otherwise the username is sent. Either is
            // sent only when a current user exists.
            if(!AuthType.FACEBOOK.name().equalsIgnoreCase(mAgentConfig.getAuthType())) {
                if((mAuthorization != null) && (mAuthorization.getCurrentUser() != null)) {
                    jsonProperties.put("userName", mAuthorization.getCurrentUser().getUsername());
                }
            } else if((mAuthorization != null) && (mAuthorization.getCurrentUser() != null)) {
                jsonProperties.put("userId", mAuthorization.getCurrentUser().getUserId());
            }
			jsonProperties.put("model", Build.MODEL);
			jsonProperties.put("manufacturer", Build.MANUFACTURER);

            // getRawOffset is milliseconds without daylight saving, so dividing by 1000 gives
            // seconds. For example, UTC+5:30 is 19800000 ms, sent as "19800".
            jsonProperties.put("timezone",
                    Integer.toString(timezone.getRawOffset() / 1000));
			jsonProperties.put("osName", OS_NAME);
			jsonProperties.put("osVersion", Build.VERSION.RELEASE);
			jsonProperties.put("osBuild", Integer.toString(Build.VERSION.SDK_INT));
            jsonProperties.put("carrier", mBackend.getCarrierName());
            // The location getters are read from the Analytics instance at upload time. Country,
            // region, locality and postal code may be null if setContextLocation was never called.
            if(mAgent.checkLocationPermission() && mAgentConfig.getBaseConfig().getAnalyticsLocationEnabled()) {
                jsonProperties.put("longitude", Double.toString(mAgent.getLongitude()));
                jsonProperties.put("latitude", Double.toString(mAgent.getLatitude()));
                jsonProperties.put("country", mAgent.getCountry());
                jsonProperties.put("region", mAgent.getRegion());
                jsonProperties.put("locality", mAgent.getLocality());
                jsonProperties.put("postalCode", mAgent.getPostalCode());
                Logger.debug(TAG, "Longitude is : " + mAgent.getLongitude() + " Latitude is: " + mAgent.getLatitude());
            } else {
                Logger.debug(TAG,"Cannot get location. Permissions denied from the app");
            }
			json.put("properties", jsonProperties);
		} catch (Exception ex) {
			Logger.debug(TAG, ex.getMessage());
		}
		return json;
	}

	/**
	 * creates the session start json payload
	 * @return JSONObject
	 */
	private JSONObject createSessionStartJson() {
		Logger.debug(TAG, "adding the System event");
		JSONObject json = new JSONObject();
		try {

			json.put("name", "sessionStart");
			json.put("timestamp", DateUtil.getISOTimeStamp(mSession.getStartTime()));
			json.put("sessionID", mSession.getSessionId());
			json.put("type", "system");
			json.put("component", mBackend.getComponentName());
		} catch (Exception ex) {
			Logger.debug(TAG, ex.getMessage());
		}
		return json;
	}

	/**
	 * creates the session end json payload
	 * @return JSONObject
	 */
	private JSONObject createSessionEndJson() {
		Logger.debug(TAG, "adding the System event");
		JSONObject json = new JSONObject();
		try {
			json.put("name", "sessionEnd");
			// Requires the session end time set by Analytics before the task was created.
			json.put("timestamp", DateUtil.getISOTimeStamp(mSession.getEndTime()));
			json.put("sessionID", mSession.getSessionId());
			json.put("type", "system");
			json.put("component", mBackend.getComponentName());
		} catch (Exception ex) {
			Logger.debug(TAG, ex.getMessage());
		}
		return json;
	}

    /**
     * creates the event json payload from the event.
     * @param event
     * @return JSON Object
     */
    private JSONObject createEventJson(Event event) {
		Logger.debug(TAG, "adding the event name " + event.getName());
		JSONObject json = new JSONObject();
		try {
			json.put("name", event.getName());
			json.put("timestamp", DateUtil.getISOTimeStamp(event.getTimestamp()));
			json.put("sessionID", event.getSessionId());
			json.put("type", "custom");
			json.put("component", mBackend.getComponentName());

			JSONObject jsonProperties = new JSONObject();
			// Properties are copied as stored, so reserved names appear with the "==" suffix added
			// by Event.addProperty.
			for (Map.Entry<String, String> entry : event.getProperties().entrySet())
				jsonProperties.put(entry.getKey(), entry.getValue());


			// "view" is added only for a non-default scope, compared case-insensitively; a custom
			// "view" property is overwritten by it.
			if (!event.getScope().equalsIgnoreCase("default")) {

				jsonProperties.put("view", event.getScope());
			}

			// The properties key is omitted entirely when there are no properties and no view.
			if (jsonProperties.length() > 0)
				json.put("properties", jsonProperties);


		} catch (Exception ex) {
			Logger.debug(TAG, ex.getMessage());
		}
		return json;
	}

	private String getISOTimeStamp() {
		return DateUtil.getISOTimeStamp(new Date());
	}

	private String getAnalyticsFullUrl() {
		String baseUrl = mAgentConfig.getUrl();
		String url;
		// One trailing slash is dropped so the path is not joined with a double slash; the path is
		// then appended the same way in both branches.
		if (baseUrl.endsWith("/")) {
			url = baseUrl.substring(0, (baseUrl.length() - 1)) + "/mobile/platform/analytics/events";
		} else {
			url = baseUrl + "/mobile/platform/analytics/events";
		}
		return url;
	}

    /**
     * Returns true only when the string parses as a JSON object; a JSON array or plain value
     * returns false.
     */
    public boolean isJSONCompatible(String str)  {
        try {
            new JSONObject(str);
        } catch(JSONException ex) {
            return false;
        }
        return true;
    }
}
