/*
 * Formats dates as UTC timestamps, making a new formatter on each call so that no SimpleDateFormat
 * instance is shared between threads.
 */
package oracle.cloud.mobile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @return the date in ISO-8601 form, in UTC, e.g. 2026-12-15T09:30:00.000Z
     */
    public static String getISOTimeStamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal Z is only true with UTC set here: 10:30 in UTC+1 prints as 09:30.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
