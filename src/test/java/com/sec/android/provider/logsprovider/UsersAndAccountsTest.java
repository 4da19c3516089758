/*
 * Tests how the provider reacts to the device's accounts and users. It checks that logs of a
 * removed account are deleted, and that a secondary user copies the owner's newer calls once per
 * switch. It also checks that a secondary user with outgoing calls disallowed gets no writes.
 * Every test that needs a secondary user calls switchToSecondaryUser first, and each assertion
 * follows an idle of the main looper where work is queued.
 */
package com.sec.android.provider.logsprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUserManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsersAndAccountsTest extends LogsTestBase {

    @Test
    public void accountsUpdatedDeletesLogsOfAccountsNoLongerThere() {
        AccountManager am = AccountManager.get(app);
        Account gone = new Account("gone@x.com", "com.seven.Z7");
        shadowOf(am).addAccount(new Account("me", "com.sec.android.app.snsaccountfacebook.account_type"));
        shadowOf(am).addAccount(new Account("keep@x.com", "com.seven.Z7"));
        shadowOf(am).addAccount(gone);
        // Only the sp_type "0" row is expected to survive below, though no account is removed for
        // the sp_type "2" row.
        cr.insert(uri("sns"), values("number", "fb", "type", 1, "messageid", "1", "sp_type", "0", "contactid", 0));
        cr.insert(uri("sns"), values("number", "tw", "type", 1, "messageid", "2", "sp_type", "2", "contactid", 0));
        // The two email rows differ only in account_name, so the survivor shows which account's
        // logs were dropped.
        for (String account : List.of("keep@x.com", "gone@x.com")) {
            cr.insert(uri("email_seven"), values("address", "s@x.com", "type", 1, "messageid", "3",
                    "account_name", account, "sp_type", "1"));
        }

        am.removeAccountExplicitly(gone);
        // Runs the queued main-looper work so the provider's reaction to the removal finishes
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fb", rows("sns").get(0).getAsString("number"));
        assertEquals(1, rows("sns").size());
        assertEquals("keep@x.com", rows("email_seven").get(0).getAsString("account_name"));
        assertEquals(1, rows("email_seven").size());
    }

    @Test
    public void secondaryUserCopiesTheOwnersNewerCalls() {
        // The owner's 2000 call already exists locally, so only the 3000 call is new.
        cr.insert(uri("call"), call("5552222", 1, 20, 2000L));
        switchToSecondaryUser();
        // Rows served for the owner's provider under the "0@logs" authority: one newer call at
        // 3000 and one matching the local 2000 call.
        RowsProvider.at("0@logs").answer("call",
                new Object[] {"number", "presentation", "type", "features", "date", "duration", "data_usage",
                        "subscription_component_name", "subscription_id", "logtype", "messageid", "m_content",
                        "m_subject"},
                new Object[] {"5551111", 1, 2, 0, 3000L, 30, null, null, null, 100, null, null, null},
                new Object[] {"5552222", 1, 1, 0, 2000L, 20, null, null, null, 100, null, null, null});

        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        // Idles 100 ms of looper time so delayed work after the broadcast also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(2, rows("call").size());
        assertEquals("5551111", rows("call").get(0).getAsString("number"));
        // The properties table records 3000, the date of the newest copied call.
        assertEquals("3000", rows(uri("migration?table=properties"), null).get(0).getAsString("property_value"));

        // A second switch finds nothing newer than 3000, so the count stays at 2.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("owner's entries are copied once", 2, rows("call").size());
    }

    @Test
    public void restrictedSecondaryUserIsRefusedEverything() {
        switchToSecondaryUser();
        UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
        // Robolectric's UserManager reads the restrictions of user id n under getUserHandleForUid(n)
        shadowOf(um).setUserRestriction(UserHandle.getUserHandleForUid(10), UserManager.DISALLOW_OUTGOING_CALLS, true);

        // The insert yields row id 0 instead of a real row, and nothing reaches historys.
        assertEquals("content://logs/call/0", cr.insert(uri("call"), call("5551234", 2, 5, 1000L)).toString());
        assertEquals(0, rows("historys").size());
        assertEquals(0, cr.update(uri("call"), values("new", 0), null, null));
        assertEquals(0, cr.delete(uri("call"), null, null));
        assertEquals(-1, cr.bulkInsert(uri("sns"), new ContentValues[] {values("number", "fb")}));
    }

    /**
     * User 10 is the id whose restrictions are set at the handle built in
     * restrictedSecondaryUserIsRefusedEverything.
     */
    private void switchToSecondaryUser() {
        ShadowUserManager um = shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE));
        um.addUser(10, "second", 0);
        um.switchUser(10);
    }
}
