package com.sec.android.provider.logsprovider;

import android.database.Cursor;
import android.database.DatabaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host (Robolectric) starts LogsProvider from the manifest, a call is recorded
 * through content://logs/call and read back as the contacts process reads it.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends LogsTestBase {

    @Test
    public void recordAndReadACall() {
        System.out.println("recorded: " + cr.insert(uri("call"), call("+1 650 253 0000", 2, 42, System.currentTimeMillis())));
        try (Cursor c = cr.query(uri("call"), new String[] {"_id", "number", "type", "duration", "logtype",
                "e164_number", "countryiso", "geocoded_location"}, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println("content://logs/call: " + DatabaseUtils.dumpCurrentRowToString(c));
            }
        }
    }
}
