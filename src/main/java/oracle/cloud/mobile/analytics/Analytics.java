/*
 * Collects analytics events for one current session and hands them to UploadTask for upload, or
 * stores them for later when the host cannot be reached. logEvent appends to mEvents and starts a
 * session implicitly if none exists. flush checks reachability: online, it authenticates
 * anonymously if needed (mLoginCallback then posts) or calls postAnalyticsData directly; offline
 * with offline analytics enabled, it saves the session and events through OfflineAnalyticsManager.
 * postAnalyticsData first queues any saved sessions, then the current one, and resets the session.
 * setContext must be called before flush, because the Activity it stores is passed to
 * authentication and to the offline manager.
 */
package oracle.cloud.mobile.analytics;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import oracle.cloud.mobile.analytics.offlineanalytics.OfflineAnalyticsManager;
import oracle.cloud.mobile.analytics.utils.LocationTracker;
import oracle.cloud.mobile.authorization.AuthorizationCallback;
import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.cloud.mobile.network.NetworkHelper;

/**
 * A client for accessing the Oracle Mobile Cloud Service Analytics REST APIs
 * <p>
 */
public final class Analytics extends ServiceProxy {

    private static final String DEFAULT_SESSION = "default";
    private String TAG = Analytics.class.getSimpleName();
    private Session mSession;
    private String mScope;
    /**
     * Events of the current session. When handed off for upload or offline storage, this list is
     * replaced by a new list rather than cleared, so the task keeps its own copy.
     */
    List<Event> mEvents;
    private boolean mLocationEnabled;
    private double mLongitude;
    private double mLatitude;
    private String mCountry;
    private String mRegion;
    private String mLocality;
    private String mPostalCode;

    /**
     * Singleton helper; flush queries it on every call instead of caching reachability.
     */
    private NetworkHelper networkHelper = NetworkHelper.getInstance();
    /**
     * Overwritten at the start of each flush; it only reflects the most recent reachability check.
     */
    boolean isHostOnline = false;
    /**
     * Single-thread executor for the current session's upload, so these uploads run one at a time
     * in submission order.
     */
    private ExecutorService mExecutorService;
    /**
     * Separate single-thread executor for sessions restored from offline storage, so those uploads
     * run in order but independently of the current-session uploads.
     */
    private ExecutorService mOfflineAnalyticsExecutorService;

    private Date mSessionStartTime;
    private Date mSessionEndTime;
    /**
     * Set only through setContext. flush passes it to OfflineAnalyticsManager and to the default
     * backend lookup, so it should be set before the first flush.
     */
    private Activity mContext;
    boolean isOfflineAnalyticsEnabled;

    public Analytics() {
        mEvents = new ArrayList<Event>();
        mExecutorService = Executors.newSingleThreadExecutor();
        mOfflineAnalyticsExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Start a session
     *
     * @param ctx
     */
    public void startSession(Context ctx) {
        // The context is only checked for null; it is otherwise unused.
        if (ctx == null) {
            Logger.error(TAG, "Can`t start session with null Context");
            return;
        }
        Logger.debug(TAG, "Activate a default session");
        try {
            // An existing session is never replaced here. logEvent may already have created one
            // implicitly, in which case this call only logs an error.
            if (mSession == null) {
                mSession = new Session();
                Logger.debug(TAG, " Starting session : " + mSession.getSessionId());

            } else {
                Logger.error(TAG, "Cannot start a new session." +
                        "Session already exists. Please end the current session to start a new one. Current session : " + mSession.getSessionId());
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex.getMessage());
        }
    }

    /**
     * End a session
     *
     * @param ctx
     */
    public void endSession(Context ctx) {
        if (ctx == null) {
            Logger.error(TAG, "End session with null Context");
            return;
        }
        Logger.debug(TAG, "Deactivate a default session ");
        try {
            // Ending a session is done by flush, whose upload or offline path nulls mSession. If
            // no session exists, getSessionId throws, the catch below logs it at debug level, and
            // flush is not reached.
            Logger.debug(TAG, " Ending session : " + mSession.getSessionId());
            flush();

        } catch (Exception ex) {
            Logger.debug(TAG, ex.getMessage());
        }
    }

    /**
     * get the User Geo Location.
     */

    double getLongitude() {
        return mLongitude;
    }

    double getLatitude() {
        return mLatitude;
    }

    String getCountry() {
        return mCountry;
    }

    String getRegion() {
        return mRegion;
    }

    String getLocality() {
        return mLocality;
    }

    String getPostalCode() {
        return mPostalCode;
    }

    /**
     * This flushes the analytics data based on the network status.
        * 1. Calls the authorization if not authorized
        * 2. Post the analytic data.
        * 3. resets the session
        * 4. Events are not reported in case of no network connectivity
        * 5. Events are consumed in case of batches
     */
    public void flush() {
        // Reachability is re-evaluated on every flush.
        isHostOnline = networkHelper.isHostReachable();
        // The offline setting is copied into the OfflineAnalyticsManager singleton, which is where
        // postAnalyticsData later reads it.
        isOfflineAnalyticsEnabled = getConfig().getBaseConfig().getOfflineAnalyticsEnabled();
        OfflineAnalyticsManager.getInstance().setmAvailOfflineAnalytics(isOfflineAnalyticsEnabled);
        OfflineAnalyticsManager.getInstance().setmActivityContext(mContext);

        if (isHostOnline) {
            // When not yet authorized, the post is deferred: anonymous authentication runs with
            // mLoginCallback, which calls postAnalyticsData only on success. Nothing is posted
            // synchronously in that case.
            if (!getMobileBackend().getAuthorization().isAuthorized()) {
                try {
                    MobileBackendManager.getManager().getDefaultMobileBackend(mContext).
                            getAuthorization().authenticateAnonymous(mContext, mLoginCallback);
                } catch (ServiceProxyException e) {
                    Log.e(TAG, "Could not get the Authorization object from MobileBackend", e);
                }
            } else {
                postAnalyticsData();
            }
        } else {
            //collect the events into a list and save it for future use.
            if (OfflineAnalyticsManager.getInstance().getmAvailOfflineAnalytics()) {
                try {
                    // With no session there is nothing to save. mEvents is empty as well, since
                    // logEvent always creates a session before adding an event.
                    if (mSession != null) {
                        Logger.debug(TAG, "session not null, offline analytics enabled.");
                        // The end time must be set before saving, because UploadTask later builds
                        // the sessionEnd payload from it.
                        mSession.setEndTime(new Date());
                        OfflineAnalyticsManager.getInstance().addNewSessionHistory(mSession,mEvents);
                        // The session and list are reset so that the next logEvent starts a new
                        // session and the saved events are not sent again.
                        mSession = null;
                        mEvents = new ArrayList<Event>();
                        Logger.debug(TAG, "in offline mode, flushing analytics events to files.");
                    }
                } catch (ServiceProxyException e) {
                    e.printStackTrace();
                }
            } else {
                Logger.debug(TAG, "Offline Analytics Disabled. Please check your app config file for details.");
            }
        }
    }

    /**
     * Log an analytics event with just a name.
     *
     * @param name
     * @return Event
     */
    public Event logEvent(String name) {
        if (name == null) {
            // A null name becomes the literal text "null", matching Event's public constructor.
            name = "null";
        }
        Logger.debug(TAG, "logEvent " + name);
        if (null == mSession) {
            // to not lose any data if the session was not started.
            mSession = new Session();
            Logger.debug(TAG, " No session found. Started a session internally with ID: " + mSession.getSessionId());
        }
        // The helper constructor stamps the current time and the current session ID.
        Event ev = new Event(name, mSession.getSessionId());
        Logger.debug(TAG, "Posted  at " + ev.getTimestamp());
        mEvents.add(ev);
        return ev;
    }

    /**
     * Set the location details
     * @param country
     * @param region
     * @param locality
     * @param postalCode
     */
    public void setContextLocation(String country, String region, String locality, String postalCode) {
        // Each argument that is null leaves the previously stored value unchanged. These values
        // are reported only when UploadTask finds location permission and the config location flag
        // both set.
        if (null != country) {
            this.mCountry = country;
        }
        if (null != region) {
            this.mRegion = region;
        }

        if (null != locality) {
            this.mLocality = locality;
        }

        if (null != postalCode) {
            this.mPostalCode = postalCode;
        }
        Logger.debug(TAG, "setContextLocation " + country);
    }

    /**
     * Post a custom event.
     *
     * @param event the custom event
     * @return event
     */
    public Event logEvent(Event event) {
        if (event == null) {

            Logger.error(TAG, "Custom event is null");
            // A null event is rejected and null is returned, and no session is started.
            return null;
        }
        Logger.debug(TAG, "logEvent " + event.getName() + " at " + event.getTimestamp());
        if (mSession == null) {
            // to not lose any data if the session was not started.
            mSession = new Session();
            Logger.debug(TAG, " No session found. Started a session internally with ID: " + mSession.getSessionId());
        }
        // Any session ID already on the event is overwritten with the current session's ID.
        event.setSessionId(mSession.getSessionId());
        mEvents.add(event);
        return event;
    }


    /**
     * Check if the App has Location Permissions
     *
     */
    private void setLocationPermission() {
        Context ctx = getMobileBackend().getContext();
        int fineLocation = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either fine or coarse permission is enough to enable location.
        mLocationEnabled = (fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * get the Location permission of the App.
     *
     */
    protected boolean checkLocationPermission(){
       return mLocationEnabled;
    }

    /**
     * Initalize the Analytics Configurations.
     *
     * @return the config object
     */
    protected IConfig initConcreteConfig() {
        // Permission and coordinates are read once here, during config initialization. Later
        // uploads reuse these values, so they are not refreshed per session.
        IConfig config = new AnalyticsConfig(getMobileBackend().getConfig());
        setLocationPermission();
        if(checkLocationPermission()) {
            setLocation();
        }
        return config;
    }

    private void setLocation() {
        // Permission is checked again, and the backend config must also enable analytics location.
        if (checkLocationPermission() && getMobileBackend().getConfig().getAnalyticsLocationEnabled()) {
            LocationTracker location = new LocationTracker(getMobileBackend().getContext());

            // If no provider is active, latitude and longitude keep their previous values, which
            // is 0.0 when never set.
            if (location.canGetLocation()) {
                mLongitude = location.getLongitude();
                mLatitude = location.getLatitude();
            } else {
                Logger.debug(TAG, "Cannot get current location. Location providers not active");
            }
        }
    }

    public void setContext(Activity ctx) {
        this.mContext = ctx;
    }

    /**
     * Completion handler for anonymous authentication started in flush. On failure it logs and
     * drops the post; the events stay in mEvents until a later flush.
     */
    AuthorizationCallback mLoginCallback = new AuthorizationCallback() {
        @Override
        public void onCompletion(ServiceProxyException exception) {
            Log.d(TAG, " Anonymous Auth Callback");
            if (exception != null) {
                Log.e(TAG, "Exception while receiving the OAuth Access Token", exception);
            } else {
                postAnalyticsData();
            }
        }
    };

    /**
     * Post a custom analytics data.
     *
      */
    public void postAnalyticsData() {
        if(getMobileBackend().getConfig().getAnalyticsEnabled()) {
            Logger.debug(TAG, "Analytics Enabled.");
            // This flag was stored in the manager by flush, so it reflects the last flush's
            // configuration.
            if(OfflineAnalyticsManager.getInstance().getmAvailOfflineAnalytics()) {
                OfflineAnalyticsManager.getInstance().setmActivityContext(mContext);
                Logger.debug(TAG, "Offline Analytics Enabled.");
                List<Session> sessionCollection = new ArrayList<Session>();
                List<List<Event>> eventListCollection = new ArrayList<List<Event>>();
                try {
                    // If reading fails, the two collections stay as the empty lists created above,
                    // and no saved sessions are queued.
                    sessionCollection = OfflineAnalyticsManager.getInstance().getmSessionCollection();
                    eventListCollection = OfflineAnalyticsManager.getInstance().getmEventListCollection();
                    Logger.debug(TAG, "Read Old sessions and Events ");
                } catch (Exception ex) {
                   ex.printStackTrace();
                    Logger.debug(TAG, "No Old sessions or Events are found");

                }
                // Uses the smaller of the two sizes so every index has both a session and an event
                // list. For example, 3 saved sessions and 2 event lists give 2 uploads, pairing
                // session 0 with list 0 and session 1 with list 1.
                int listLength = (sessionCollection.size() > eventListCollection.size()) ?
                        eventListCollection.size() : sessionCollection.size();

                for (int index = 0; listLength > 0 && index < listLength; index++) {
                    Session savedSession = sessionCollection.get(index);
                    List<Event> savedEvents = eventListCollection.get(index);
                    // The task gets a copy of the saved list, because UploadTask clears its list
                    // after posting.
                    Runnable uploadOfflineAnalyticsTask = new UploadTask(this, new ArrayList<Event>(savedEvents), savedSession);
                    mOfflineAnalyticsExecutorService.execute(uploadOfflineAnalyticsTask);
                }
                // The saved collections are removed right after the uploads are queued, before
                // those uploads have run.
                OfflineAnalyticsManager.getInstance().removeCollections();
            }
            // Returning here leaves the current session open. Otherwise mSession is non-null,
            // because logEvent always creates a session before adding an event.
            if (mEvents.size() < 1) {
                Logger.debug(TAG, "Exiting - No events to process.");
                return;
            }

            // UploadTask builds its sessionEnd entry from this end time.
            mSession.setEndTime(new Date());

            // The task gets a snapshot of the events. The fields are then reset so that events
            // logged during the upload start a new session.
            Runnable uploadTask = new UploadTask(this, new ArrayList<Event>(mEvents), mSession);
            mEvents = new ArrayList<Event>();
            mSession = null;
            mExecutorService.execute(uploadTask);
        } else {
            Logger.debug(TAG, "Analytics Disabled. Please check your app config file for details.");
        }
    }
}
