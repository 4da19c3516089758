/*
 * Logs provider operations to the event log and to the verbose log. tryLog builds one message from
 * the URI, projection, selection, arguments, sort order, values, duration and calling pid. A query
 * (type 4) reaches the event log only when determineForDuration picks it, while other types always
 * do. The verbose log gets every call. All output is skipped when ro.product_ship reads "true", a
 * check made once when the class loads.
 */
package com.sec.android.provider.logsprovider.util;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemProperties;
import android.util.EventLog;
import android.util.secutil.Log;

import java.util.Arrays;
import java.util.Random;

public class EventLogUtil {
    private static final boolean EVENTLOG_ENABLED = !"true".equals(SystemProperties.get("ro.product_ship"));
    // Samples operations: the longer the duration, the more likely it is logged.
    private static boolean determineForDuration(long dur, boolean useEventLog) {
        // Event-log queries use a 1 ms threshold, so a 0 ms query gives ratio 1 and is kept about
        // once in 100 draws, while 1 ms or more gives ratio 101 and is always kept; with the 500
        // ms threshold, 250 ms gives ratio 51, about a 51% chance.
        long threshold = useEventLog ? 1 /*ms*/ : 500 /*ms*/;
        int ratio = (int) (100 * dur / threshold) + 1;
        if (ratio < 100) {
            // Draws while holding the lock of the one generator shared by all callers.
            synchronized(mRandom) {
                if (mRandom.nextInt(100) >= ratio) return false;
            }
        }
        return true;
    }

    private static final Random mRandom = new Random();
    /**
     * Codes 1 to 4 name insert, update, delete and query; any other code yields "Type error"
     * instead of failing.
     */
    private static String getTypeString(int type) {
        switch (type) {
            case 1:
                return "insert";
            case 2:
                return "update";
            case 3:
                return "delete";
            case 4:
                return "query";
            default:
                return "Type error";
        }
    }

    /**
     * Inserts, updates and deletes share tag 52003, queries use 52002, and any other code gets
     * 77777.
     */
    private static int getTypeEvent(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
                return 52003;
            case 4:
                return 52002;
            default:
                return 77777;
        }
    }
    public static void tryLog(int type, long duration, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, ContentValues cv) {
        if (EVENTLOG_ENABLED) {
            // Only queries are sampled; types 1 to 3 and unknown types are written to the event
            // log every time.
            if (type != 4 || EventLogUtil.determineForDuration(duration, true)) {
                EventLog.writeEvent(EventLogUtil.getTypeEvent(type), new StringBuilder().append("contents_sample_").append(EventLogUtil.getTypeString(type)).append(": [ uri = ").append(uri).append(", prj = ").append(projection != null ? Arrays.toString(projection) : "null").append(", sel = ").append(selection != null ? selection : "null").append(", selArg = ").append(selectionArgs != null ? Arrays.toString(selectionArgs) : "null").append(", so = ").append(sortOrder).append(", cv = ").append(cv != null ? cv.toString() : "null").append(", dur = ").append(duration).append(", pid = ").append(Binder.getCallingPid()).append(" ]").toString());
            }

			
			// This verbose copy is not sampled, so it records every call, including queries the
			// event log dropped.
			Log.secV("LogsProvider_EventLog", new StringBuilder().append("contents_sample_").append(EventLogUtil.getTypeString(type)).append(": [ uri = ").append(uri).append(", prj = ").append(projection != null ? Arrays.toString(projection) : "null").append(", sel = ").append(selection != null ? selection : "null").append(", selArg = ").append(selectionArgs != null ? Arrays.toString(selectionArgs) : "null").append(", so = ").append(sortOrder).append(", cv = ").append(cv != null ? cv.toString() : "null").append(", dur = ").append(duration).append(", pid = ").append(Binder.getCallingPid()).append(" ]").toString());
        }
    }
}
