/*
 * Keeps a session's random id, its start time and a settable end time. It is Serializable, so a
 * whole session can be written to a file and read back.
 */
package oracle.cloud.mobile.analytics;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * An analytics session: its id and start time are set when it is made, its end time when it is
 * handed off for upload or storage.
 */
public final class Session implements Serializable {

    private final String mSessionId = UUID.randomUUID().toString();
    private final Date mStartTime = new Date();
    /**
     * Null until setEndTime is called; the setter stores the Date it is given, not a copy.
     */
    private Date mEndTime;

    public String getSessionId() {
        return mSessionId;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Date endTime) {
        mEndTime = endTime;
    }
}
