package oracle.cloud.mobile.analytics.offlineanalytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.cloud.mobile.analytics.Event;
import oracle.cloud.mobile.analytics.Session;
import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Stores offline sessions and their events in two object files in internal storage. All state is
 * static, so every caller shares it, and the session at position i belongs with the event list at
 * position i.
 */
public class OfflineAnalyticsManager {

    private static Session mOfflineSession = null;
    private static List<Event> mOfflineEvents = null;
    private static List<Session> mSessionCollection = new ArrayList<>();
    private static List<List<Event>> mEventListCollection = new ArrayList<>();

    private static final String mSessionFileName = "OfflineSessionFile";
    private static final String mEventsFileName = "OfflineEventsFile";

    private static boolean mAvailOfflineAnalytics = false;
    /**
     * Must be given an Activity, because every file call casts this context to Activity.
     */
    public static void setmActivityContext(Context mActivityContext) {
        OfflineAnalyticsManager.mActivityContext = mActivityContext;
    }

    private static Context mActivityContext;

    private static OfflineAnalyticsManager mOfflineAnalyticsManager = new OfflineAnalyticsManager();

    private OfflineAnalyticsManager() {  }

    public static OfflineAnalyticsManager getInstance(){
        return mOfflineAnalyticsManager;
    }

    /**
     * Use this method to add a new session and it's related events in the current session and event collection.
     * @param session session to store; its end time is set to now
     * @param events events belonging to the session
     * @throws ServiceProxyException if offline analytics is not activated, the session or event list is null, or they
     * cannot be stored
     */
    public void addNewSessionHistory(Session session, List<Event> events) throws ServiceProxyException{
        if(OfflineAnalyticsManager.getInstance().getmAvailOfflineAnalytics()){
            if(session != null && events != null) {
                // The end time is the moment the session is stored.
                session.setEndTime(new Date());
                OfflineAnalyticsManager.getInstance().mOfflineSession = session;
                OfflineAnalyticsManager.getInstance().mOfflineEvents = events;
                OfflineAnalyticsManager.getInstance().saveOfflineSessionEvents();
            } else {
                throw new ServiceProxyException("Cannot add null session  or null event list in collection.");
            }
        } else {
            throw new ServiceProxyException("Offline analytics server not activated.");
        }
    }

    /**
     * Unboxes the argument, so passing null throws a NullPointerException.
     */
    public static void setmAvailOfflineAnalytics(Boolean availOfflineAnalytics) {
        OfflineAnalyticsManager.getInstance().mAvailOfflineAnalytics = availOfflineAnalytics;
    }

    public static Boolean getmAvailOfflineAnalytics() {
        return OfflineAnalyticsManager.getInstance().mAvailOfflineAnalytics;
    }


    /**
     * If this method is called explicitly, then it validates and updates the session and event collection in the device, if needed. Or else it is called
     * by function addNewSessionHistory() implicitly.
     * @throws ServiceProxyException if offline analytics is not activated, there is no pending session and event list, or
     * the files cannot be read or written
     */
    public void saveOfflineSessionEvents() throws ServiceProxyException{
        if(OfflineAnalyticsManager.getInstance().getmAvailOfflineAnalytics()){
            // The pending session and events are cleared once written, so a further call has
            // nothing new to append.
            if(OfflineAnalyticsManager.getInstance().mOfflineSession != null && OfflineAnalyticsManager.getInstance().mOfflineEvents != null) {
                try {
                    // Both lists are reloaded from the files before appending, so what the files
                    // hold, not what is in memory, is what gets extended and written back.
                    OfflineAnalyticsManager.getInstance().mSessionCollection = OfflineAnalyticsManager.getInstance().getmSessionCollection();
                    OfflineAnalyticsManager.getInstance().mEventListCollection = OfflineAnalyticsManager.getInstance().getmEventListCollection();

                    // Both adds must stay together and in this order to keep sessions and event
                    // lists paired by position.
                    OfflineAnalyticsManager.getInstance().mSessionCollection.add(OfflineAnalyticsManager.getInstance().mOfflineSession);
                    OfflineAnalyticsManager.getInstance().mEventListCollection.add(OfflineAnalyticsManager.getInstance().mOfflineEvents);

                    FileManager.getInstance().writeObjectFileInInternalStorage((Activity) OfflineAnalyticsManager.getInstance().mActivityContext,OfflineAnalyticsManager.getInstance().mSessionFileName,OfflineAnalyticsManager.getInstance().mSessionCollection);
                    FileManager.getInstance().writeObjectFileInInternalStorage((Activity) OfflineAnalyticsManager.getInstance().mActivityContext,OfflineAnalyticsManager.getInstance().mEventsFileName,OfflineAnalyticsManager.getInstance().mEventListCollection);
                    OfflineAnalyticsManager.getInstance().mOfflineSession = null;
                    OfflineAnalyticsManager.getInstance().mOfflineEvents = null;
                } catch (Exception e){
                    throw new ServiceProxyException("Cannot store the offline session: " + e);
                }
            } else {
                throw new ServiceProxyException("Session and Event list collection already up to date. No new non-null session and event list added");
            }
        } else {
            throw new ServiceProxyException("Offline analytics server not activated.");
        }
    }

    /**
     *
     * @return Returns the collection of sessions  in the device.
     * @throws Exception if offline analytics is not activated or the file cannot be read
     */
    public static List<Session> getmSessionCollection() throws Exception {
        if(OfflineAnalyticsManager.getInstance().getmAvailOfflineAnalytics()) {
            // Cleared before reading. When no file exists the field stays null and a new empty
            // list is returned instead.
            OfflineAnalyticsManager.getInstance().mSessionCollection = null;
            if (FileManager.getInstance().isObjectFileExistsInInternalStorage((Activity) OfflineAnalyticsManager.getInstance().mActivityContext, OfflineAnalyticsManager.getInstance().mSessionFileName)) {
                // The file must hold a List of Session objects, since this cast is unchecked.
                OfflineAnalyticsManager.getInstance().mSessionCollection = (List<Session>) FileManager.getInstance().readObjectFileFromInternalStorage((Activity) OfflineAnalyticsManager.getInstance().mActivityContext, OfflineAnalyticsManager.getInstance().mSessionFileName);
                return OfflineAnalyticsManager.getInstance().mSessionCollection;
            } else {
                return new ArrayList<>();
            }
        } else {
            throw new ServiceProxyException("Offline analytics server not activated.");
        }
    }

    /**
     *
     * @return Returns the collection of session's related events list in the device.
     * @throws Exception if offline analytics is not activated or the file cannot be read
     */
    public static List<List<Event>> getmEventListCollection() throws Exception {
        if(OfflineAnalyticsManager.getInstance().getmAvailOfflineAnalytics()) {
            // Same as the session read: the field stays null when the file is absent.
            OfflineAnalyticsManager.getInstance().mEventListCollection = null;
            if (FileManager.getInstance().isObjectFileExistsInInternalStorage((Activity) OfflineAnalyticsManager.getInstance().mActivityContext, OfflineAnalyticsManager.getInstance().mEventsFileName)) {
                OfflineAnalyticsManager.getInstance().mEventListCollection = (List<List<Event>>) FileManager.getInstance().readObjectFileFromInternalStorage((Activity) OfflineAnalyticsManager.getInstance().mActivityContext, OfflineAnalyticsManager.getInstance().mEventsFileName);
                return OfflineAnalyticsManager.getInstance().mEventListCollection;
            } else {
                return new ArrayList<>();
            }
        } else {
            throw new ServiceProxyException("Offline analytics server not activated.");
        }
    }

    /**
     * Removes the sessions and event list collections in the device.
     */
    public void removeCollections(){
        FileManager.getInstance().removeFile((Activity) OfflineAnalyticsManager.getInstance().mActivityContext, OfflineAnalyticsManager.getInstance().mSessionFileName);
        FileManager.getInstance().removeFile((Activity) OfflineAnalyticsManager.getInstance().mActivityContext, OfflineAnalyticsManager.getInstance().mEventsFileName);
    }

}
