/*
 * Checks the provider's broadcast receiver on two broadcasts. An SNS update broadcast makes it
 * copy messages from the SNS app's provider, stubbed with RowsProvider, into the sns log. An
 * account-removed broadcast makes it delete that account's IM logs for the given sp_type. The
 * receiver works off the main thread, so each test polls with waitFor until the expected row count
 * appears before asserting.
 */
package com.sec.android.provider.logsprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LogsReceiverTest extends LogsTestBase {

    @Test
    public void snsUpdateCopiesTheSnsAppsMessages() throws Exception {
        // "message" returns one received message in inbox and one sent message in outbox, and
        // "msg_receiver_map" gives the sent message's receiver.
        RowsProvider.at("com.sec.android.app.provider.sns")
                .answer("message", new Object[] {"_id", "service_provider", "message_id", "title", "content",
                        "send_time", "sender_id", "sender_name", "folder", "thread_id",
                        "representative_receiver_id", "representative_receiver", "receiver_count"},
                        new Object[] {1L, 0, 11L, "hi", "hello", 2000L, "fb-ann", "Ann", "inbox", "t1", null, null, "1"},
                        new Object[] {2L, 1, 12L, "re", "reply", 1000L, "me", "Me", "outbox", null, "tw-bob", "Bob", "1"})
                .answer("msg_receiver_map", new Object[] {"_id", "message_id", "receiver_id", "receiver_name"},
                        new Object[] {1L, 2L, "tw-bob", "Bob"});

        app.sendBroadcast(new Intent("com.sec.android.app.sns.action.UPDATE_MESSAGE"));

        waitFor(() -> rows("sns").size() == 2);
        List<ContentValues> sns = rows("sns");
        assertEquals("fb-ann", sns.get(0).getAsString("number"));
        assertEquals("Ann", sns.get(0).getAsString("name"));
        // The folder decides the type, inbox giving 1 and outbox 2, and service_provider becomes
        // sp_type.
        assertEquals("1", sns.get(0).getAsString("type"));
        assertEquals("0", sns.get(0).getAsString("sp_type"));
        assertEquals("t1", sns.get(0).getAsString("sns_tid"));
        // For the sent message the contactid comes from representative_receiver_id.
        assertEquals("tw-bob", sns.get(1).getAsString("contactid"));
        assertEquals("2", sns.get(1).getAsString("type"));
        assertEquals("1", sns.get(1).getAsString("sp_type"));
        // The receiver map is copied too, so the second search_log row carries the receiver id
        // tw-bob.
        assertEquals("tw-bob", rows("search_log").get(1).getAsString("receiver_id"));
    }

    @Test
    public void accountRemovedDeletesItsImLogs() throws Exception {
        // Only rows matching both account_name me and sp_type 2 should go: the second row differs
        // in sp_type and the third in account name.
        cr.insert(uri("im"), values("address", "a@im", "type", 1, "messageid", "1", "sp_type", "2", "account_name", "me"));
        cr.insert(uri("im"), values("address", "b@im", "type", 1, "messageid", "2", "sp_type", "3", "account_name", "me"));
        cr.insert(uri("im"), values("address", "c@im", "type", 1, "messageid", "3", "sp_type", "2", "account_name", "you"));

        app.sendBroadcast(new Intent("com.seven.Z7.ACCOUNT_REMOVED").putExtra("account_name", "me").putExtra("sp_type", 2));

        // Only the first IM row is removed, leaving 2.
        waitFor(() -> rows("im").size() == 2);
        assertEquals(0, rows(uri("im"), "account_name = 'me' AND sp_type = 2").size());
    }

    /** The receiver works on a thread of its own. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 seconds, each first running the main looper's pending
        // work. A timeout returns quietly, and the assertions after it report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
