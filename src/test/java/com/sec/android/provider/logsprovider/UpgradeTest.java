/*
 * Builds a logs.db by hand at schema version 70 with a single call row, calls provider(), then
 * reopens the same file to check that it now reports version 74. The checks cover four new columns
 * in logs, a logs_group table with the same columns in the same order, the old row surviving, and
 * a schema object named groupid_deleted.
 */
package com.sec.android.provider.logsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends LogsTestBase {

    @Test
    public void version70IsUpgradedTo74() {
        File path = app.getDatabasePath("logs.db");
        // openOrCreateDatabase does not create missing directories, so the databases folder must
        // exist first.
        path.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            old.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
                    + "duration INTEGER, type INTEGER, logtype INTEGER NOT NULL, contactid INTEGER NOT NULL, "
                    + "messageid TEXT, account_name TEXT, sp_type TEXT, sec_groupid INTEGER)");
            old.execSQL("INSERT INTO logs (number, date, duration, type, logtype, contactid) "
                    + "VALUES ('5551234', 1000, 5, 2, 100, 0)");
            // Setting user_version to 70 makes the provider opened below start from this version;
            // the try block then closes the handle so the provider gets the file to itself.
            old.setVersion(70);
        }

        provider();

        // Opened read-only so the checks cannot change what the upgrade left.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(74, db.getVersion());
            List<String> logs = columns(db, "logs");
            assertTrue(logs.toString(), logs.containsAll(List.of("callplus", "transcription", "features", "sec_line_status")));
            // List equality also compares order, so logs_group must match logs column for column.
            assertEquals(logs, columns(db, "logs_group"));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "logs", "number = '5551234'"));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "name = 'groupid_deleted'"));
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> columns = new ArrayList<>();
        // Column 1 of each table_info row is the column name; the table name is concatenated in,
        // so only fixed names are passed.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1));
            }
        }
        return columns;
    }
}
