/*
 * Joins a category and an action as "category:action", for example "upload:start", sends it as a
 * single game event report through the client, and logs it at verbose level.
 */
package obverix.omlet.overlaybar.util;

import android.util.Log;

import obverix.omlib.api.OmlibApiManager;

public class EventReportUtil {

    public static void sendEvent(OmlibApiManager ldClient, String category, String action) {
        String report = category + ":" + action;
        // send report
        ldClient.getLdClient().Games.singleEventReportRequest(report);
        Log.v("EventReportUtil", "send event: " + report);
    }
}
