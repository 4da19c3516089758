/*
 * Checks what the provider stores when a log is inserted. It covers contact details looked up from
 * a RowsProvider at the contacts authority, the number fields computed for each call and the log
 * type each insert path assigns. It also covers the checks that reject incomplete rows, the copy
 * of voicemail to the voicemail provider, the 500-call cap and the duration totals. Values are
 * read back through historys/<id> or duration and compared as strings.
 */
package com.sec.android.provider.logsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends LogsTestBase {

    @Test
    public void recordCallFillsDetailsAndNotifies() {
        // The phone lookup answers contact 7 with its name, label and lookup key, and data answers
        // raw contact 70; all of these end up in the log row.
        RowsProvider.at("com.android.contacts")
                .answer("phone_lookup_with_profile",
                        new Object[] {"_id", "display_name", "type", "label", "number", "lookup"},
                        new Object[] {7L, "Ann", 2, "Work", "6502530000", "ann-key"})
                .answer("data", new Object[] {"raw_contact_id"}, new Object[] {70L});

        // The formatted number is stored as digits and in E.164 form; under the test host the
        // detected country is US and the geocoder names the number's area.
        Uri inserted = cr.insert(uri("call"), call("(650) 253-0000", 1, 30, 1000L));

        // The first insert into a fresh database gets id 1.
        assertEquals("content://logs/call/1", inserted.toString());
        ContentValues row = rows("historys/1").get(0);
        assertEquals("100", row.getAsString("logtype"));
        assertEquals("1", row.getAsString("new"));
        assertEquals("0", row.getAsString("is_read"));
        assertEquals("1", row.getAsString("frequent"));
        assertEquals("6502530000", row.getAsString("normalized_number"));
        assertEquals("+16502530000", row.getAsString("e164_number"));
        assertEquals("US", row.getAsString("countryiso"));
        assertEquals("Mountain View, CA", row.getAsString("geocoded_location"));
        assertEquals("7", row.getAsString("contactid"));
        assertEquals("Ann", row.getAsString("name"));
        assertEquals("Work", row.getAsString("numberlabel"));
        // The lookup URI is built from the lookup key and contact id: ann-key and 7.
        assertEquals("content://com.android.contacts/contacts/lookup/ann-key/7", row.getAsString("lookup_uri"));
        assertEquals("70", row.getAsString("raw_contact_id"));
        assertTrue(notified().containsAll(List.of("content://logs/historys", "content://logs/allcalls",
                CallLog.CONTENT_URI.toString())));
    }

    @Test
    public void eachCallKindGetsItsLogType() {
        // Each insert path maps to a fixed log type, and several paths share 100 with a plain
        // call.
        Map<String, String> kinds = new LinkedHashMap<>();
        kinds.put("addcall", "100");
        kinds.put("hdcall", "150");
        kinds.put("video_call", "500");
        kinds.put("voip", "800");
        kinds.put("chaton_call", "120");
        kinds.put("chaton_video", "510");
        kinds.put("volte", "1000");
        kinds.put("vowifi", "1150");
        kinds.put("from_vvm", "100");
        kinds.put("rcs_im", "100");
        kinds.put("ft", "100");
        for (Map.Entry<String, String> kind : kinds.entrySet()) {
            Uri inserted = cr.insert(uri(kind.getKey()), call("5551234", 2, 5, 1000L));
            assertEquals(kind.getKey(), kind.getValue(),
                    rows("historys/" + inserted.getLastPathSegment()).get(0).getAsString("logtype"));
        }
    }

    @Test
    public void contentsSharedIsRecordedOnlyWithRcse() {
        // Without the RCSe flag, contents_shared refuses the insert and returns null.
        assertNull(cr.insert(uri("contents_shared"), call("5551234", 2, 5, 1000L)));

        ShadowSystemProperties.override("CscFeature_IMS_EnableRCSe", "true");
        Uri inserted = cr.insert(uri("contents_shared"), call("5551234", 2, 5, 1000L));
        assertEquals("1100", rows("historys/" + inserted.getLastPathSegment()).get(0).getAsString("logtype"));
        assertEquals(1, rows("contents_shared").size());
    }

    @Test
    public void recordMessages() {
        // The email_im lookup gives contact 9 and contacts/9 gives its name, which the IM row
        // below picks up.
        RowsProvider.at("com.android.contacts")
                .answer("data/email_im/lookup", new Object[] {"contact_id"}, new Object[] {9L})
                .answer("contacts/9", new Object[] {"_id", "display_name"}, new Object[] {9L, "Bob"});
        assertLog("300", cr.insert(uri("sms"), values("number", "5550001", "type", 1, "messageid", "1")));
        assertLog("200", cr.insert(uri("mms"), values("number", "5550002", "type", 1, "messageid", "2")));
        assertLog("400", cr.insert(uri("email"), values("number", "e@x.com", "type", 1, "messageid", "3")));
        assertLog("600", cr.insert(uri("sns"),
                values("number", "fb1", "type", 1, "messageid", "4", "sp_type", "0", "contactid", 0)));
        // historys accepts a message when the row itself gives the log type, messageid and
        // sp_type.
        assertLog("300", cr.insert(uri("historys"),
                values("number", "5550003", "type", 1, "logtype", 300, "messageid", "5", "sp_type", "0")));

        // email_seven takes the address as the number and keeps account_name, which it requires.
        ContentValues seven = assertLog("410", cr.insert(uri("email_seven"),
                values("address", "s@x.com", "type", 1, "messageid", "6", "account_name", "s@x.com", "sp_type", "1")));
        assertEquals("s@x.com", seven.getAsString("number"));
        assertEquals("s@x.com", seven.getAsString("account_name"));

        ContentValues im = assertLog("700", cr.insert(uri("im"),
                values("address", "bob@im", "type", 1, "messageid", "7", "sp_type", "2")));
        assertEquals("bob@im", im.getAsString("number"));
        assertEquals("Bob", im.getAsString("name"));
        assertEquals("9", im.getAsString("contactid"));
    }

    /**
     * Every message gets the same stored defaults: duration 0 and the new flag set.
     */
    private ContentValues assertLog(String logtype, Uri inserted) {
        ContentValues row = rows("historys/" + inserted.getLastPathSegment()).get(0);
        assertEquals(logtype, row.getAsString("logtype"));
        assertEquals("0", row.getAsString("duration"));
        assertEquals("1", row.getAsString("new"));
        return row;
    }

    @Test
    public void insertRefusesIncompleteValues() {
        // Each row lacks something its path needs: a type, a number, a volte duration, a historys
        // logtype, an allowed logtype, a call duration, a message sp_type, an sms messageid, an
        // email_seven account_name, an sns contactid, an IM address; the last path is unknown.
        assertNull(cr.insert(uri("call"), values("number", "5551234", "duration", 5)));
        assertNull(cr.insert(uri("call"), values("type", 2, "duration", 5)));
        assertNull(cr.insert(uri("volte"), values("number", "5551234", "type", 2)));
        assertNull(cr.insert(uri("historys"), values("number", "5551234", "type", 2, "duration", 5)));
        assertNull(cr.insert(uri("historys"), values("number", "5551234", "type", 2, "logtype", 999, "duration", 5)));
        assertNull(cr.insert(uri("historys"), values("number", "5551234", "type", 2, "logtype", 100)));
        assertNull(cr.insert(uri("historys"), values("number", "5551234", "type", 1, "logtype", 300, "messageid", "1")));
        assertNull(cr.insert(uri("sms"), values("number", "5551234", "type", 1)));
        assertNull(cr.insert(uri("email_seven"), values("address", "s@x.com", "type", 1, "messageid", "1", "sp_type", "1")));
        assertNull(cr.insert(uri("sns"), values("number", "fb1", "type", 1, "messageid", "1", "sp_type", "0")));
        assertNull(cr.insert(uri("im"), values("number", "bob@im", "type", 1, "messageid", "1", "sp_type", "2")));
        assertNull(cr.insert(uri("msg/receiver/1/x"), call("5551234", 2, 5, 1000L)));
        // Every rejected insert left nothing behind.
        assertEquals(0, rows("historys").size());
    }

    @Test
    public void voicemailIsCopiedToTheVoicemailProvider() {
        RowsProvider voicemail = RowsProvider.at("com.android.voicemail");
        cr.insert(uri("call"), call("5551234", 2, 5, 1000L));
        // Only the type 4 call is copied to the voicemail provider; the type 2 call is not.
        cr.insert(uri("call"), call("5559999", 4, 5, 2000L));

        assertEquals(List.of("insert 5559999"), voicemail.writes);
    }

    @Test
    public void keepsTheNewest500Calls() {
        ContentValues[] older = new ContentValues[500];
        for (int i = 0; i < older.length; i++) {
            older[i] = values("number", "555" + i, "type", 1, "duration", 1, "date", (long) i, "logtype", 100);
        }
        // 500 calls with dates 0 to 499 fill the history to the cap.
        cr.bulkInsert(uri("historys"), older);

        // One more call pushes out the oldest, date 0, so 500 rows remain with the new call, date
        // 1000, first.
        cr.insert(uri("call"), call("5551234", 2, 5, 1000L));

        List<ContentValues> kept = rows("historys");
        assertEquals(500, kept.size());
        assertEquals(0, rows(uri("historys"), "date = 0").size());
        assertEquals("1000", kept.get(0).getAsString("date"));
    }

    @Test
    public void durationTotalsFollowEachCallAndReset() {
        // Dialled 30 and received 20 give dial_voice 30, rece_voice 20 and all_voice 50;
        // last_voice is the latest voice call's 20, and the video call counts only in all_video.
        cr.insert(uri("call"), call("5551234", 2, 30, 1000L));
        cr.insert(uri("call"), call("5551234", 1, 20, 2000L));
        cr.insert(uri("video_call"), call("5551234", 1, 7, 3000L));

        ContentValues totals = rows("duration").get(0);
        assertEquals("30", totals.getAsString("dial_voice"));
        assertEquals("20", totals.getAsString("rece_voice"));
        assertEquals("50", totals.getAsString("all_voice"));
        assertEquals("20", totals.getAsString("last_voice"));
        assertEquals("7", totals.getAsString("all_video"));

        // An update on duration sets the named totals, here resetting all_voice and dial_voice to
        // 0.
        assertEquals(1, cr.update(uri("duration"), values("all_voice", 0, "dial_voice", 0), null, null));
        assertEquals("0", rows("duration").get(0).getAsString("all_voice"));
    }

    @Test
    public void secondSimHasItsOwnTotals() {
        // DSDS_SUPPORT is a static flag, so finally resets it for the tests that follow.
        LogsProvider.DSDS_SUPPORT = true;
        try {
            // A call with sim_id 1 is counted under duration_sim2, while a call without sim_id
            // goes to the main row: 30 against 4.
            cr.insert(uri("call"), values("number", "5551234", "type", 2, "duration", 30, "date", 1L, "sim_id", 1));
            cr.insert(uri("call"), call("5551234", 2, 4, 2L));

            try (Cursor sim2 = cr.query(uri("duration_sim2"), new String[] {"dial_voice"}, null, null, null)) {
                sim2.moveToFirst();
                assertEquals(30, sim2.getInt(0));
            }
            assertEquals("4", rows("duration").get(0).getAsString("dial_voice"));
        } finally {
            LogsProvider.DSDS_SUPPORT = false;
        }
    }
}
