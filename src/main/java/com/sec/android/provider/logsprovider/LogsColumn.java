/*
 * Holds the constant column projections, content URIs and presentation codes for the logs
 * provider, all as static members of the nested Logs class, so callers use them without creating
 * an instance.
 */
package com.sec.android.provider.logsprovider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table contract for logs database.
 */
public class LogsColumn {

    public LogsColumn() {
    }

    /**
     * Implementing BaseColumns brings in the standard _ID and _COUNT column names.
     */
    public static final class Logs implements BaseColumns {

        /**
         * Fourteen columns; a cursor read by index depends on this exact order.
         */
        public static final String[] LOG_PROJECTION = new String[]{
            "_id",
            "number",
            "date",
            "duration",
            "type",
            "new",
            "name",
            "numbertype",
            "numberlabel",
            "messageid",
            "cityid",
            "fname",
            "lname",
            "bname"
        };
        /**
         * Nine columns, with "new" before "type", the reverse of LOG_PROJECTION, so index
         * positions differ between the two projections.
         */
        public static final String[] CALL_PROJECTION = new String[]{
            "_id",
            "number",
            "date",
            "duration",
            "new",
            "type",
            "name",
            "numbertype",
            "numberlabel"
        };
        public static final String[] PHONES_PROJECTION = { "_id", "display_name", "type", "label", "number", "lookup" };
        public static final String[] SNS_PROJECTION = { "_id", "service_provider", "message_id", "title", "content", "send_time", "sender_id", "sender_name", "folder", "thread_id", "representative_receiver_id", "representative_receiver", "receiver_count" };
        public static final String[] SNS_RECEIVER_MAP_PROJECTION = { "_id", "message_id", "receiver_id", "receiver_name" };
        public static final String[] EMAIL_PROJECTION = new String[] { "contact_id", "lookup" };
        public static final String[] CONTACT_PROJECTION = new String[] { "_id", "display_name" };

        /**
         * All three URIs use the "logs" authority; the filter URI nests under the historys path.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://logs/historys");
        public static final Uri ADD_CONTENT_URI = Uri.parse("content://logs/addcall");
        public static final Uri CONTENT_FILTER_URI = Uri.parse("content://logs/historys/filter");
		
	    /**
	     * Presentation codes run from 1 to 4; these fields are not final, so any code can reassign
	     * them at runtime.
	     */
	    public static int PRESENTATION_ALLOWED = 1;
        public static int PRESENTATION_RESTRICTED = 2;
        public static int PRESENTATION_UNKNOWN = 3;
        public static int PRESENTATION_PAYPHONE = 4;

    }

}
