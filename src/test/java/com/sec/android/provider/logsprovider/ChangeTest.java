/*
 * Exercises the update, delete, bulk-insert and batch paths of the logs provider through the
 * ContentResolver that LogsTestBase prepares. Each test first inserts rows, then changes or
 * removes them. It reads back "historys" or other paths to check counts and columns. One test
 * registers a RowsProvider at the voicemail authority and checks that changes to voicemail rows
 * reach it. Another checks which URIs are notified after applyBatch.
 */
package com.sec.android.provider.logsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangeTest extends LogsTestBase {

    @Test
    public void updateChangesLogs() {
        Uri first = cr.insert(uri("call"), call("5551234", 2, 5, 1000L));
        cr.insert(uri("call"), call("5559999", 2, 5, 2000L));

        // An id URI updates only its row, while the second update selects by number on the
        // collection URI; each changes exactly one of the two rows.
        assertEquals(1, cr.update(first, values("name", "Ann"), null, null));
        assertEquals(1, cr.update(uri("call"), values("is_read", 1), "number = ?", new String[] {"5559999"}));
        assertEquals("Ann", rows("historys/" + first.getLastPathSegment()).get(0).getAsString("name"));
        assertEquals(1, rows(uri("historys"), "is_read = 1").size());

        // With this feature flag set, a name update also fills pinyin_name with the same string
        // LogsProviderTest expects from getPinyinSortKey for this name.
        ShadowSystemProperties.override("CscFeature_VoiceCall_AddLogsItem4SearchApp", "true");
        cr.update(first, values("name", "张三"), null, null);
        assertEquals("ZHANG 张 SAN 三 ZHANGSAN 张三 ZS",
                rows("historys/" + first.getLastPathSegment()).get(0).getAsString("pinyin_name"));

        // allcalls accepts deletes, as deleteEachKind shows, but an update on it is expected to
        // throw.
        assertThrows(UnsupportedOperationException.class, () -> cr.update(uri("allcalls"), values("new", 0), null, null));
    }

    @Test
    public void voicemailChangesReachTheVoicemailProvider() {
        RowsProvider voicemail = RowsProvider.at("com.android.voicemail");
        ContentValues message = call("5559999", 4, 5, 2000L);
        // The provider is expected to use vvm_id 77 in the selection it sends to the voicemail
        // provider, so the update and delete appear there as "_id in (77)".
        message.put("vvm_id", 77);
        cr.insert(uri("call"), message);
        cr.insert(uri("call"), call("5551234", 2, 5, 1000L));

        // Both writes select only the voicemail number, so the call to 5551234 never reaches the
        // voicemail provider and is the one row left.
        cr.update(uri("call"), values("logtype", 950), "number = ?", new String[] {"5559999"});
        cr.delete(uri("call"), "number = ?", new String[] {"5559999"});

        assertEquals(List.of("insert 5559999", "update _id in (77)", "delete _id in (77)"), voicemail.writes);
        assertEquals(1, rows("historys").size());
    }

    @Test
    public void deleteEachKind() {
        cr.insert(uri("call"), call("5551234", 2, 5, 1000L));
        cr.insert(uri("sms"), values("number", "5550000", "type", 1, "messageid", "1"));
        cr.insert(uri("email"), values("number", "e@x.com", "type", 1, "messageid", "2"));
        cr.insert(uri("email_seven"), values("address", "s@x.com", "type", 1, "messageid", "3",
                "account_name", "s@x.com", "sp_type", "1"));
        cr.insert(uri("sns"), values("number", "fb1", "type", 1, "messageid", "4", "sp_type", "0", "contactid", 0));
        cr.insert(uri("im"), values("address", "bob@im", "type", 1, "messageid", "5", "sp_type", "2"));
        // The receiver map row uses message id 4, the same id as the sns message above.
        cr.bulkInsert(uri("sns_msg_receiver_map"), new ContentValues[] {values("message_id", 4L, "receiver_id", "r1")});

        // The email path does not match the email_seven row by its address, so this delete removes
        // nothing and returns 0.
        assertEquals(0, cr.delete(uri("email"), "number = 's@x.com'", null));
        assertEquals(1, cr.delete(uri("email"), null, null));
        assertEquals(1, cr.delete(uri("email_seven"), null, null));
        assertEquals(1, cr.delete(uri("sns"), null, null));
        assertEquals(1, cr.delete(uri("im"), null, null));
        assertEquals(1, cr.delete(uri("sns_msg_receiver_map"), null, null));
        // After the per-kind deletes only the call and the sms remain, so allcalls removes 2 and
        // leaves the history empty.
        assertEquals("calls and plain messages", 2, cr.delete(uri("allcalls"), null, null));
        assertEquals(0, rows("historys").size());

        cr.insert(uri("call"), call("5551234", 2, 5, 1000L));
        cr.insert(uri("email"), values("number", "e@x.com", "type", 1, "messageid", "2"));
        // call/del keeps the caller's selection inside its own call filter, so the OR cannot reach
        // the email row: only the call is deleted, count 1.
        assertEquals("the OR stays within the call filter", 1,
                cr.delete(uri("call/del"), "type = 1 OR number = ?", new String[] {"5551234"}));
        cr.insert(uri("call"), call("5551234", 2, 5, 1000L));
        // historys deletes across kinds: the email kept above plus the new call make 2.
        assertEquals(2, cr.delete(uri("historys"), null, null));

        // The sms path takes inserts, but a delete through it is expected to throw.
        assertThrows(UnsupportedOperationException.class, () -> cr.delete(uri("sms"), null, null));
    }

    @Test
    public void callGroupsTakeTheNextIdAndGoWithTheirLog() {
        // add_groupid=true makes each insert take the next group id and return it as the
        // sec_groupid query parameter of the result URI: 1 for the first call, then 2.
        Uri first = cr.insert(Uri.parse("content://logs/call?add_groupid=true"), call("5551234", 2, 5, 1000L));
        Uri second = cr.insert(Uri.parse("content://logs/call?add_groupid=true"), call("5559999", 2, 5, 2000L));
        assertEquals("1", first.getQueryParameter("sec_groupid"));
        assertEquals("2", second.getQueryParameter("sec_groupid"));
        // A call inserted with a group id is expected to get log type 1350, not the 100 a plain
        // call gets in RecordTest.
        assertEquals("1350", rows("historys/" + first.getLastPathSegment()).get(0).getAsString("logtype"));

        ContentValues member = call("5550001", 2, 5, 1000L);
        member.put("sec_groupid", 1);
        cr.insert(uri("call_group"), member);
        // The same ContentValues inserted three times, once alone and twice in bulk, give three
        // member rows, all in group 1.
        cr.bulkInsert(uri("call_group"), new ContentValues[] {member, member});
        assertEquals(3, rows("call_group").size());
        assertEquals("1350", rows("call_group").get(0).getAsString("logtype"));
        // get_group_member_count=true adds a groupcnt column, and for group 1 it counts the 3
        // members.
        assertEquals("3", rows(Uri.parse("content://logs/call?get_group_member_count=true"), "sec_groupid = 1")
                .get(0).getAsString("groupcnt"));

        // Deleting the group's call log also removes its members, so the member table is empty
        // afterwards.
        cr.delete(uri("call"), "sec_groupid = 1", null);
        assertEquals(0, rows("call_group").size());
        member.put("sec_groupid", 2);
        cr.bulkInsert(uri("call_group"), new ContentValues[] {member});
        // A delete with no selection removes every member row, here the single member of group 2.
        assertEquals(1, cr.delete(uri("call_group"), null, null));
    }

    @Test
    public void historyBatchIsCheckedWholeAndCappedAt500() {
        ContentValues good = values("number", "5551234", "type", 2, "logtype", 100, "duration", 5, "date", 1L);
        ContentValues noDuration = values("number", "5551234", "type", 2, "logtype", 100);
        ContentValues wrongLogType = values("number", "5551234", "type", 2, "logtype", 999, "duration", 5);
        ContentValues message = values("number", "5550000", "type", 1, "logtype", 300, "messageid", "1", "sp_type", "0");

        // One bad row rejects the whole batch with -1 and stores nothing: noDuration lacks a
        // duration, and wrongLogType uses a log type the provider refuses.
        assertEquals(-1, cr.bulkInsert(uri("historys"), new ContentValues[] {good, noDuration}));
        assertEquals(-1, cr.bulkInsert(uri("historys"), new ContentValues[] {good, wrongLogType}));
        assertEquals(0, rows("historys").size());

        // A call and a message may share one batch; the message row passes because it gives
        // messageid and sp_type.
        assertEquals(2, cr.bulkInsert(uri("historys"), new ContentValues[] {good, message}));
        assertEquals(2, rows("historys").size());

        ContentValues[] many = new ContentValues[501];
        java.util.Arrays.fill(many, good);
        // Of 501 rows only 500 are stored and counted, so the history grows from 2 to 502 rows.
        assertEquals(500, cr.bulkInsert(uri("historys"), many));
        assertEquals(502, rows("historys").size());

        // The sns path also takes bulk inserts; this row has no messageid and is still stored.
        assertEquals(1, cr.bulkInsert(uri("sns"), new ContentValues[] {values("number", "fb1", "type", 1,
                "logtype", 600, "contactid", 0)}));
        assertEquals(1, rows("sns").size());
    }

    @Test
    public void batchNotifiesOnceAtTheEnd() throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(uri("call")).withValues(call("5551234", 2, 5, 1L)).build());
        operations.add(ContentProviderOperation.newInsert(uri("call")).withValues(call("5559999", 2, 5, 2L)).build());

        // Two inserts in one applyBatch give two results.
        assertEquals(2, cr.applyBatch("logs", operations).length);

        // The batch notifies once at its end rather than once per insert: exactly these three
        // URIs, in this order.
        assertEquals(List.of(CallLog.CONTENT_URI.toString(), "content://logs/allcalls", "content://logs/historys"),
                notified());
        assertEquals(2, rows("historys").size());
    }
}
