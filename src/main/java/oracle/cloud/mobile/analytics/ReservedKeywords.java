/*
 * Holds the property names that Event.addProperty treats as reserved. A matching name gets "=="
 * appended before storage. Matching uses List.contains, so it is case-sensitive: "Count" matches
 * but "count" does not. The list is a mutable static shared by all callers.
 */
package oracle.cloud.mobile.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class ReservedKeywords {
    static List<String> reservedKeywords = new ArrayList<String>(Arrays.asList(
            "Count", "MobileAppKey", "MaxDate",
            "MinDate", "Event", "Type", "TimeZone", "OS",
            "OSVersion", "OSBuild", "Manufacturer",
            "Model", "Carrier", "Latitude", "Longitude",
            "CallDate", "Year", "Month",
            "WeekOfMonth", "WeekOfYear", "DayOfMonth", "Hour", "Minute",
            "BackEndName", "BackEndVersion", "user_id", "device_id",
            "Locality", "Country", "Region", "PostalCode", "PropertyKey", "PropertyValue"));

    public static List<String> getReservedKeywordsList() {
        return reservedKeywords;
    }
}
