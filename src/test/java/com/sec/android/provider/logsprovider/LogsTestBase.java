package com.sec.android.provider.logsprovider;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls come from the contacts provider in android.process.acore, the one caller the provider
 * lets read; the provider itself is started by the host from the manifest on first use.
 */
public abstract class LogsTestBase {

    /**
     * Any pid and uid would do as long as the process list and installed package below agree with
     * them; ReadTest shifts each by one to be refused.
     */
    static final int ACORE_PID = 4242;
    static final int CONTACTS_UID = 10042;

    Application app;
    ContentResolver cr;

    @Before
    public void asContactsProcess() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo contacts = new PackageInfo();
        contacts.packageName = "com.android.providers.contacts";
        contacts.applicationInfo = new ApplicationInfo();
        contacts.applicationInfo.packageName = contacts.packageName;
        contacts.applicationInfo.uid = CONTACTS_UID;
        shadowOf(app.getPackageManager()).installPackage(contacts);
        // The process named android.process.acore with this pid lists the contacts package, which
        // ties the calling pid to that process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("android.process.acore", ACORE_PID,
                        new String[] {contacts.packageName})));
        // Set before cr is used, so every resolver call in a test appears to come from this pid
        // and uid.
        ShadowBinder.setCallingPid(ACORE_PID);
        ShadowBinder.setCallingUid(CONTACTS_UID);
        cr = app.getContentResolver();
    }

    static Uri uri(String path) {
        return Uri.parse("content://logs/" + path);
    }

    LogsProvider provider() {
        // Acquiring the client makes the host create the provider if it has not started yet.
        return (LogsProvider) cr.acquireContentProviderClient("logs").getLocalContentProvider();
    }

    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            // Values are put by their runtime type; anything that is not Integer or Long is cast
            // to String, so a Double throws ClassCastException. Pairs come as name then value, and
            // an odd count throws ArrayIndexOutOfBoundsException.
            if (value instanceof Integer) {
                v.put((String) pairs[i], (Integer) value);
            } else if (value instanceof Long) {
                v.put((String) pairs[i], (Long) value);
            } else {
                v.put((String) pairs[i], (String) value);
            }
        }
        return v;
    }

    static ContentValues call(String number, int type, int duration, long date) {
        // A plain call row with number, type, duration and date.
        return values("number", number, "type", type, "duration", duration, "date", date);
    }

    List<ContentValues> rows(String path) {
        return rows(uri(path), null);
    }

    List<ContentValues> rows(Uri uri, String selection) {
        List<ContentValues> rows = new ArrayList<>();
        // A null projection and sort order read every column in the provider's default order; a
        // null cursor, as a refused caller gets, would throw NullPointerException here.
        try (Cursor c = cr.query(uri, null, selection, null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                // Non-blob columns are read as strings, which is why tests compare numbers as
                // text, such as "100".
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    static List<String> notified() {
        List<String> uris = new ArrayList<>();
        // Every notification on the application's resolver in the order it came, with duplicates
        // kept.
        for (ShadowContentResolver.NotifiedUri n : shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getNotifiedUris()) {
            uris.add(n.uri.toString());
        }
        return uris;
    }

    /**
     * Another app's provider: answers a query with the rows given for the first path that the
     * query's path starts with, and records each write.
     */
    public static class RowsProvider extends ContentProvider {
        /**
         * Insertion order decides which path wins when several prefixes match: "data" registered
         * before "data/email_im/lookup" would answer both.
         */
        final Map<String, Object[][]> answers = new LinkedHashMap<>();
        final List<String> writes = new ArrayList<>();

        static RowsProvider at(String authority) {
            // Created under the given authority, so the logs provider's queries to that authority
            // reach this instance.
            return Robolectric.buildContentProvider(RowsProvider.class).create(authority).get();
        }

        /** The first row holds the column names. */
        RowsProvider answer(String path, Object[]... rows) {
            answers.put("/" + path, rows);
            return this;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            for (Map.Entry<String, Object[][]> e : answers.entrySet()) {
                if (uri.getPath().startsWith(e.getKey())) {
                    Object[][] rows = e.getValue();
                    // The first row is copied into a String[] of column names, so each name must
                    // be a String and each later row must have as many values.
                    MatrixCursor c = new MatrixCursor(Arrays.copyOf(rows[0], rows[0].length, String[].class));
                    for (int i = 1; i < rows.length; i++) {
                        c.addRow(rows[i]);
                    }
                    return c;
                }
            }
            // A path with no matching prefix gives a null cursor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // An insert records only its number value, so the voicemail tests see entries such as
            // "insert 5559999".
            writes.add("insert " + values.getAsString("number"));
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates record their selection and always report one row changed.
            writes.add("delete " + selection);
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            writes.add("update " + selection);
            return 1;
        }
    }
}
