/*
 * Checks the query side of the provider against eight logs inserted before each test: three calls,
 * an sms, two emails, an sns message and an IM message. readEachView counts what each path
 * returns, and the next test checks the per-number counts of the frequent and grouped views. The
 * last two check that callers outside the contacts process get a null cursor and that unknown
 * paths and types throw.
 */
package com.sec.android.provider.logsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadTest extends LogsTestBase {

    private Uri mFirstCall;
    private Uri mSms;

    @Before
    public void recordLogs() {
        // Only this call has simnum 1 and the video call simnum 2, so call_sim1 and call_sim2 each
        // find their one row by date.
        mFirstCall = cr.insert(uri("call"), values("number", "5551234", "type", 2, "duration", 10, "date", 100L, "simnum", 1));
        cr.insert(uri("call"), call("5551234", 2, 20, 200L));
        cr.insert(uri("video_call"), values("number", "5559876", "type", 1, "duration", 5, "date", 300L, "simnum", 2));
        mSms = cr.insert(uri("sms"), values("number", "5550000", "type", 1, "messageid", "1", "date", 400L));
        cr.insert(uri("email"), values("number", "e@x.com", "type", 1, "messageid", "2", "date", 500L));
        cr.insert(uri("email_seven"), values("address", "s@x.com", "type", 1, "messageid", "3",
                "account_name", "s@x.com", "sp_type", "1", "date", 600L));
        cr.insert(uri("sns"), values("number", "fb1", "type", 1, "messageid", "4", "sp_type", "0", "contactid", 0,
                "date", 700L));
        cr.insert(uri("im"), values("address", "bob@im", "type", 1, "messageid", "5", "sp_type", "2", "date", 800L));
    }

    @Test
    public void readEachView() {
        assertEquals(8, rows("historys").size());
        assertEquals("5551234", rows("historys/" + mFirstCall.getLastPathSegment()).get(0).getAsString("number"));
        // The filter path matches numbers regardless of formatting, so 555-1234 finds both calls
        // to 5551234.
        assertEquals(2, rows("historys/filter/555-1234").size());
        // The call path is not limited to voice calls: it returns 4 rows and finds the sms by its
        // id.
        assertEquals(4, rows("call").size());
        assertEquals("5550000", rows("call/" + mSms.getLastPathSegment()).get(0).getAsString("number"));
        assertEquals(4, rows("log_msg").size());
        assertEquals(1, rows("sms").size());
        assertEquals(0, rows("mms").size());
        assertEquals(2, rows("email").size());
        assertEquals(1, rows("email_seven").size());
        assertEquals(1, rows("video_call").size());
        assertEquals(1, rows("sns").size());
        assertEquals(1, rows("im").size());
        assertEquals("100", rows("call_sim1").get(0).getAsString("date"));
        assertEquals("300", rows("call_sim2").get(0).getAsString("date"));
        assertEquals(8, rows("search_log").size());
        // duration holds a single row of totals however many calls are logged.
        assertEquals(1, rows("duration").size());
        assertEquals(0, rows("call_group").size());
        // migration?table=logs reads the raw logs table, which holds all 8 rows.
        assertEquals(8, rows(Uri.parse("content://logs/migration?table=logs"), null).size());
        // historys sorts by date descending, so the IM message with date 800 comes first.
        assertEquals("date DESC: newest first", "800", rows("historys").get(0).getAsString("date"));
    }

    @Test
    public void frequentAndGroupedCallsCountPerNumber() {
        // call/frequent groups the two calls to 5551234 into one row with count 2, and no other
        // number is listed.
        List<ContentValues> frequent = rows("call/frequent");
        assertEquals(1, frequent.size());
        assertEquals("5551234", frequent.get(0).getAsString("number"));
        assertEquals("2", frequent.get(0).getAsString("count"));

        List<ContentValues> grouped = rows(uri("call/group"), "number = '5551234'");
        assertEquals(1, grouped.size());
        assertEquals("2", grouped.get(0).getAsString("count"));
        assertEquals(3, rows("call/search_log").size());

        Uri groupCount = Uri.parse("content://logs/call?get_group_member_count=true");
        // No group was added, yet the groupcnt column is still present.
        assertTrue(rows(groupCount, null).get(0).containsKey("groupcnt"));
    }

    @Test
    public void onlyTheContactsProcessMayRead() {
        // A uid one off the contacts package is refused with a null cursor rather than an
        // exception.
        ShadowBinder.setCallingUid(CONTACTS_UID + 1);
        assertNull(cr.query(uri("historys"), null, null, null, null));

        ShadowBinder.setCallingUid(CONTACTS_UID);
        // The right uid from a different pid is refused too, so both must match.
        ShadowBinder.setCallingPid(ACORE_PID + 1);
        assertNull(cr.query(uri("historys"), null, null, null, null));
    }

    @Test
    public void unknownUrisAreRefused() {
        // An unknown path, or migration with an unknown table, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cr.query(uri("calls/group_by_number"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> cr.query(Uri.parse("content://logs/migration?table=nothing"), null, null, null, null));
        // getType answers for a call id URI but throws for the historys collection.
        assertEquals("vnd.android.cursor.item/calls", cr.getType(mFirstCall));
        assertThrows(IllegalArgumentException.class, () -> cr.getType(uri("historys")));
    }
}
