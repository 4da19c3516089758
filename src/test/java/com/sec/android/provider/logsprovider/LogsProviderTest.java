/*
 * Checks the provider's startup and helper behaviour. The tests cover the database it creates on
 * first use, the user-switch receiver and account listener it registers, and the call() hook that
 * starts and stops EmptyService. They also cover the pinyin sort key and the event log entries
 * written for each insert and delete.
 */
package com.sec.android.provider.logsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.EventLog;

import com.sec.android.provider.logsprovider.util.EmptyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogsProviderTest extends LogsTestBase {

    @Test
    public void startMakesTheDatabaseAndListens() {
        // provider() makes the host create the provider, and with it the database file that is
        // opened read-only below.
        LogsProvider provider = provider();

        List<String> names = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("logs.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT name FROM sqlite_master", null)) {
            assertEquals(74, db.getVersion());
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        // Only these tables and views must be present; other entries in sqlite_master are allowed.
        assertTrue(names.toString(), names.containsAll(List.of("logs", "logs_group", "properties",
                "sns_msg_receiver_map", "duration_table", "duration_update", "groupid_deleted")));
        boolean userSwitch = false;
        // At least one registered receiver must handle user switches.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            userSwitch |= w.intentFilter.hasAction(Intent.ACTION_USER_SWITCHED);
        }
        assertTrue(userSwitch);
        // The provider instance itself must be registered as an account listener.
        assertTrue(shadowOf(AccountManager.get(app)).getListeners().containsKey(provider));
    }

    @Test
    public void callStartsAndStopsTheEmptyService() {
        // The method name picks the service and the arg picks start or stop; each call is checked
        // through the started or stopped service it leaves behind.
        cr.call(uri(""), "EmptyService", "start", null);
        assertEquals(EmptyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        cr.call(uri(""), "EmptyService", "stop", null);
        assertEquals(EmptyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pinyinSortKeyOfAChineseName() {
        // The key lists each character's pinyin with the character, then all pinyins joined, all
        // sources joined and the initials: 张三 gives ZHANG 张 SAN 三, then ZHANGSAN, 张三, ZS.
        assertEquals("ZHANG 张 SAN 三 ZHANGSAN 张三 ZS", LogsProvider.getPinyinSortKey("张三"));
        // A non-Chinese token appears once rather than as a pair but still joins the combined
        // runs: Li, then LI 李, then LiLI, Li李 and the initials LL.
        assertEquals("Li LI 李 LiLI Li李 LL", LogsProvider.getPinyinSortKey("Li 李"));
    }

    @Test
    public void eachWriteGoesToTheEventLog() throws Exception {
        cr.insert(uri("call"), call("5551234", 2, 5, 1000L));
        cr.delete(uri("call"), null, null);

        List<EventLog.Event> entries = new ArrayList<>();
        // Only events under tag 52003 are read; each insert and each delete should leave one whose
        // data starts with its kind and the call URI.
        EventLog.readEvents(new int[] {52003}, entries);
        List<String> events = new ArrayList<>();
        for (EventLog.Event e : entries) {
            events.add(e.getTag() + " " + e.getData());
        }
        assertTrue(events.toString(), events.stream().anyMatch(
                e -> e.startsWith("52003 contents_sample_insert: [ uri = content://logs/call,")));
        assertTrue(events.toString(), events.stream().anyMatch(
                e -> e.startsWith("52003 contents_sample_delete: [ uri = content://logs/call,")));
    }
}
