package com.sec.android.provider.logsprovider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.secutil.Log;

import com.android.common.content.ProjectionMap;
import com.samsung.android.telephony.MultiSimManager;
import com.sec.android.app.CscFeature;
import com.sec.android.provider.logsprovider.util.DbQueryUtils;
import com.sec.android.provider.logsprovider.util.EmptyService;
import com.sec.android.provider.logsprovider.util.EventLogUtil;
import com.sec.android.provider.logsprovider.util.UserUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements OnAccountsUpdateListener so that onAccountsUpdated can prune social and e-mail sync
 * rows whose accounts have gone; verifyAccounts registers the provider as that listener during
 * onCreate.
 */
public class LogsProvider extends ContentProvider implements OnAccountsUpdateListener {

    private static final String TAG = LogsProvider.class.getSimpleName();

    private static final Uri SNS_GET_MSG_RECEIVERS =
            Uri.parse("com.sec.android.app.provider.sns/message/message/");

    private static final Uri SNS_GET_THREADMSG_RECEIVERS =
            Uri.parse("com.sec.android.app.provider.sns/thread_message/message/");

    /**
     * True when the device reports more than one SIM slot. DatabaseHelper's constructor forces it
     * to false on products in its CTC list. It decides whether duration_table2 and its per-SIM
     * triggers are created, and whether insert defaults sim_id to 0 for call URIs.
     */
    public static boolean DSDS_SUPPORT = MultiSimManager.getSimSlotCount() > 1;

    /**
     * Set only by DatabaseHelper's constructor, which runs in onCreate before any request arrives,
     * so query already sees the final value when it picks sDurationProjectionMapDuos over
     * sDurationProjectionMap.
     */
    private static boolean CTC_DUOS_SUPPORT = false;

    /* On these products frequent contacts are updated only for outgoing calls. */
    private static final boolean FREQUENT_UPDATE_ONLY_OUTGOING_CALL
            = SystemProperties.get("ro.product.name").startsWith("h3g")
            || SystemProperties.get("ro.product.name").startsWith("ha3g")
            || SystemProperties.get("ro.product.name").startsWith("hlte");

    /**
     * Receives one exchange-call record per qualifying call insert, only when mAlwaysVersion is 2
     * or more and isContextDBSupported is still true.
     */
    private static final Uri ALWAYS_URI = Uri.parse("content://com.samsung.android.providers.context.log.exchange_call");

    /**
     * Voicemail endpoint: insert mirrors rows whose type is 4 here, and update and delete forward
     * voicemail changes here through a WhereClause.
     */
    private static final Uri VVM_URI = Uri.parse("content://com.android.voicemail/from_calllog");

    /**
     * Read once per process; most diagnostics are logged only when ro.debuggable is 1, while a few
     * error paths log regardless.
     */
    private static final boolean DBG = SystemProperties.getInt("ro.debuggable", 0) == 1;
    /**
     * Version code of the context provider package looked up in onCreate, or -1 when that package
     * is not installed; the exchange-call block in insert runs only at 2 or above.
     */
    private int mAlwaysVersion; /* for Always ROM */

    private Context mContext;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    /**
     * Prepared inserters bound to mDb, one for logs and one for logs_group; insert rebuilds both
     * from a fresh writable database if either is null.
     */
    private DatabaseUtils.InsertHelper mLogInserter;
    private DatabaseUtils.InsertHelper mGroupInserter;
    private ContentResolver mContentResolver;
    private CountryMonitor mCountryMonitor;

    // Whether to use the strict mode when looking up a phone number in the PhoneLookup table
    private boolean mUseStrictPhoneNumberComparation;
    
    /**
     * Built by DbQueryUtils as an inequality test of type against 4; syncEntriesFromPrimaryUser
     * starts its owner query with it so that rows of type 4 are not copied between users.
     */
    private static final String EXCLUDE_VOICEMAIL_SELECTION = DbQueryUtils.getInequalityClause(
            "type", "4");
    /**
     * Static, so one failed exchange-call insert turns the feature off for every provider instance
     * in the process until the process restarts.
     */
    private static boolean isContextDBSupported = true;

    /**
     * Compared with the inserted type column in insert; the int-to-Integer comparison unboxes, so
     * a type of 4 matches.
     */
    private static final Integer VOICEMAIL_TYPE = new Integer(4);
    /**
     * Adds computed columns to the copy of each insert's values just before the row is written; it
     * is obtained from createCallLogInsertionHelper so that a subclass can substitute it.
     */
    private CallLogInsertionHelper mCallLogInsertionHelper;

    /**
     * Cached by isRejectedOperation and set back to null there after any exception, so the next
     * call fetches a new manager.
     */
    private UserManager userManager = null;
    /**
     * Starts at -1 and is assigned only when the outgoing-calls restriction is found; once it
     * holds 0, isRejectedOperation returns false immediately on every later call.
     */
    private int currentUserHandle = -1;
    /**
     * Owner log rows waiting to be written. copyEntriesFromCursor fills the list, and the runnable
     * posted by performSyncFromOwner inserts its rows and then clears it. The copy-on-write list
     * lets the main-thread pass iterate while another thread adds rows.
     */
    public final CopyOnWriteArrayList<ContentValues> needInsert = new CopyOnWriteArrayList<>();
    /**
     * Initialised to true and not reassigned anywhere in this class, so call always acts on
     * EmptyService start and stop requests.
     */
    private boolean enableFakeEmptyServiceForImportVcardExportVcard = true;
    /**
     * Self-reference set in onCreate; the user-switch receiver reaches performSyncFromOwner
     * through it.
     */
    public LogsProvider mLogsProvider = null;

    /**
     * Every path lives under the authority logs. A code is served only by the CRUD methods whose
     * switch lists it: allcalls (22) is accepted only by delete, and query throws for any code it
     * does not list, such as calls/group_by_number (42).
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final ProjectionMap sLogsProjectionMap;
    private static final ProjectionMap sLogsProjectionForCountMap;
    private static final ProjectionMap sLogsProjectionForGroupCount;
    private static final ProjectionMap sIdSearchProjectionMap;
    private static final ProjectionMap sBaseDurationProjectionMap;
    private static final ProjectionMap sDurationProjectionMap;
    private static final ProjectionMap sDurationProjectionMapDuos;
    static final String[] CALL_LOG_SYNC_PROJECTION;
    private static final String[] sSnsAccountType;
    private static final String[] sSevenAccountType;

    static {
        // The integer codes are shared with every switch below, including the notification and
        // trimming switches in insert, so changing a code here means changing each case that uses
        // it.
        sURIMatcher.addURI("logs", "historys", 1);
        sURIMatcher.addURI("logs", "historys/#", 2);
        sURIMatcher.addURI("logs", "historys/filter/*", 3);
        sURIMatcher.addURI("logs", "call", 20);
        sURIMatcher.addURI("logs", "hdcall", 51);
        sURIMatcher.addURI("logs", "allcalls", 22);
        sURIMatcher.addURI("logs", "call/#", 4);
        sURIMatcher.addURI("logs", "call/frequent", 15);
        sURIMatcher.addURI("logs", "call/del", 26);
        sURIMatcher.addURI("logs", "call/search_log", 31);
        sURIMatcher.addURI("logs", "call/group", 45);
        sURIMatcher.addURI("logs", "chaton_call", 16);
        sURIMatcher.addURI("logs", "chaton_video", 17);
        sURIMatcher.addURI("logs", "sms", 9);
        sURIMatcher.addURI("logs", "mms", 7);
        sURIMatcher.addURI("logs", "email", 11);
        sURIMatcher.addURI("logs", "email_seven", 19);
        sURIMatcher.addURI("logs", "video_call", 13);
        sURIMatcher.addURI("logs", "voip", 14);
        sURIMatcher.addURI("logs", "log_msg", 46);
        sURIMatcher.addURI("logs", "sns", 21);
        sURIMatcher.addURI("logs", "im", 23);
        sURIMatcher.addURI("logs", "sns_msg_receiver_map", 32);
        sURIMatcher.addURI("logs", "search_log", 33);
        sURIMatcher.addURI("logs", "msg/receiver/#/*", 25);
        sURIMatcher.addURI("logs", "duration", 34);
        sURIMatcher.addURI("logs", "duration_sim2", 41);
        sURIMatcher.addURI("logs", "addcall", 35);
        sURIMatcher.addURI("logs", "calls/group_by_number", 42);
        sURIMatcher.addURI("logs", "call_sim1", 36);
        sURIMatcher.addURI("logs", "call_sim2", 37);
        sURIMatcher.addURI("logs", "call_out_duration", 38);
        sURIMatcher.addURI("logs", "contents_shared", 40);
        sURIMatcher.addURI("logs", "volte", 43);
        sURIMatcher.addURI("logs", "vowifi", 54);
        sURIMatcher.addURI("logs", "from_vvm", 44);
        sURIMatcher.addURI("logs", "ft", 56);
        sURIMatcher.addURI("logs", "rcs_im", 55);
        sURIMatcher.addURI("logs", "call_group", 57);
        sURIMatcher.addURI("logs", "migration", 58);
        // The default projection, in which each public column maps to itself. When strict mode is
        // on, which is whenever the CallerIdSearch4Korea feature is off, SQLiteQueryBuilder
        // rejects projection columns missing from the map, so a new logs column must be added here
        // before clients can read it.
        sLogsProjectionMap = ProjectionMap.builder().add("_id").add("number").add("sim_id").add("address")
                .add("presentation").add("date").add("duration").add("duration").add("type").add("new").add("name")
                .add("numbertype").add("numberlabel").add("voicemail_uri").add("is_read").add("countryiso")
                .add("geocoded_location").add("lookup_uri").add("matched_number").add("normalized_number")
                .add("photo_id").add("formatted_number").add("messageid").add("logtype").add("frequent")
                .add("contactid").add("raw_contact_id").add("m_subject").add("m_content").add("sns_tid").add("sp_type")
                .add("e164_number").add("sns_pkey").add("account_name").add("account_id").add("sns_receiver_count")
                .add("cnap_name").add("cdnip_number").add("service_type").add("country_code").add("cityid").add("fname")
                .add("lname").add("bname").add("simnum").add("sdn_alpha_id").add("real_phone_number")
                .add("call_out_duration").add("reject_flag").add("pinyin_name").add("remind_me_later_set")
                .add("dormant_set").add("vvm_id").add("sec_custom1").add("sec_custom2").add("sec_custom3")
                .add("photoring_uri").add("spam_report").add("data_usage").add("features")
                .add("subscription_component_name").add("subscription_id").add("transcription").add("sec_record")
                .add("sec_groupid").add("callplus").add("sec_line_status").build();
        // Used only for call/group (45), which groups by number, so count reports how many rows
        // share each number; for example, three calls from one number give one row with count 3.
        sLogsProjectionForCountMap = ProjectionMap.builder().addAll(sLogsProjectionMap).add("count", "COUNT(number)")
                .build();
        // Exposes the groupcnt column that query's subquery produces when
        // get_group_member_count=true.
        sLogsProjectionForGroupCount = ProjectionMap.builder().addAll(sLogsProjectionMap).add("groupcnt").build();
        // For search_log (33), which left-joins sns_msg_receiver_map. _id and messageid are
        // qualified with logs. so that _id is not ambiguous against the joined table's own _id,
        // and receiver_id and receiver_name come from the joined table.
        sIdSearchProjectionMap = ProjectionMap.builder().add("_id", "logs._id").add("number").add("sim_id")
                .add("address").add("presentation").add("date").add("duration").add("duration").add("type").add("new")
                .add("name").add("numbertype").add("numberlabel").add("voicemail_uri").add("is_read").add("countryiso")
                .add("geocoded_location").add("lookup_uri").add("matched_number").add("normalized_number")
                .add("photo_id").add("formatted_number").add("messageid", "logs.messageid").add("logtype")
                .add("frequent").add("contactid").add("raw_contact_id").add("m_subject").add("m_content").add("sns_tid")
                .add("sp_type").add("receiver_id").add("receiver_name").add("account_name").add("account_id")
                .add("simnum").add("call_out_duration").add("reject_flag").add("pinyin_name").add("data_usage")
                .add("features").add("subscription_component_name").add("subscription_id").add("transcription").build();
        // Columns common to both duration table layouts. The two maps below add either the VoLTE
        // and VoWiFi columns or the second-SIM columns, and query picks between them with
        // CTC_DUOS_SUPPORT, matching the duration_table layout that DatabaseHelper.onCreate
        // created.
        sBaseDurationProjectionMap = ProjectionMap.builder().add("_id").add("last_voice").add("last_video")
                .add("last_voip").add("last_chaton_voice").add("last_chaton_video").add("last_contents_shared")
                .add("dial_voice").add("dial_video").add("dial_voip").add("dial_chaton_voice").add("dial_chaton_video")
                .add("dial_contents_shared").add("rece_voice").add("rece_video").add("rece_voip")
                .add("rece_chaton_voice").add("rece_chaton_video").add("rece_contents_shared").add("all_voice")
                .add("all_video").add("all_voip").add("all_chaton_voice").add("all_chaton_video")
                .add("all_contents_shared").add("reset_date").build();
        sDurationProjectionMap = ProjectionMap.builder().addAll(sBaseDurationProjectionMap).add("last_volte")
                .add("dial_volte").add("rece_volte").add("all_volte").add("last_vowifi").add("dial_vowifi")
                .add("rece_vowifi").add("all_vowifi").build();
        sDurationProjectionMapDuos = ProjectionMap.builder().addAll(sBaseDurationProjectionMap).add("last_voice_sim2")
                .add("last_video_sim2").add("dial_voice_sim2").add("dial_video_sim2").add("rece_voice_sim2")
                .add("rece_video_sim2").add("all_voice_sim2").add("all_video_sim2").build();
        // Columns read from the owner user's log by syncEntriesFromPrimaryUser. Each becomes a key
        // of the queued ContentValues, and date plus number decide whether a row already exists
        // locally.
        CALL_LOG_SYNC_PROJECTION = new String[] {"number", "presentation", "type", "features", "date", "duration",
                "data_usage", "subscription_component_name", "subscription_id", "logtype", "messageid", "m_content",
                "m_subject"};
        // Index order matters: onAccountsUpdated deletes logtype 600 rows whose sp_type equals the
        // index of a type that has no accounts, so reordering this array changes which rows are
        // removed.
        sSnsAccountType = new String[] {"com.sec.android.app.snsaccountfacebook.account_type",
                "com.sec.android.app.snsaccountmyspace.account_type",
                "com.sec.android.app.snsaccounttwitter.account_type",
                "com.sec.android.app.snsaccountkaixin.account_type",
                "com.sec.android.app.snsaccountrenren.account_type", "com.sec.android.app.snsaccountqzone.account_type"};
        // Account types that onAccountsUpdated counts and then matches, by name and type, against
        // the account_name of logtype 410 rows.
        sSevenAccountType = new String[] {"com.seven.Z7.msn", "com.seven.Z7.yahoo", "com.seven.Z7"};
    }

    /**
     * The real setup is done in onCreate; -1 means that no context package version is known yet.
     */
    public LogsProvider() {
        mAlwaysVersion = -1;
    }

    /**
     * Order matters here. DatabaseHelper's constructor sets the static SIM flags, and
     * getWritableDatabase then runs the helper's onCreate or onUpgrade; only after that can the
     * inserters bind to mDb. The account check and the owner sync at the end already use mDb and
     * mContentResolver, so they must stay after those assignments.
     */
    @Override
    public boolean onCreate() {
        if (DBG)
            Log.secD(TAG, "LogsProvider.onCreate start");

        mLogsProvider = this;
        mContext = getContext();
        mDbHelper = new DatabaseHelper(mContext);
        // framework resource config_use_strict_phone_number_comparation
        mUseStrictPhoneNumberComparation = mContext.getResources().getBoolean(com.android.internal.R.bool.config_use_strict_phone_number_comparation);
        mCallLogInsertionHelper = createCallLogInsertionHelper(mContext);
        // Opening the database here creates or upgrades the schema when the provider starts; mDb
        // is the handle that the inserters and onAccountsUpdated write through.
        mDb = mDbHelper.getWritableDatabase();
        mLogInserter = new DatabaseUtils.InsertHelper(mDb, "logs");
        mGroupInserter = new DatabaseUtils.InsertHelper(mDb, "logs_group");
        mContentResolver = mContext.getContentResolver();

        if (DBG)
            Log.secD(TAG, "LogsProvider.onCreate finish");


        mCountryMonitor = new CountryMonitor(mContext);
        // verifyAccounts also runs onAccountsUpdated once synchronously, so stale social and
        // e-mail rows are pruned at start as well as on later account changes.
        verifyAccounts();


        // A missing package keeps -1, which leaves the exchange-call block in insert switched off;
        // a versionCode of 2 or higher switches it on.
        mAlwaysVersion = -1;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
                    "com.samsung.android.providers.context", PackageManager.GET_META_DATA);
            mAlwaysVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.secE(TAG, "Always isn't supported");
        }

        // Each user switch re-runs the owner sync through mUserChangedReceiver.
        IntentFilter in = new IntentFilter();
        in.addAction(Intent.ACTION_USER_SWITCHED);
        mContext.registerReceiver(mUserChangedReceiver, in);

        // The result is ignored; the call only primes the cached userManager and, for a restricted
        // user, currentUserHandle.
        isRejectedOperation();

        performSyncFromOwner();
        return true;
    }

    /**
     * Synchronized, so overlapping calls from onCreate and from the user-switch receiver queue
     * rows one at a time. Rows are queued only when the current user lacks the outgoing-calls
     * restriction. A runnable is then posted 100 ms later on the main looper to write each queued
     * row. An exception thrown while queuing is printed and swallowed, and the provider still
     * starts.
     */
    public synchronized void performSyncFromOwner() {
        try {
            UserManager userManager = UserUtils.getUserManager(mContext);
            if (userManager != null) {
                if (!userManager.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS)) {
                    syncEntriesFromPrimaryUser(userManager);
                    new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < needInsert.size(); i++) {
                                try {
                                    // Going through insert rather than the database applies the
                                    // call-path validation, defaults and contact lookup to each
                                    // copied row; a row that insert refuses yields null, and a row
                                    // that throws is printed and skipped without stopping the
                                    // loop.
                                    insert(Uri.parse("content://logs/call"), needInsert.get(i));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // The whole queue is cleared after one pass, whether each row
                            // succeeded or not.
                            needInsert.clear();
                        }
                    }, 100);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Protected factory, so a subclass can supply a different insertion helper; onCreate calls it
     * before the database is opened.
     */
    protected CallLogInsertionHelper createCallLogInsertionHelper(Context context) {
        return DefaultCallLogInsertionHelper.getInstance(context);
    }

    /**
     * Registers without a handler and with updateImmediately false, then calls onAccountsUpdated
     * directly with the current accounts, so pruning happens once now and again on every account
     * change.
     */
    protected void verifyAccounts() {
        AccountManager.get(getContext()).addOnAccountsUpdatedListener(this, null, false);
        onAccountsUpdated(AccountManager.get(getContext()).getAccounts());
    }

    /**
     * The account list passed in is not used; the method asks AccountManager for each type itself.
     * Social rows are pruned per account type, and e-mail sync rows are pruned per account name.
     */
    @Override
    public void onAccountsUpdated(Account[] accountList) {
        AccountManager am = AccountManager.get(mContext);
        int i;
        if (am == null)
            return;

        // For each social type with no registered account, removes its logtype 600 rows, with
        // sp_type being the array index; for example, having no accounts of the third type deletes
        // rows with sp_type=2. Each delete runs in its own transaction.
        for (i = 0; i < sSnsAccountType.length; i++) {
            Account[] accountSNS = am.getAccountsByType(sSnsAccountType[i]);
            if (accountSNS.length != 0)
                continue;

            StringBuilder sb = new StringBuilder();
            sb.append("logtype=600");
            sb.append(" AND sp_type=" + i);
            mDb.beginTransaction();
            try {
                mDb.delete("logs", sb.toString(), null);
                if (DBG)
                    Log.secI(TAG, "onAccountsUpdated: Delete SNS log : spType = " + i);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }

        // Totals the accounts of all three sSevenAccountType types, so the total can be compared
        // with the distinct account names found in the logs.
        int accountsOnMgr = 0;
        for (i = 0; i < sSevenAccountType.length; i++) {
            Account[] accountSeven = am.getAccountsByType(sSevenAccountType[i]);
            if (accountSeven != null) {
                accountsOnMgr += accountSeven.length;
            }
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // Grouping logtype 410 rows by account_name gives one cursor row per distinct logged name;
        // rows with sp_type 0, 3 or 4 are left out of this check.
        Cursor c = db.query("logs", new String[] { "_id", "logtype", "account_name", "sp_type" },
                "logtype=410 AND sp_type != 4 AND sp_type != 3 AND sp_type !=  0", null, "account_name", null,
                null, null);
        if (c == null)
            return;

        int accountsOnLogs = c.getCount();

        // Shortcut: equal counts are taken to mean that every logged account still exists, and an
        // empty result leaves nothing to prune. For example, two registered accounts and two
        // logged names skip the per-name scan entirely.
        if (accountsOnLogs == accountsOnMgr || accountsOnLogs <= 0) {
            c.close();
            return;
        }

        c.moveToFirst();
        // For each logged name, looks for an account of any of the three types with the same name.
        // A name with no such account has its rows removed. Null names are skipped.
        for (i = 0; i < accountsOnLogs; i++, c.moveToNext()) {
            boolean bExist = false;
            String accounts = c.getString(2);
            if (accounts == null)
                continue;

            for (int j = 0; j < sSevenAccountType.length; j++) {
                if (bExist)
                    break;
                Account[] accountSeven = am.getAccountsByType(sSevenAccountType[j]);
                if (accountSeven == null || accountSeven.length <= 0)
                    continue;
                for (int index = 0; index < accountSeven.length; index++) {
                    if (!accounts.equals(accountSeven[index].name)
                            || !sSevenAccountType[j].equals(accountSeven[index].type))
                        continue;

                    bExist = true;

                    if (DBG)
                        Log.secI(TAG, accounts
                                + " is existed on AccountManager and sp_type is " + sSevenAccountType[j]);
                    break;
                }
            }

            if (!bExist) {
                // Going through delete rather than the database keeps the rejected-user check and
                // adds logtype=410 to the account_name condition.
                delete(Uri.parse("content://logs/email_seven"), "account_name=?", new String[] { accounts });
                if (DBG)
                    Log.secI(TAG, "Delete from Logs account_name = " + accounts);
            }
        }

        c.close();
    }

    @Override
	public void onLowMemory() {
        Log.secI(TAG, "LOWMEMORY");
        super.onLowMemory();
    }

    /**
     * Turns any failure into a null list, which query counts as a failed attempt and retries
     * rather than treating as an error.
     */
    private static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
        try {
            runningAppProcesses = am.getRunningAppProcesses();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return runningAppProcesses;
    }

    /**
     * Checks the caller, then applies the URI's table, logtype filter, projection map, grouping
     * and sort, and registers the logs content URI for change notifications on the result. It
     * returns null when the caller is not the contacts provider process, and returns an empty
     * cursor for a rejected user. Unknown codes throw IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        long startTime = System.currentTimeMillis();
        try {
            // Only the contacts provider running in android.process.acore may read the logs
            int iteralCount = 5;
            do {
                boolean isProcessAcore;
                try {
                    ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> lstAppInfo = getRunningAppProcesses(am);
                    if (lstAppInfo == null) {
                        iteralCount--;
                        continue;
                    }
                    isProcessAcore = false;
                    for (ActivityManager.RunningAppProcessInfo ai : lstAppInfo) {
                        // Both checks must pass: the calling pid must belong to a running process
                        // named android.process.acore, and the calling uid must equal the
                        // application uid of the contacts provider package.
                        if(ai != null && ai.pid == Binder.getCallingPid() && "android.process.acore".compareTo(ai.processName) == 0) {
                            PackageManager pm = getContext().getPackageManager();
                            PackageInfo pkgInfo = pm.getPackageInfo("com.android.providers.contacts", 0);
                            if(pkgInfo.applicationInfo.uid == Binder.getCallingUid()) {
                                isProcessAcore = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    iteralCount--;
                    continue;
                }

                if (!isProcessAcore) {
                    return null;
                }
                break;
            } while (iteralCount != 0);

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            boolean getGroupCnt = false;

            // A rejected user gets an always-false selection instead of an error, so the cursor
            // still has the requested columns but no rows; for example, number=? becomes 'A' = 'B'
            // AND (number=?).
            if (isRejectedOperation()) {
                selection = ((selection != null) && (!selection.isEmpty())) ? "'A' = 'B' AND ("
                        + selection + ")" : "'A' = 'B'";
            }

            // Strict mode rejects projection columns that are missing from the projection map; it
            // is left off only when the CallerIdSearch4Korea feature is on.
            if (!CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea")) {
                qb.setStrict(true);
            }

            final int match = sURIMatcher.match(uri);
            String groupby = null;
            Cursor c = null;
            // Default table; the cases that read elsewhere (search_log's join, the two duration
            // tables, logs_group and migration) replace it.
            qb.setTables("logs");
            switch (match) {
                // historys returns every logs row with no logtype filter, so its results include
                // every kind of entry.
                case 1:
                    break;

                case 2:
                    // The id is path segment 1 of historys/<id>; the matcher's # accepts only
                    // digits, so only a number is appended to the SQL.
                    qb.appendWhere("logs._id=");
                    qb.appendWhere(uri.getPathSegments().get(1));
                    break;

                case 3:
                    // Segment 2 is the number in historys/filter/<number>. appendWhereEscapeString
                    // quotes it, and the third argument of PHONE_NUMBERS_EQUAL selects strict (1)
                    // or loose (0) comparison. Only logtype 100 and 500 rows can match.
                    String phoneNumber = uri.getPathSegments().get(2);
                    qb.appendWhere("PHONE_NUMBERS_EQUAL(number, ");
                    qb.appendWhereEscapeString(phoneNumber);
                    qb.appendWhere(mUseStrictPhoneNumberComparation ? ", 1)" : ", 0)");
                    qb.appendWhere(" and (logtype=100 OR logtype=500)");
                    break;

                case 4:
                    // Builds one parenthesised OR list and then ANDs in the id from call/<id>, so
                    // a row outside the listed logtypes is not returned even when its id matches.
                    // Logtype 200 rows count only when their number is not one that contains @.
                    qb.appendWhere("(logs.logtype=100");
                    qb.appendWhere(" OR logs.logtype=150");
                    qb.appendWhere(" OR logs.logtype=110");
                    qb.appendWhere(" OR logs.logtype=500");
                    qb.appendWhere(" OR logs.logtype=900");
                    qb.appendWhere(" OR logs.logtype=800");
                    qb.appendWhere(" OR logs.logtype=120");
                    qb.appendWhere(" OR logs.logtype=510");
                    if (CscFeature.getInstance().getEnableStatus("CscFeature_IMS_EnableRCSe")) {
                        qb.appendWhere(" OR logs.logtype=1100");
                    }
                    qb.appendWhere(" OR logs.logtype=1000");
                    qb.appendWhere(" OR logs.logtype=1150");
                    qb.appendWhere(" OR logs.logtype=950");
                    qb.appendWhere(" OR logs.logtype=300");
                    qb.appendWhere(" OR logs.logtype=1400");
                    qb.appendWhere(" OR (logs.logtype=200 AND number NOT IN (SELECT number FROM logs WHERE number LIKE '%@%')))");
                    qb.appendWhere(" AND logs._id=");
                    qb.appendWhere(uri.getPathSegments().get(1));
                    break;

                case 7:
                    qb.appendWhere("logs.logtype=200");
                    break;

                case 9:
                    qb.appendWhere("logs.logtype=300");
                    break;

                // The OR here is not parenthesised; SQLiteQueryBuilder wraps the appended where
                // clause in parentheses before ANDing the caller's selection, so the OR does not
                // combine with that selection.
                case 11:
                    qb.appendWhere("logs.logtype=400 OR logs.logtype=410");
                    break;

                case 13:
                    qb.appendWhere("logs.logtype=500");
                    break;

                // Only the grouping is set here; the frequent query itself is built below and
                // bypasses the builder.
                case 15:
                    groupby = "number";
                    break;

                case 19:
                    qb.appendWhere("logs.logtype=410");
                    break;

                // Codes 31 and 45 add grouping by number and then share the call filter with 20,
                // 51, 55 and 56.
                case 31:
                case 45:
                    groupby = "number";
                    // fall through
                case 20:
                case 51:
                case 55:
                case 56:
                    // When get_group_member_count is true (in any letter case), the table is
                    // swapped for a subquery that adds groupcnt. groupcnt is the number of
                    // logs_group rows with the same sec_groupid, 0 when the row has a sec_groupid
                    // but no group rows, and null when the row has no sec_groupid. For example,
                    // sec_groupid 8 with three logs_group rows gives groupcnt 3.
                    if ("true".equalsIgnoreCase(uri.getQueryParameter("get_group_member_count"))) {
                        getGroupCnt = true;
                    } else {
                        getGroupCnt = false;
                    }
                    if (getGroupCnt) {
                        qb.setTables("(select logs.*,(case when groupcnt is null and logs.sec_groupid is not null then 0 else groupcnt end) as groupcnt from logs left outer join (select sec_groupid,count(*) as groupcnt from logs_group group by sec_groupid) logs_group on (logs_group.sec_groupid = logs.sec_groupid)) logs");
                    }

                    // The call filter: an OR of call-like logtypes, where logtype 1100 counts only
                    // with the RCSe feature on, plus logtype 200 and 300 rows whose number is not
                    // one that contains @.
                    qb.appendWhere("logs.logtype=100");
                    qb.appendWhere(" OR logs.logtype=150");
                    qb.appendWhere(" OR logs.logtype=110");
                    qb.appendWhere(" OR logs.logtype=900");
                    qb.appendWhere(" OR logs.logtype=500");
                    qb.appendWhere(" OR logs.logtype=800");
                    qb.appendWhere(" OR logs.logtype=120");
                    qb.appendWhere(" OR logs.logtype=510");
                    qb.appendWhere(" OR logs.logtype=1300");
                    qb.appendWhere(" OR logs.logtype=1400");
                    qb.appendWhere(" OR logs.logtype=1250");
                    if (CscFeature.getInstance().getEnableStatus("CscFeature_IMS_EnableRCSe")) {
                        qb.appendWhere(" OR logs.logtype=1100");
                    }
                    qb.appendWhere(" OR logs.logtype=1000");
                    qb.appendWhere(" OR logs.logtype=1150");
                    qb.appendWhere(" OR logs.logtype=150");
                    qb.appendWhere(" OR logs.logtype=1350");
                    qb.appendWhere(" OR (logs.logtype=200 AND number NOT IN (SELECT number FROM logs WHERE number LIKE '%@%'))");
                    qb.appendWhere(" OR (logs.logtype=300 AND number NOT IN (SELECT number FROM logs WHERE number LIKE '%@%'))");
                    qb.appendWhere(" OR logs.logtype=950");
                    qb.appendWhere(" OR logs.logtype=1400");
                    break;

                case 21:
                    qb.appendWhere("logs.logtype=600");
                    break;

                case 23:
                    qb.appendWhere("logs.logtype=700");
                    break;

                case 33:
                    // The left join keeps log rows that have no receivers, and grouping by
                    // logs._id folds several receiver rows into one row per log entry.
                    qb.setTables("logs left outer join sns_msg_receiver_map on logs.sns_pkey=sns_msg_receiver_map.message_id");
                    groupby = "logs._id";
                    break;

                case 34:
                    // duration_table holds a single row, so no filter is added; code 41 reads
                    // duration_table2, which exists only when DSDS_SUPPORT was true when the
                    // database was created.
                    qb.setTables("duration_table");
                    break;

                case 35:
                    qb.appendWhere("(logs.logtype=100 OR logs.logtype=150 OR logs.logtype=500 OR logs.logtype=1000 OR logs.logtype=1150 OR logs.logtype=800)");
                    break;

                case 36:
                    // call_sim1 takes simnum 1, while call_sim2 (37) takes simnum 2 or 3, the same
                    // split that the CTC duration trigger uses.
                    qb.appendWhere("(logs.logtype=100");
                    qb.appendWhere(" OR logs.logtype=150");
                    qb.appendWhere(" OR (logs.logtype=200 AND number NOT IN (SELECT number FROM logs WHERE number LIKE '%@%'))");
                    qb.appendWhere(" OR logs.logtype=300");
                    qb.appendWhere(" OR logs.logtype=500)");
                    qb.appendWhere(" AND logs.simnum=1");
                    break;

                case 37:
                    qb.appendWhere("(logs.logtype=100");
                    qb.appendWhere(" OR logs.logtype=150");
                    qb.appendWhere(" OR (logs.logtype=200 AND number NOT IN (SELECT number FROM logs WHERE number LIKE '%@%'))");
                    qb.appendWhere(" OR logs.logtype=300");
                    qb.appendWhere(" OR logs.logtype=500)");
                    qb.appendWhere(" AND (logs.simnum=2");
                    qb.appendWhere(" OR logs.simnum= 3 )");
                    break;

                // With the RCSe feature off, no filter is appended, and the query falls through to
                // the default projection over logs.
                case 40:
                    if (CscFeature.getInstance().getEnableStatus("CscFeature_IMS_EnableRCSe")) {
                        qb.appendWhere("logs.logtype=1100");
                    }
                    break;

                case 41:
                    qb.setTables("duration_table2");
                    break;

                // Like the call filter, but every logtype 200 row counts, and logtype 300 rows are
                // excluded only when their number is one that contains #CMAS#.
                case 46:
                    qb.appendWhere("logs.logtype=100");
                    qb.appendWhere(" OR logs.logtype=150");
                    qb.appendWhere(" OR logs.logtype=110");
                    qb.appendWhere(" OR logs.logtype=900");
                    qb.appendWhere(" OR logs.logtype=500");
                    qb.appendWhere(" OR logs.logtype=800");
                    qb.appendWhere(" OR logs.logtype=120");
                    qb.appendWhere(" OR logs.logtype=510");
                    if (CscFeature.getInstance().getEnableStatus("CscFeature_IMS_EnableRCSe")) {
                        qb.appendWhere(" OR logs.logtype=1100");
                    }
                    qb.appendWhere(" OR logs.logtype=1000");
                    qb.appendWhere(" OR logs.logtype=1150");
                    qb.appendWhere(" OR logs.logtype=200");
                    qb.appendWhere(" OR (logs.logtype=300 AND number NOT IN (SELECT number FROM logs WHERE number LIKE '%#CMAS#%'))");
                    qb.appendWhere(" OR logs.logtype=950");
                    qb.appendWhere(" OR logs.logtype=1400");
                    break;

                // Reads logs_group directly, with the default logs projection map and the default
                // date sort.
                case 57:
                    qb.setTables("logs_group");
                    break;

                case 58:
                    // The table parameter names a table to dump. It is checked against
                    // sqlite_master first, because setTables puts the name into the SQL unquoted.
                    // All columns are returned with no projection map, no selection and no
                    // notification URI. Without the parameter, the code falls out of the switch
                    // and reads logs the way historys does.
                    String targetTable = uri.getQueryParameter("table");
                    if (targetTable != null) {
                        SQLiteDatabase db1 = mDbHelper.getReadableDatabase();
                        if (!isExistingTable(db1, targetTable)) {
                            throw new IllegalArgumentException("Unknown table " + targetTable);
                        }
                        qb.setTables(targetTable);
                        c = qb.query(db1,
                                null, null, null, null, null, groupby);
                        return c;
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }

            // Set the projection map
            if (match == 33) {
                // The projection map follows the URI: search_log uses its qualified map, the
                // duration URIs use the map that matches the created schema, call/group uses the
                // count map, the groupcnt map applies when the member-count join is active, and
                // the default map covers everything else.
                qb.setProjectionMap(sIdSearchProjectionMap);
            } else if (match == 34
                    || match == 41) {
                if (CTC_DUOS_SUPPORT) {
                    qb.setProjectionMap(sDurationProjectionMapDuos);
                } else {
                    qb.setProjectionMap(sDurationProjectionMap);
                }
            } else if (match == 45) {
                qb.setProjectionMap(sLogsProjectionForCountMap);
            } else if (getGroupCnt) {
                qb.setProjectionMap(sLogsProjectionForGroupCount);
            } else {
                qb.setProjectionMap(sLogsProjectionMap);
            }

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // Get the database and run the query
            if (sortOrder == null) {
                // Newest first by default; the duration queries pass no sort, and the frequent
                // query uses its own order.
                sortOrder = "date DESC";
            }

            if (match == 15) {
                // A separate query with its own columns, filter, order and limit. It takes rows
                // with type=2 and frequent=1, grouped by number, ordered by how many rows each
                // number has, and keeps the top 12. Each result row carries _id 1.
                c = db.query("logs", new String[] { "1 as _id",
                        "name", "number", "COUNT(number)AS count", "contactid" },
                        "type=2 AND frequent=1",
                        null, groupby, null, "count desc", "12");
            } else if (match == 34
                    || match == 41) {
                c = qb.query(db, projection, selection, selectionArgs, null, null, null, null);
            } else {
                c = qb.query(db, projection, selection, selectionArgs, groupby, null, sortOrder, null);
            }

            // Every result watches LogsColumn.Logs.CONTENT_URI, which is the URI that notifyChange
            // signals after writes, so open cursors can requery.
            if (c != null) {
                // Tell the cursor what URI to watch, so it knows when its source data changes
                c.setNotificationUri(getContext().getContentResolver(), LogsColumn.Logs.CONTENT_URI);
            }

            return c;
        } finally {
            // Runs on every exit, including the early null return and thrown exceptions. The first
            // argument differs per operation: 4 here, 1 in insert, 2 in update and 3 in delete.
            EventLogUtil.tryLog(4, System.currentTimeMillis() - startTime, uri,
                    projection, selection, selectionArgs, sortOrder, null);
        }

    }

    /**
     * Looks the name up as a bound argument in sqlite_master; it returns true only when a table,
     * not an index or trigger, has that exact name.
     */
    private static boolean isExistingTable(SQLiteDatabase db, String table) {
        Cursor c = db.query("sqlite_master", new String[] { "name" },
                "type='table' AND name=?", new String[] { table }, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Only call/<id> has a MIME type; every other URI throws, including URIs that query accepts.
     */
    @Override
    public String getType(Uri uri) {
        int match = sURIMatcher.match(uri);
        switch (match) {
            case 4:
                return "vnd.android.cursor.item/calls";

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Returns the current country ISO code.
     */
    public String getCurrentCountryIso() {
        return mCountryMonitor.getCountryIso();
    }

    /**
     * Flow: reject check, required type, number normalisation, per-URI validation and defaults,
     * contact details, insert into logs or logs_group, voicemail mirror, exchange-call record,
     * notifications, then trimming. It returns the new row's URI, or null when validation or the
     * insert fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        long startTime = System.currentTimeMillis();
        try {
            if (isRejectedOperation()) {
                return uri.buildUpon().appendPath("0").build();
            }

            // The inserters bind to the database handle they were built with, so both are rebuilt
            // together from the helper's writable database.
            if ((mLogInserter == null) || (mGroupInserter == null)) {
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                mLogInserter = new DatabaseUtils.InsertHelper(db, "logs");
                mGroupInserter = new DatabaseUtils.InsertHelper(db, "logs_group");
            }
            ContentValues values;
            int match = sURIMatcher.match(uri);

            // type is required for every URI, because updateFrequentContacts, the voicemail mirror
            // and the exchange-call record all read it later.
            if (initialValues.containsKey("type") == false) {
                if (DBG)
                    Log.secE(TAG, "pleses insert 'type' data");
                return null;
            }

            // Runs for every URI whose values contain number, before the per-URI checks.
            // e164_number uses the country from CountryMonitor, and each of the two columns is
            // skipped when PhoneNumberUtils returns null for it.
            if (initialValues.containsKey("number")) {
                String number = initialValues.getAsString("number");
                String numberNormalized = PhoneNumberUtils.normalizeNumber(number);
                if (numberNormalized != null) {
                    initialValues.put("normalized_number", numberNormalized);
                }
                String numberE164 = PhoneNumberUtils.formatNumberToE164(number,
                        getCurrentCountryIso());
                if (numberE164 != null) {
                    initialValues.put("e164_number", numberE164);
                }
            }

            // Validation and defaults per URI: any missing required column returns null before
            // anything is written, and each URI except historys forces its own logtype.
            switch (match) {
                case 1: // historys
                    if (initialValues.containsKey("logtype") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'logtype'");
                        return null;
                    }
                    // historys keeps the caller's logtype. Call-like types need duration and get
                    // new=1 and is_read=0 unless these are given, plus frequent=1. Message-like
                    // types need messageid and sp_type and get duration 0. Logtypes 1000 and 1150
                    // pass the outer list but fall into neither inner group, so they are logged
                    // and then inserted without defaults.
                    int inputLogType = initialValues.getAsInteger("logtype");
                    if ((100 == inputLogType)
                            || (150 == inputLogType)
                            || (110 == inputLogType)
                            || (400 == inputLogType)
                            || (600 == inputLogType)
                            || (900 == inputLogType)
                            || (200 == inputLogType)
                            || (300 == inputLogType)
                            || (700 == inputLogType)
                            || (500 == inputLogType)
                            || (1000 == inputLogType)
                            || (1150 == inputLogType)
                            || (120 == inputLogType)
                            || (510 == inputLogType)) {
                        if ((100 == inputLogType)
                                || (110 == inputLogType)
                                || (500 == inputLogType)
                                || (900 == inputLogType)
                                || (150 == inputLogType)
                                || (120 == inputLogType)
                                || (510 == inputLogType)) {
                            if (initialValues.containsKey("duration") == false) {
                                if (DBG)
                                    Log.secE(TAG, "pleses insert 'duration'");
                                return null;
                            }

                            if (initialValues.containsKey("new") == false) {
                                initialValues.put("new", Integer.valueOf(1));
                            }

                            if (initialValues.containsKey("is_read") == false) {
                                initialValues.put("is_read", Integer.valueOf(0));
                            }
                            initialValues.put("frequent", Integer.valueOf(1));

                        } else if ((400 == inputLogType)
                                || (200 == inputLogType)
                                || (300 == inputLogType)
                                || (600 == inputLogType)
                                || (700 == inputLogType)) {
                            if (initialValues.containsKey("messageid") == false) {
                                if (DBG)
                                    Log.secE(TAG, "pleses insert 'messageid'");
                                return null;
                            }

                            if (initialValues.containsKey("sp_type") == false) {
                                if (DBG)
                                    Log.secE(TAG, "insert 'sp_type'");
                                return null;
                            }

                            // Logtype 400 keeps a new value the caller gave; the other message
                            // types always get new set to the string 1.
                            if (400 == inputLogType) {
                                if (initialValues.containsKey("new") == false) {
                                    initialValues.put("new", "1");
                                }

                            } else {
                                initialValues.put("new", "1");
                            }

                            initialValues.put("duration", Integer.valueOf(0));
                        } else {
                            if (DBG)
                                Log.secE(TAG, "wrong 'logtype'");
                        }
                    } else {
                        if (DBG)
                            Log.secE(TAG, "wrong 'logtype'");
                        return null;
                    }
                    break;

                // mms and sms require number and messageid, force logtype 200 or 300, set duration
                // to 0 and always mark the row new.
                case 7: // mms
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("messageid") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'messageid'");
                        return null;
                    }

                    initialValues.put("logtype", Integer.valueOf(200));
                    initialValues.put("duration", Integer.valueOf(0));
                    initialValues.put("new", "1");
                    break;

                case 9: // sms
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("messageid") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'messageid'");
                        return null;
                    }

                    initialValues.put("logtype", Integer.valueOf(300));
                    initialValues.put("duration", Integer.valueOf(0));
                    initialValues.put("new", "1");
                    break;

                case 11: // email
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("messageid") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'messageid'");
                        return null;
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", "1");
                    }

                    initialValues.put("logtype", Integer.valueOf(400));
                    initialValues.put("duration", Integer.valueOf(0));
                    break;

                case 13: // video_call
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("duration") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'duration' data");
                        return null;
                    }

                    // With more than one SIM slot, a missing sim_id defaults to 0, which the DSDS
                    // duration trigger adds to duration_table rather than duration_table2.
                    if (DSDS_SUPPORT == true) {
                        if (initialValues.containsKey("sim_id") == false) {
                            if (DBG)
                                Log.secE(TAG, "pleses insert 'sim_id' data");
                            initialValues.put("sim_id", Integer.valueOf(0));
                        }
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", Integer.valueOf(1));
                    }

                    if (initialValues.containsKey("is_read") == false) {
                        initialValues.put("is_read", Integer.valueOf(0));
                    }

                    initialValues.put("logtype", Integer.valueOf(500));
                    initialValues.put("frequent", Integer.valueOf(1));
                    break;
                    
                case 14: // voip
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("duration") == false) {
                        Log.secE(TAG, "pleses insert 'duration' data");
                        return null;
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", Integer.valueOf(1));
                    }

                    if (initialValues.containsKey("is_read") == false) {
                        initialValues.put("is_read", Integer.valueOf(0));
                    }

                    initialValues.put("logtype", Integer.valueOf(800));
                    initialValues.put("frequent", Integer.valueOf(1));
                    break;

                case 16: // chaton_call
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("duration") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'duration' data");
                        return null;
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", Integer.valueOf(1));
                    }

                    if (initialValues.containsKey("is_read") == false) {
                        initialValues.put("is_read", Integer.valueOf(0));
                    }

                    initialValues.put("logtype", Integer.valueOf(120));
                    initialValues.put("frequent", Integer.valueOf(1));
                    break;

                case 17: // chaton_video
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("duration") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'duration' data");
                        return null;
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", Integer.valueOf(1));
                    }

                    if (initialValues.containsKey("is_read") == false) {
                        initialValues.put("is_read", Integer.valueOf(0));
                    }

                    initialValues.put("logtype", Integer.valueOf(510));
                    initialValues.put("frequent", Integer.valueOf(1));
                    break;

                case 19: // email_seven
                    if (initialValues.containsKey("address") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'address' data");
                        return null;
                    }
                    // email_seven copies address into number, so the later lookup and trimming
                    // steps treat the row like the other message rows.
                    String ad = initialValues.getAsString("address");
                    initialValues.put("number", ad);

                    if (initialValues.containsKey("messageid") == false) {
                        if (DBG) Log.secE(TAG, "pleses insert 'messageid'");
                        return null;
                    }

                    if (initialValues.containsKey("account_name") == false) {
                        if (DBG) Log.secE(TAG, "pleses insert 'account_name'");
                        return null;
                    }

                    if (initialValues.containsKey("sp_type") == false) {
                        if (DBG) Log.secE(TAG, "pleses insert 'sp_type'");
                        return null;
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", "1");
                    }

                    initialValues.put("logtype", Integer.valueOf(410));
                    initialValues.put("duration", Integer.valueOf(0));
                    break;

                case 20: // call
                case 35: // addcall
                case 44: // from_vvm
                case 51: // hdcall
                case 55: // rcs_im
                case 56: // ft
                case 57: // call_group
                    // URIs 51 and 57 force their logtype before the checks; the others keep the
                    // caller's logtype and fall back to 100 further down. number is required for
                    // all of them, and its missing-value error is logged even without DBG.
                    if (match == 51) {
                        initialValues.put("logtype", Integer.valueOf(150));
                    }
                    if (match == 57) {
                        initialValues.put("logtype", Integer.valueOf(1350));
                    }
                    if (initialValues.containsKey("number") == false) {
                        Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("duration") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'duration' data");
                        return null;
                    }

                    // For call_group, sec_groupid must already appear on some logs row; for
                    // example, a group row with sec_groupid 8 is accepted only if a log entry
                    // carries 8. The value is turned into a string with "" + value to serve as the
                    // query argument.
                    if (match == 57) {
                        boolean isValidGroupId = false;
                        if (initialValues.containsKey("sec_groupid")) {
                            SQLiteDatabase db = mDbHelper.getWritableDatabase();
                            String secGroupId = "" + initialValues.get("sec_groupid");
                            Cursor c = db.rawQuery("select _id from logs where sec_groupid =? limit 1",
                                    new String[] {secGroupId});
                            if (c != null && c.getCount() != 0) {
                                isValidGroupId = true;
                            }
                            if (c != null) {
                                c.close();
                            }
                        }
                        if (!isValidGroupId) {
                            if (DBG)
                                Log.secE(TAG, "sec_groupid is not mached from logs table or sec_groupid is empty.");
                            return null;
                        }
                    }

                    if (DSDS_SUPPORT == true) {
                        if (initialValues.containsKey("sim_id") == false) {
                            if (DBG)
                                Log.secE(TAG, "pleses insert 'sim_id' data");
                            initialValues.put("sim_id", Integer.valueOf(0));
                        }
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", Integer.valueOf(1));
                    }

                    if (initialValues.containsKey("is_read") == false) {
                        initialValues.put("is_read", Integer.valueOf(0));
                    }

                    // The default is applied only now, so a logtype forced above for 51 or 57, or
                    // given by the caller, is kept.
                    if (initialValues.containsKey("logtype") == false) {
                        initialValues.put("logtype", Integer.valueOf(100));
                    }
                    initialValues.put("frequent", Integer.valueOf(1));

                    // Only for call (20): add_groupid=true gives the new row the next free group
                    // id and logtype 1350, replacing any caller logtype; the returned URI then
                    // carries that id as its sec_groupid parameter.
                    if (match == 20
                            && "true".equalsIgnoreCase(uri.getQueryParameter("add_groupid"))) {
                        initialValues.put("sec_groupid", getNextGroupId());
                        initialValues.put("logtype", Integer.valueOf(1350));
                    }
                    break;

                case 21: // sns
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("messageid") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'messageid'");
                        return null;
                    }

                    if (initialValues.containsKey("sp_type") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'sp_type'");
                        return null;
                    }

                    // A social row without contactid is refused without any log message.
                    if (initialValues.containsKey("contactid") == false) {
                        return null;
                    }

                    initialValues.put("logtype", Integer.valueOf(600));
                    initialValues.put("duration", Integer.valueOf(0));
                    initialValues.put("new", "1");
                    break;

                case 23: // im
                    if (initialValues.containsKey("address") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'address' data");
                        return null;
                    }
                    ad = initialValues.getAsString("address");
                    initialValues.put("number", ad);

                    if (initialValues.containsKey("messageid") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'messageid'");
                        return null;
                    }

                    if (initialValues.containsKey("sp_type") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'sp_type'");
                        return null;
                    }

                    initialValues.put("logtype", Integer.valueOf(700));
                    initialValues.put("duration", Integer.valueOf(0));
                    initialValues.put("new", "1");
                    break;

                case 43: // volte
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("duration") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'duration' data");
                        return null;
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", Integer.valueOf(1));
                    }

                    if (initialValues.containsKey("is_read") == false) {
                        initialValues.put("is_read", Integer.valueOf(0));
                    }

                    initialValues.put("logtype", Integer.valueOf(1000));
                    initialValues.put("frequent", Integer.valueOf(1));
                    break;
                    
                case 54: // vowifi
                    if (initialValues.containsKey("number") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'number' data");
                        return null;
                    }

                    if (initialValues.containsKey("duration") == false) {
                        if (DBG)
                            Log.secE(TAG, "pleses insert 'duration' data");
                        return null;
                    }

                    if (initialValues.containsKey("new") == false) {
                        initialValues.put("new", Integer.valueOf(1));
                    }

                    if (initialValues.containsKey("is_read") == false) {
                        initialValues.put("is_read", Integer.valueOf(0));
                    }

                    initialValues.put("logtype", Integer.valueOf(1150));
                    initialValues.put("frequent", Integer.valueOf(1));
                    break;

                case 40: // contents_shared, only with RCSe; otherwise handled as a wrong uri
                    if (CscFeature.getInstance().getEnableStatus("CscFeature_IMS_EnableRCSe")) {
                        if (initialValues.containsKey("number") == false) {
                            if (DBG)
                                Log.secE(TAG, "pleses insert 'number' data");
                            return null;
                        }

                        if (initialValues.containsKey("duration") == false) {
                            if (DBG)
                                Log.secE(TAG, "pleses insert 'duration' data");
                            return null;
                        }

                        if (initialValues.containsKey("new") == false) {
                            initialValues.put("new", Integer.valueOf(1));
                        }

                        initialValues.put("logtype", Integer.valueOf(1100));
                        initialValues.put("frequent", Integer.valueOf(1));
                        break;
                    }
                    // fall through
                default:
                    if (DBG)
                        Log.secE(TAG, "wrong uri");
                    return null;
            }

            // Fill in the contact details for the number
            switch (match) {
                // Call-type URIs first consume the ci_* values and send usage feedback, then look
                // up the number. sms and mms add an e-mail lookup after the phone lookup and send
                // feedback only with the CallerIdSearch4Korea feature. email rows use the combined
                // lookup, IM rows the IM lookup, and social rows keep what the caller gave.
                case 1:
                case 13:
                case 14:
                case 16:
                case 17:
                case 20:
                case 35:
                case 40:
                case 43:
                case 44:
                case 51:
                case 54:
                case 55:
                case 56:
                case 57:
                    // updateFrequentContacts must run before the write, because it removes the
                    // ci_* keys, and the logs schema has no columns for them.
                    String number = initialValues.getAsString("number");
                    updateFrequentContacts(mContentResolver, initialValues,
                            number);

                    updateLogInfoWithNumber(mContentResolver, initialValues,
                            number);
                    break;

                // No ci_* removal happens here unless the CallerIdSearch4Korea feature is on.
                case 7:
                case 9:
                    number = initialValues.getAsString("number");
                    if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea")) {
                        updateFrequentContacts(mContentResolver, initialValues, number);
                    }
                    updateLogInfoWithNumberAndEmail(mContentResolver, initialValues,
                            initialValues.getAsString("number"));
                    break;

                case 11:
                case 19:
                    updateLogInfoWithNumberAndEmail(mContentResolver, initialValues,
                            initialValues.getAsString("number"));
                    break;

                // IM rows are matched by address, which was copied into number above.
                case 23:
                    updateLogInfoWithIM(mContentResolver, initialValues,
                            initialValues.getAsString("number"));
                    break;

                default:
                    break;
            }

            // The insert works on a copy, so the helper's computed columns reach the row while
            // initialValues keeps what the later logtype, type, date and duration reads and the
            // final event log expect.
            values = new ContentValues(initialValues);

            // Let the insertion helper add its computed columns
            mCallLogInsertionHelper.addComputedValues(values);

            long rowId;
            // call_group rows go to logs_group and so fire none of the logs insert triggers; every
            // other URI writes to logs. InsertHelper returns -1 when the insert fails.
            if (match == 57) {
                rowId = mGroupInserter.insert(values);
            } else {
                rowId = mLogInserter.insert(values);
            }

            // Rows of type 4 are mirrored to the voicemail provider with the same values, except
            // for from_vvm (44) inserts, which are not sent back there.
            if (match != 44) {
                int callType = initialValues.getAsInteger("type");
                if (DBG) Log.secI(TAG, "callType : " + callType);
                if (callType == VOICEMAIL_TYPE) {
                    mContext.getContentResolver().insert(VVM_URI, values);
                }
            }

            /* For Always ROM */
            if (mAlwaysVersion >= 2) {
                // Only logtypes 100, 150, 1000, 1150, 1250, 1300 and 1400 (sent as call_type 1),
                // 500 (2) and 900 (3) produce a record, and any other logtype logs the skip.
                // start_time is date minus duration times 1000: a date of 1,000,000 ms and a
                // duration of 30 give a start of 970,000 ms, and duration is sent as 30000.
                boolean isUpdateContextDb;
                int iAlwaysType = initialValues.getAsInteger("logtype");
                switch (iAlwaysType) {
                    case 100:
                    case 150:
                    case 1000:
                    case 1150:
                    case 1250:
                    case 1300:
                    case 1400:
                        iAlwaysType = 1;
                        isUpdateContextDb = true;
                        break;

                    case 500:
                        iAlwaysType = 2;
                        isUpdateContextDb = true;
                        break;

                    case 900:
                        iAlwaysType = 3;
                        isUpdateContextDb = true;
                        break;

                    default:
                        isUpdateContextDb = false;
                        break;
                }
                if (isUpdateContextDb && isContextDBSupported) {
                    try {
                        final ContentValues cvExchangeCall = new ContentValues();
                        cvExchangeCall.put("app_id", mContext.getPackageName());
                        cvExchangeCall.put("uri", "content://logs/call" + "/" + Long.toString(rowId));
                        cvExchangeCall.put("contact_address", initialValues.getAsString("number"));
                        cvExchangeCall.put("type", initialValues.getAsInteger("type"));
                        cvExchangeCall.put("call_type", Integer.valueOf(iAlwaysType));

                        // Both times are formatted in UTC as yyyy-MM-dd HH:mm:ss.SSS with the US
                        // locale, so the digits do not depend on the device locale.
                        SimpleDateFormat timeFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        timeFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String callStartTime = timeFormatUtc.format(initialValues.getAsLong("date") - (initialValues.getAsLong("duration") * 1000));
                        String stopTime = timeFormatUtc.format(initialValues.getAsLong("date"));
                        cvExchangeCall.put("start_time", callStartTime);
                        cvExchangeCall.put("stop_time", stopTime);
                        cvExchangeCall.put("duration", initialValues.getAsInteger("duration") * 1000);

                        mContext.getContentResolver().insert(ALWAYS_URI, cvExchangeCall);
                    } catch (Exception  e) {
                        // Any exception, including one from a missing date or duration, turns the
                        // static flag off for the rest of the process.
                        isContextDBSupported = false;
                        Log.secE(TAG, "Error while using the ContextProvider");
                        Log.secE(TAG, e.toString());
                    }
                } else {
                    Log.secE(TAG, "isUpdateContextDb :" + isUpdateContextDb + "  isContextDBSupported : " + isContextDBSupported);
                }
            }

            // These notifications run whether or not the row was written. One group of call URIs
            // notifies both allcalls and the CallLog URI, the other call and message URIs notify
            // only allcalls, and notifyChange always follows. Every notification is subject to
            // shouldNotify's batch throttling.
            switch (match) {
                case 13:
                case 20:
                case 35:
                case 43:
                case 51:
                case 54:
                case 55:
                case 56:
                    notifyAllCallsChange(uri);
                    notifyCallChange();
                    break;

                case 7:
                case 9:
                case 14:
                case 16:
                case 17:
                case 40:
                case 44:
                case 57:
                    notifyAllCallsChange(uri);
                    break;

                default:
                    break;
            }
            notifyChange();

            // Only a positive row id counts as success; InsertHelper's -1 falls to the null
            // return.
            if (rowId > 0) {
                if (DBG)
                    Log.secI(TAG, "insert data");

                // Keep only the newest entries of this kind
                switch (match) {
                    // "limit -1 offset 500" selects every matching row after the newest 500, so
                    // 503 call rows lose the 3 oldest; social rows keep 3000. The deletes go
                    // through the resolver, so they take this provider's delete path and its
                    // notifications. The groupid_deleted trigger also removes the group rows of
                    // deleted logs.
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 20:
                    case 35:
                    case 40:
                    case 43:
                    case 44:
                    case 51:
                    case 54:
                    case 55:
                    case 56:
                        mContentResolver.delete(LogsColumn.Logs.CONTENT_URI,
                                "_id in (select _id from logs where logtype=100 OR logtype=500 OR logtype=150 OR logtype=800 OR logtype=900 OR logtype=120 OR logtype=510 OR logtype=1100 OR logtype=1000 OR logtype=1150 OR logtype=950 ORDER BY date DESC limit -1 offset 500)",
                                null);
                        break;
                    case 7:
                    case 9:
                    case 57:
                        mContentResolver.delete(LogsColumn.Logs.CONTENT_URI,
                                "_id in (select _id from logs where logtype=300 OR logtype=200 OR logtype=1350 ORDER BY date DESC limit -1 offset 500)",
                                null);
                        break;

                    case 11:
                    case 19:
                        mContentResolver.delete(LogsColumn.Logs.CONTENT_URI,
                                "_id in (select _id from logs where logtype=400 OR logtype=410 ORDER BY date DESC limit -1 offset 500)",
                                null);
                        break;

                    case 21:
                        mContentResolver.delete(LogsColumn.Logs.CONTENT_URI,
                                "_id in (select _id from logs where logtype=600 ORDER BY date DESC limit -1 offset 3000)",
                                null);
                        break;

                    case 23:
                        mContentResolver.delete(LogsColumn.Logs.CONTENT_URI,
                                "_id in (select _id from logs where logtype=700 ORDER BY date DESC limit -1 offset 500)",
                                null);
                        break;

                    default:
                        break;
                }

                Uri u = ContentUris.withAppendedId(uri, rowId);
                if (initialValues.containsKey("sec_groupid")) {
                    u = u.buildUpon()
                        .appendQueryParameter("sec_groupid",
                                initialValues.getAsString("sec_groupid"))
                        .build();
                }
                return u;
            } else {
                if (DBG)
                    Log.secI(TAG, "insert falled. check input data");
                return null;
            }
        } finally {
           // Runs on every exit, logging the values as changed by validation and lookup.
           EventLogUtil.tryLog(1, System.currentTimeMillis() - startTime, uri,
                    null, null, null, null, initialValues);
        }
    }

    /**
     * Returns the number of rows handled, or -1 for a rejected user, an unsupported URI or an
     * invalid historys row. Only historys, social, the receiver map and call_group are supported.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result = -1;
        int match;

        if ((isRejectedOperation() == false)) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            match = sURIMatcher.match(uri);

            // Starts as the full length and is lowered to the per-URI cap; for example, 700
            // historys rows are cut to 500.
            int nValue_length = values.length;
            switch (match) {
                case 1: // historys
                    db.beginTransaction();
                    try {
                        // Rows past the 500th are not inserted, and the returned count reports
                        // 500.
                        if (values.length > 500) {
                            nValue_length = 500;
                        }

                        int i;
                        for (i = 0; i < nValue_length; i++) {
                            // Any invalid row rolls back the whole batch
                            if (values[i].containsKey("logtype") == false) {
                                Log.secE(TAG, "pleses insert 'logtype'");
                                return -1;
                            }
                            int typeValue = values[i].getAsInteger("logtype");
                            if ((100 == typeValue)
                                    || (150 == typeValue)
                                    || (1300 == typeValue)
                                    || (1250 == typeValue)
                                    || (1400 == typeValue)
                                    || (1350 == typeValue)
                                    || (110 == typeValue)
                                    || (500 == typeValue)
                                    || (800 == typeValue)
                                    || (900 == typeValue)
                                    || (120 == typeValue)
                                    || (510 == typeValue)
                                    || (1100 == typeValue)
                                    || (1000 == typeValue)
                                    || (1150 == typeValue)) {
                                if (values[i].containsKey("duration") == false) {
                                    Log.secE(TAG, "pleses insert 'duration'");
                                    return -1;
                                }

                                if (values[i].containsKey("new") == false) {
                                    values[i].put("new", Integer.valueOf(1));
                                }
                                values[i].put("frequent", Integer.valueOf(1));
                                // Only the phone lookup runs here, with no usage feedback, so any
                                // ci_* keys stay in the values.
                                String number = values[i].getAsString("number");
                                updateLogInfoWithNumber(mContentResolver, values[i],
                                        number);
                            } else if ((400 == typeValue)
                                    || (200 == typeValue)
                                    || (300 == typeValue)
                                    || (600 == typeValue)
                                    || (700 == typeValue)) {
                                if (values[i].containsKey("messageid") == false) {
                                    Log.secE(TAG, "pleses insert 'messageid'");
                                    return -1;
                                }

                                if (values[i].containsKey("sp_type") == false) {
                                    Log.secE(TAG, "insert 'sp_type'");
                                    return -1;
                                }

                                if (400 == typeValue) {
                                    if (values[i].containsKey("new") == false) {
                                        values[i].put("new", "1");
                                    }

                                } else {
                                    values[i].put("new", "1");
                                }

                                values[i].put("duration", Integer.valueOf(0));
                                updateLogInfoWithNumberAndEmail(mContentResolver, values[i],
                                        values[i].getAsString("number"));
                            } else {
                                Log.secE(TAG, "wrong 'logtype'");
                                return -1;
                            }
                            // The result of db.insert is ignored, so a row the database refuses
                            // still counts toward the returned total.
                            db.insert("logs", null, values[i]);
                        }

                        db.setTransactionSuccessful();

                    } finally {
                        db.endTransaction();
                    }
                    notifyChange();
                    // Reports the attempted count; notifyChange fires only on this success path,
                    // not after an early -1.
                    result = nValue_length;
                    break;

                case 21: // sns
                    // Social rows are capped at 3000 and written as given, with no validation,
                    // contact lookup or trimming.
                    if (values.length > 3000) {
                        nValue_length = 3000;
                    }
                    db.beginTransaction();
                    try {
                        int i;
                        for (i = 0; i < nValue_length; i++) {
                            db.insert("logs", null, values[i]);
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    notifyChange();
                    result = nValue_length;
                    break;

                // Receiver map rows are capped at 3000 and send no notification, since no cursor
                // watches that table.
                case 32: // sns_msg_receiver_map
                    if (values.length > 3000) {
                        nValue_length = 3000;
                    }
                    db.beginTransaction();
                    try {
                        int i;
                        for (i = 0; i < nValue_length; i++) {
                            db.insert("sns_msg_receiver_map", null, values[i]);
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    result = nValue_length;
                    break;

                // Runs each row through insert inside one transaction on the helper's database, so
                // the group-id check and lookups apply per row. An exception rolls back the whole
                // batch, while a refused row just yields null and the loop continues. The result
                // is values.length regardless.
                case 57: // call_group
                    db.beginTransaction();
                    try {
                        for (int i = 0; i < nValue_length; i++) {
                            // call insert() so each row gets the contact details
                            insert(uri, values[i]);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    notifyChange();
                    result = values.length;
                    break;

                default:
                    break;
            }
        }
        // Stays -1 for a rejected user or an unsupported URI.
        return result;
    }

    /**
     * Sets the countdown to 40 so that most per-operation notify calls inside the batch are
     * suppressed, as worked through in shouldNotify. The finally block restores -1 and sends one
     * notification each to CallLog, allcalls and the logs URI, even when an operation fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation > operations)
            throws OperationApplicationException {
        try {
            mNotifyCountdownLatch.set(MAX_IGNORE_NOTIFY_COUNT);
            return super.applyBatch(operations);
        } finally {
            mNotifyCountdownLatch.set(DEFAULT_NOTIFY_COUNT_VALUE);
            notifyCallChange();
            notifyAllCallsChange(Uri.parse("content://logs/allcalls"));
            notifyChange();
        }
    }

    /**
     * Returns the number of changed rows, and 0 for a rejected user; unknown codes throw
     * UnsupportedOperationException. Notifications go out only when a row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long startTime = System.currentTimeMillis();
        try {
            if (isRejectedOperation()) {
                return 0;
            }

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            String where;
            int count;
            WhereClause whereClause = null;

            int match = sURIMatcher.match(uri);
            if (DBG)
                Log.secI(TAG, "updated matchedUriId : " + match);
            // For these URIs the URI chooses only the table and the notifications: the caller's
            // selection is used as is, with no logtype filter. call/<id> instead ANDs the id from
            // the path into the selection.
            switch (match) {
                case 1:
                case 7:
                case 9:
                case 11:
                case 13:
                case 14:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 23:
                case 34:
                case 35:
                case 41:
                case 43:
                case 44:
                case 51:
                case 54:
                case 55:
                case 56:
                case 57:
                    where = selection;
                    break;

                case 40:
                    if (CscFeature.getInstance().getEnableStatus("CscFeature_IMS_EnableRCSe")) {
                        where = selection;
                        break;
                    }
                    // fall through
                case 4:
                    where = concatenateWhere(selection, "_id=" + uri.getPathSegments().get(1));
                    break;

                default:
                    throw new UnsupportedOperationException("Cannot update URL: " + uri);
            }

            if (DBG)
                Log.secI(TAG, "updated where : " + where);
            db.beginTransaction();

            // With the AddLogsItem4SearchApp feature on, a new name also refreshes pinyin_name, so
            // the search key follows the name.
            if (CscFeature.getInstance().getEnableStatus("CscFeature_VoiceCall_AddLogsItem4SearchApp")) {
                if (values.getAsString("name") != null) {
                    values.put("pinyin_name", getPinyinSortKey(values.getAsString("name")));
                }
            }

            try {
                // The two duration URIs write their own tables, call_group writes logs_group, and
                // every other URI writes logs.
                if (match == 34) {
                    count = db.update("duration_table", values, where, selectionArgs);
                } else if (match == 41) {
                    count = db.update("duration_table2", values, where, selectionArgs);
                } else if (match == 57) {
                    count = db.update("logs_group", values, where, selectionArgs);
                } else {
                    count = db.update("logs", values, where, selectionArgs);
                    // Only an update that sets logtype to 950 is mirrored to the voicemail
                    // provider. The clause is built after the logs update, inside the same
                    // transaction, from the same where and args. Mode 1 sends the args along, and
                    // mode 2 sends none.
                    if (values.containsKey("logtype")
                            && values.getAsInteger("logtype").intValue() == 950) {
                        whereClause = VVM_WhereClause(uri, where, selectionArgs, null);
                    }
                    if (whereClause != null && whereClause.getUpdateVVM() != 3
                            && match != 44) {
                       if (DBG) {
                            Log.secI(TAG, "updated vvm log, where : " + whereClause.getClause()
                                    + ", matchedUriId : " + match);
                            Log.secI(TAG, "updated vvm log, column, name : " + values.getAsString("name")
                                    + ", number : " + values.getAsString("number"));
                       }
                        mContentResolver.update(VVM_URI, values, whereClause.getClause(),
                                whereClause.getUpdateVVM() == 1 ? selectionArgs : null);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // With no changed row, nothing is notified.
            if (count > 0) {
                switch (match) {
                    case 13:
                    case 20:
                    case 35:
                    case 43:
                    case 51:
                    case 54:
                    case 55:
                    case 56:
                        notifyAllCallsChange(uri);
                        notifyCallChange();
                        break;

                    case 7:
                    case 9:
                    case 16:
                    case 17:
                    case 44:
                    case 57:
                        notifyAllCallsChange(uri);
                        break;

                    default:
                        break;
                }
                notifyChange();
            }
            return count;

        } finally {
            EventLogUtil.tryLog(2, System.currentTimeMillis() - startTime, uri,
                    null, selection, selectionArgs, null, values);
        }
    }

    /**
     * Each URI adds its own logtype condition to the caller's selection before deleting. The
     * call-type URIs also remove matching voicemail rows from the voicemail provider. Returns the
     * number of deleted logs rows, or 0 for a rejected user; unknown codes throw
     * UnsupportedOperationException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long startTime = System.currentTimeMillis();
        try {
            if (isRejectedOperation()) {
                return 0;
            }

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int count;
            int match = sURIMatcher.match(uri);
            // call entries, and SMS/MMS entries whose number is not an e-mail address
            String callFilterCondition = " (logtype=500 OR logtype=800 OR logtype=100 OR logtype=150 OR logtype=120 OR logtype=510 OR logtype=900 OR logtype=110 OR logtype=1100 OR logtype=1000 OR logtype=1150 OR (logs.logtype=200 AND number NOT IN (SELECT number FROM logs WHERE number LIKE '%@%')) OR logtype=300 OR logtype=950 OR logtype=1300 OR logtype=1250 OR logtype=1350 OR logtype=1400)";
            // Built before any delete, while the matching rows and their vvm_id values still
            // exist. It returns null for every URI except historys, call/<id>, call, allcalls,
            // call/del and from_vvm.
            WhereClause whereClause = VVM_WhereClause(uri, selection, selectionArgs, callFilterCondition);

            switch (match) {
                case 1: // historys
                    db.beginTransaction();
                    try {
                        if (DBG)
                            Log.secI(TAG, "delete : " + selection);
                        count = db.delete("logs", selection, selectionArgs);
                        db.setTransactionSuccessful();
                        // The voicemail delete runs after setTransactionSuccessful, so the logs
                        // delete commits even if the voicemail call throws.
                        if (whereClause != null && whereClause.getUpdateVVM() != 3 && match != 44) {
                            mContentResolver.delete(VVM_URI, whereClause.getClause(), null);
                        }
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 11: // email
                    String emailCondition = " (logtype=400)";
                    // The caller's selection is parenthesised before the AND, so an OR inside it
                    // cannot escape the logtype filter; for example, a=1 OR b=2 becomes (a=1 OR
                    // b=2) AND (logtype=400).
                    if (selection != null) {
                        selection = "(" + selection + ") AND" + emailCondition;
                    } else {
                        selection = emailCondition;
                    }
                    db.beginTransaction();
                    try {
                        count = db.delete("logs", selection, selectionArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 19: // email_seven
                    String emailSevenCondition = " (logtype=410)";
                    if (selection != null) {
                        selection = "(" + selection + ") AND" + emailSevenCondition;
                    } else {
                        selection = emailSevenCondition;
                    }
                    db.beginTransaction();
                    try {
                        count = db.delete("logs", selection, selectionArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 20:
                case 44:
                case 51:
                case 55:
                case 56:
                    // concatenateWhere wraps both parts, giving (selection) AND ( call filter ),
                    // or just the call filter when there is no selection.
                    String where = concatenateWhere(selection, callFilterCondition);
                    db.beginTransaction();
                    try {
                        count = db.delete("logs", where, selectionArgs);
                        db.setTransactionSuccessful();
                        if (whereClause != null && whereClause.getUpdateVVM() != 3 && match != 44) {
                            if (DBG)
                                Log.secI(TAG, "CALL_LOG deleted vvm log : " + whereClause.getClause());
                            mContentResolver.delete(VVM_URI, whereClause.getClause(), null);
                        }
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 21: // sns
                    String snsCondition = " (logtype=600)";
                    if (selection != null) {
                        selection = "(" + selection + ") AND" + snsCondition;
                    } else {
                        selection = snsCondition;
                    }
                    db.beginTransaction();
                    try {
                        count = db.delete("logs", selection, selectionArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 22: // allcalls
                    // Unlike the other cases, an empty selection string counts here as no
                    // selection.
                    if (!TextUtils.isEmpty(selection)) {
                        selection = "(" + selection + ") AND" + callFilterCondition;
                    } else {
                        selection = callFilterCondition;
                    }
                    db.beginTransaction();
                    try {
                        count = db.delete("logs", selection, selectionArgs);
                        db.setTransactionSuccessful();
                        if (whereClause != null && whereClause.getUpdateVVM() != 3 && match != 44) {
                            mContentResolver.delete(VVM_URI, whereClause.getClause(), null);
                        }
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 23: // im
                    String imCondition = " (logtype=700)";
                    if (selection != null) {
                        selection = "(" + selection + ") AND" + imCondition;
                    } else {
                        selection = imCondition;
                    }
                    db.beginTransaction();
                    try {
                        if (DBG)
                            Log.secI(TAG, "delete : " + selection);
                        count = db.delete("logs", selection, selectionArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 26: // call/del
                    if (selection != null) {
                        selection = "(" + selection + ") AND" + callFilterCondition;
                    } else {
                        selection = callFilterCondition;
                    }
                    db.beginTransaction();
                    try {
                        count = db.delete("logs", selection, selectionArgs);
                        db.setTransactionSuccessful();
                        if (whereClause != null && whereClause.getUpdateVVM() != 3 && match != 44) {
                            mContentResolver.delete(VVM_URI, whereClause.getClause(), null);
                        }
                    } finally {
                        db.endTransaction();
                    }
                    break;

                case 32: // sns_msg_receiver_map
                    db.beginTransaction();
                    try {
                        count = db.delete("sns_msg_receiver_map", selection, selectionArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;

                // Deletes from logs_group only; removing group rows fires no trigger and sends
                // only notifyChange.
                case 57: // call_group
                    db.beginTransaction();
                    try {
                        if (DBG)
                            Log.secI(TAG, "delete : " + selection);
                        count = db.delete("logs_group", selection, selectionArgs);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    break;

                default:
                    throw new UnsupportedOperationException("Cannot delete that URL: " + uri);
            }
            // Call and message URIs also notify allcalls and CallLog when a row was deleted.
            if (count > 0) {
                switch (match) {
                    case 7:
                    case 9:
                    case 13:
                    case 20:
                    case 22:
                    case 26:
                    case 43:
                    case 44:
                    case 51:
                    case 54:
                    case 55:
                    case 56:
                        notifyAllCallsChange(uri);
                        notifyCallChange();
                        break;

                    default:
                        break;
                }
                notifyChange();
            }
            return count;

        } finally {
            EventLogUtil.tryLog(3, System.currentTimeMillis() - startTime, uri,
                    null, selection, selectionArgs, null, null);
        }

    }

    /**
     * Builds the where clause for the voicemail provider from a logs selection restricted to type
     * 4. Either the clause is forwarded as text, or it is turned into an explicit list of vvm_id
     * values read from logs. Returns null for URIs it does not handle.
     */
    private WhereClause VVM_WhereClause(Uri uri, String selection, String[] selectionArgs, String addedSelection) {
        int match = sURIMatcher.match(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String vvm_where = null;
        StringBuilder updateVVM_where = new StringBuilder();
        if (DBG) Log.secI(TAG, "VVM_WhereClause match : " + match + ", selection : " + selection
                + ", addedSelection : " + addedSelection);
        // historys gets only the type test; the other accepted codes are combined with
        // addedSelection below.
        switch (match) {
            case 1:
                if (!TextUtils.isEmpty(selection)) {
                    vvm_where = "(" + selection + ") AND type = 4";
                } else {
                    vvm_where = "type = 4";
                }
                break;
            case 4:
            case 20:
            case 22:
            case 26:
            case 44:
                break;
            default:
                return null;
        }

        // The four branches cover the combinations of selection and addedSelection; for example,
        // number=? with the call filter gives (number=?) AND (call filter) AND type = 4.
        if (match != 1) {
            if (!TextUtils.isEmpty(selection) && !TextUtils.isEmpty(addedSelection)) {
                vvm_where = "(" + selection + ") AND" + addedSelection + " AND type = 4";
            } else if (TextUtils.isEmpty(selection) && TextUtils.isEmpty(addedSelection)) {
                vvm_where = "type = 4";
            } else if (!TextUtils.isEmpty(selection)){
                vvm_where = "(" + selection + ") AND type = 4";
            } else {
                vvm_where = addedSelection + " AND type = 4";
            }
       }

        if (DBG) Log.secI(TAG, "VVM_WhereClause vvm_where : " + vvm_where);
        WhereClause clause = null;
        // A where that already mentions vvm_id is forwarded as text: mode 1 when there are args to
        // send with it, mode 2 otherwise.
        if (vvm_where.contains("vvm_id")) {
            clause = new WhereClause(vvm_where, selectionArgs == null ? 2 : 1);
        } else {
            // Otherwise the vvm_id values of the matching logs rows become an explicit id list:
            // vvm_id 5 and 9 give _id in (5,9) with mode 2. No match gives an empty clause with
            // mode 3, which callers skip.
            Cursor c = db.query("logs", new String[] { "vvm_id" }, vvm_where,
                    selectionArgs, null, null, null, null);
            int index = 0;
            if (DBG) Log.secI(TAG, "VVM_WhereClause query vvm_count : " + c.getCount());
            if (c.moveToFirst()) {
                updateVVM_where.append("_id in (");
                do {
                    if (DBG) Log.secI(TAG, "VVM query vvm_id : " + c.getString(0));
                    updateVVM_where.append(c.getString(0));
                    index++;
                    if (index < c.getCount()) {
                        updateVVM_where.append(",");
                    } else if (index == c.getCount()) {
                        updateVVM_where.append(")");
                    }
                }while (c.moveToNext());
            }
            c.close();
            if (DBG) Log.secI(TAG, "VVM_WhereClause delete/update where : " + updateVVM_where.toString());
            clause = new WhereClause(updateVVM_where.toString(), index > 0 ? 2 : 3);
        }
        return clause;
    }

    /**
     * Examples: ("a=1", "b=2") gives (a=1) AND (b=2); ("a=1", null) gives a=1; (null, "b=2") gives
     * b=2; and when the first is empty, the second is returned as is.
     */
    public static String concatenateWhere(String a, String b) {
        if (!TextUtils.isEmpty(a)) {
            if (TextUtils.isEmpty(b)) {
                b = a;
            } else {
                b = "(" + a + ") AND (" + b + ")";
            }
        }
        return b;
    }

    /**
     * Sends call usage feedback for the caller-id contact given in the ci_* values,
     * and removes those values.
     */
    public static ContentValues updateFrequentContacts(ContentResolver cr,
            ContentValues values, String number) {
        Cursor cursor = null;

        long ciPerson_id = 0L;
        String ciNormalizedNumber = null;
        String ciPhoneNumber = null;
        // The three ci_* keys are read and removed before the type check, so they are gone whether
        // or not feedback is sent.
        if (values.containsKey("ci_person_id")) {
                ciPerson_id = values.getAsLong("ci_person_id");
                values.remove("ci_person_id");
        }
        if (values.containsKey("ci_normalizedNumber")) {
                ciNormalizedNumber = values.getAsString("ci_normalizedNumber");
                values.remove("ci_normalizedNumber");
        }
        if (values.containsKey("ci_phoneNumber")) {
                ciPhoneNumber = values.getAsString("ci_phoneNumber");
                values.remove("ci_phoneNumber");
        }

        // Feedback is sent for rows of type 2, or for any type when
        // FREQUENT_UPDATE_ONLY_OUTGOING_CALL is false, and only with a positive ci_person_id. The
        // data row is found by contact id plus normalized number, or by contact id plus raw number
        // with the CallerIdSearch4Korea feature, or otherwise through PhoneLookup filtered to that
        // id.
        if (values.getAsInteger("type").intValue() == 2
                || !FREQUENT_UPDATE_ONLY_OUTGOING_CALL) {
            if (ciPerson_id > 0) {
                if (ciNormalizedNumber != null) {
                    Log.i(TAG, "updateFrequentContacts, ciNormalizedNumber exists");
                    String normalizedPhoneNumber = ciNormalizedNumber;
                    cursor = cr.query(Phone.CONTENT_URI, new String[] { Phone._ID },
                            Phone.CONTACT_ID + " =? AND " + Phone.NORMALIZED_NUMBER + " =?",
                            new String[] {
                                    String.valueOf(ciPerson_id), normalizedPhoneNumber
                            }, null);
                } else {
                    Log.i(TAG, "updateFrequentContacts, ciNormalizedNumber is nothing");
                    String phoneNumber = number;
                    // ci_phoneNumber, when present, replaces the logged number for this lookup.
                    if (ciPhoneNumber != null) {
                        phoneNumber = ciPhoneNumber;
                    }

                    if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea")) {
                        cursor = cr.query(Phone.CONTENT_URI, new String[] { Phone._ID },
                                Phone.CONTACT_ID + " =? AND " + Phone.NUMBER + " =?", new String[] {
                                        String.valueOf(ciPerson_id), phoneNumber
                                }, null);
                    } else {
                        cursor = cr.query(
                                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                                        Uri.encode(phoneNumber)),
                                new String[] {
                                        PhoneLookup.DATA_ID
                                }, PhoneLookup._ID + "=? ", new String[] {
                                    String.valueOf(ciPerson_id)
                                },
                                null);
                    }
                }

                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                            Log.i(TAG, "updateFrequentContacts, update frequent");
                            // The first matching data id goes into the feedback URI path with
                            // usage type call, and the empty update on that URI is what records
                            // the usage.
                            Uri feedbackUri = ContactsContract.DataUsageFeedback.FEEDBACK_URI
                                    .buildUpon()
                                    .appendPath(cursor.getString(0))
                                    .appendQueryParameter(ContactsContract.DataUsageFeedback.USAGE_TYPE,
                                            ContactsContract.DataUsageFeedback.USAGE_TYPE_CALL)
                                    .build();
                            cr.update(feedbackUri, new ContentValues(), null, null);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } else {
            Log.i(TAG, "updateFrequentContacts, not update frequent");
        }

        return values;
    }
 
   /**
    * Fills in the contact details of a log entry, looked up by phone number.
    */
    public static ContentValues updateLogInfoWithNumber(ContentResolver cr, ContentValues value, String number) {
        Cursor phonesCursor = null;
        Cursor rawCursor = null;

        try {
            // The first phone_lookup_with_profile match supplies the details, read by position
            // from PHONES_PROJECTION: column 0 goes to contactid, 1 to name, 2 to numbertype, 3 to
            // numberlabel, and 5 is the lookup key.
            phonesCursor = cr.query(Uri.withAppendedPath(Uri.withAppendedPath(
                    ContactsContract.AUTHORITY_URI, "phone_lookup_with_profile"),
                    Uri.encode(number)),
                    LogsColumn.Logs.PHONES_PROJECTION, null, null, null);

            // contactid is NOT NULL in the schema, and it is set on every path: to the match, or
            // to 0 when there is no match, no cursor or an exception. Name and the other caller
            // columns are left alone when nothing matches.
            if (phonesCursor != null) {
                if (phonesCursor.getCount() > 0) {

                    phonesCursor.moveToFirst();

                    value.put("contactid",
                            Long.valueOf(phonesCursor.getLong(0)));
                    value.put("name", phonesCursor.getString(1));
                    value.put("numberlabel", phonesCursor.getString(3));
                    value.put("numbertype",
                            Integer.valueOf(phonesCursor.getInt(2)));
                    value.put("lookup_uri", "content://com.android.contacts/contacts/lookup/"
                            + phonesCursor.getString(5) + "/"
                            + phonesCursor.getLong(0));

                    if (CscFeature.getInstance().getEnableStatus("CscFeature_VoiceCall_AddLogsItem4SearchApp")) {
                        value.put("pinyin_name", getPinyinSortKey(phonesCursor.getString(1)));
                    }

                    //get raw contact id
                    rawCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
                            ContactsContract.Data.RAW_CONTACT_ID
                    }, ContactsContract.Data.DATA1 + "=?", new String[] { number }, null);
                
                    // Takes the first data row whose DATA1 equals the number exactly; with no such
                    // row, raw_contact_id keeps whatever the caller gave.
                    if (rawCursor != null) {
                        if (rawCursor.getCount() > 0) {
                            rawCursor.moveToFirst();
                            value.put("raw_contact_id",
                                    Long.valueOf(rawCursor.getLong(0)));
                        }
                        rawCursor.close();
                    }
                } else {
                    // if no contact in the contacts for this number
                    value.put("contactid", Integer.valueOf(0));
                    if (value.containsKey("raw_contact_id")) {
                        value.remove("raw_contact_id");
                    }
                }
                phonesCursor.close();
            } else {
                // if no contact in the contacts for this number
                value.put("contactid", Integer.valueOf(0));
                if (value.containsKey("raw_contact_id")) {
                    value.remove("raw_contact_id");
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the row is marked as having no contact, so the insert
            // still goes ahead.
            e.printStackTrace();

            if (phonesCursor != null)
                phonesCursor.close();
            if (rawCursor != null)
                rawCursor.close();

            // if no contact in the contacts for this number
            value.put("contactid", Integer.valueOf(0));
        
            if (value.containsKey("raw_contact_id")) {
                value.remove("raw_contact_id");
            }
        }
        return value;
    }

   /**
    * Fills in the contact details of a log entry, looked up by phone number
    * and then by e-mail address.
    */
    public static ContentValues updateLogInfoWithNumberAndEmail(ContentResolver cr,
            ContentValues value, String number) {
        Cursor phonesCursor = null;
        Cursor rawCursor = null;
        Cursor emailCursor = null;
        Cursor contactCursor = null;

        try {
            // A phone match returns early with id, name, label and type. Otherwise the number is
            // tried as an e-mail address, and a match there sets only name and contactid, plus
            // raw_contact_id when found.
            phonesCursor = cr.query(Uri
                    .withAppendedPath(
                            Uri.withAppendedPath(ContactsContract.AUTHORITY_URI,
                                    "phone_lookup_with_profile"),
                            Uri.encode(number)),
                    LogsColumn.Logs.PHONES_PROJECTION, null, null, null);

            if (phonesCursor != null) {
                if (phonesCursor.getCount() > 0) {
                    phonesCursor.moveToFirst();

                    long id = phonesCursor.getLong(0);
                    String name = phonesCursor.getString(1);
                    int numberType = phonesCursor.getInt(2);
                    String label = phonesCursor.getString(3);

                    value.put("contactid", Long.valueOf(id));
                    value.put("name", name);
                    value.put("numberlabel", label);
                    value.put("numbertype", Integer.valueOf(numberType));

                    // get raw contact id
                    rawCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
                            ContactsContract.Data.RAW_CONTACT_ID
                    }, ContactsContract.Data.DATA1 + "=?", new String[] { number }, null);

                    if (rawCursor != null) {
                        if (rawCursor.getCount() > 0) {
                            rawCursor.moveToFirst();
                            value.put("raw_contact_id",
                                    Long.valueOf(rawCursor.getLong(0)));
                        }
                        rawCursor.close();
                    }
                    phonesCursor.close();
                    return value;
                }
                phonesCursor.close();
            }

            // no contact for this number, search contact with email
            emailCursor = cr.query(
                    Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                            Uri.encode(number)),
                    LogsColumn.Logs.EMAIL_PROJECTION,
                    null, null, null);

            // Email row column 0 is the contact id and column 1 its lookup key; together they
            // build a lookup URI, and column 1 of the contact row gives the name.
            if (emailCursor != null) {
                if (emailCursor.getCount() > 0) {
                    emailCursor.moveToFirst();

                    long id = emailCursor.getLong(0);
                    String lookupkey = emailCursor.getString(1);
                    Uri uri = ContactsContract.Contacts.getLookupUri(id, lookupkey);
                    contactCursor = cr.query(uri, LogsColumn.Logs.CONTACT_PROJECTION, null, null, null);

                    if (contactCursor != null) {
                        if (contactCursor.getCount() > 0) {
                            String name;

                            contactCursor.moveToFirst();
                            name = contactCursor.getString(1);
                            value.put("name", name);
                            value.put("contactid", Long.valueOf(id));

                            // get raw contact id
                            rawCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
                                    ContactsContract.Data.RAW_CONTACT_ID
                            }, ContactsContract.Data.DATA1 + "=?", new String[] { number }, null);
                            if (rawCursor != null) {
                                if (rawCursor.getCount() > 0) {
                                    rawCursor.moveToFirst();
                                    value.put("raw_contact_id",
                                            Long.valueOf(rawCursor.getLong(0)));
                                }
                                rawCursor.close();
                            }

                            contactCursor.close();
                            emailCursor.close();
                            return value;
                        } else {
                            // if no contact in the contacts for this number
                            value.put("contactid", Integer.valueOf(0));
                            if (value.containsKey("raw_contact_id")) {
                                value.remove("raw_contact_id");
                            }
                        }
                        contactCursor.close();
                    } else {
                        // if no contact in the contacts for this number
                        value.put("contactid", Integer.valueOf(0));
                        if (value.containsKey("raw_contact_id")) {
                            value.remove("raw_contact_id");
                        }
                    }
                } else {
                    // if no contact in the contacts for this number
                    value.put("contactid", Integer.valueOf(0));
                    if (value.containsKey("raw_contact_id")) {
                        value.remove("raw_contact_id");
                    }
                }
                emailCursor.close();
            } else {
                // if no contact in the contacts for this number
                value.put("contactid", Integer.valueOf(0));
                if (value.containsKey("raw_contact_id")) {
                    value.remove("raw_contact_id");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (phonesCursor != null)
                phonesCursor.close();

            if (rawCursor != null)
                rawCursor.close();

            if (emailCursor != null)
                emailCursor.close();

            if (contactCursor != null)
                contactCursor.close();

            // if no contact in the contacts for this number
            value.put("contactid", Integer.valueOf(0));
            if (value.containsKey("raw_contact_id")) {
                value.remove("raw_contact_id");
            }
        }
        return value;
    }

    /**
     * Fills in the contact details of a log entry, looked up by IM address.
     */
    public static ContentValues updateLogInfoWithIM(ContentResolver cr,
            ContentValues value, String address) {
        Cursor IMCursor = null;
        Cursor contactCursor = null;
        Cursor rawCursor = null;

        try {
            // Looks up the address through the contacts email_im lookup path and takes contact_id
            // from the first match.
            IMCursor = cr.query(
                    Uri.withAppendedPath(
                            Uri.parse("content://com.android.contacts/data/email_im/lookup/"),
                            Uri.encode(address)),
                    new String[] {
                        "contact_id"
                    }, null, null, null);

            if (IMCursor != null) {
                if (IMCursor.getCount() > 0) {

                    IMCursor.moveToFirst();

                    long id = IMCursor.getLong(0);
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(id));
                    contactCursor = cr.query(uri, LogsColumn.Logs.CONTACT_PROJECTION, null, null, null);

                    if (contactCursor != null) {
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToFirst();
                            String name = contactCursor.getString(1);
                            value.put("name", name);
                            value.put("contactid", Long.valueOf(id));

                            // get raw contact id
                            rawCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
                                ContactsContract.Data.RAW_CONTACT_ID
                                }, ContactsContract.Data.DATA1 + "=?", new String[] { address }, null);
                            if (rawCursor != null) {
                                if (rawCursor.getCount() > 0) {
                                    rawCursor.moveToFirst();
                                    value.put("raw_contact_id", Long.valueOf(rawCursor.getLong(0)));
                                }
                                rawCursor.close();
                            }

                            contactCursor.close();
                            IMCursor.close();
                            return value;
                        } else {
                            // if no contact in the contacts for this number
                            value.put("contactid", Integer.valueOf(0));
                            // Unlike the two phone-based lookups, a failed match also removes
                            // name, numberlabel and numbertype, so caller-supplied details are not
                            // stored for an unknown address.
                            if (value.containsKey("name")) {
                                value.remove("name");
                            }
                            if (value.containsKey("numberlabel")) {
                                value.remove("numberlabel");
                            }
                            if (value.containsKey("numbertype")) {
                                value.remove("numbertype");
                            }
                            if (value.containsKey("raw_contact_id")) {
                                value.remove("raw_contact_id");
                            }
                        }
                        contactCursor.close();
                    } else {
                        // if no contact in the contacts for this number
                        value.put("contactid", Integer.valueOf(0));
                        if (value.containsKey("name")) {
                            value.remove("name");
                        }
                        if (value.containsKey("numberlabel")) {
                            value.remove("numberlabel");
                        }
                        if (value.containsKey("numbertype")) {
                            value.remove("numbertype");
                        }
                        if (value.containsKey("raw_contact_id")) {
                            value.remove("raw_contact_id");
                        }
                    }
                } else {
                    // if no contact in the contacts for this number
                    value.put("contactid", Integer.valueOf(0));
                    if (value.containsKey("name")) {
                        value.remove("name");
                    }
                    if (value.containsKey("numberlabel")) {
                        value.remove("numberlabel");
                    }
                    if (value.containsKey("numbertype")) {
                        value.remove("numbertype");
                    }
                }
                IMCursor.close();
            } else {
                // if no contact in the contacts for this number
                value.put("contactid", Integer.valueOf(0));
                if (value.containsKey("name")) {
                    value.remove("name");
                }
                if (value.containsKey("numberlabel")) {
                    value.remove("numberlabel");
                }
                if (value.containsKey("numbertype")) {
                    value.remove("numbertype");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (IMCursor != null)
                IMCursor.close();
            if (rawCursor != null)
                rawCursor.close();

            if (contactCursor != null)
                contactCursor.close();

            // if no contact in the contacts for this number
            value.put("contactid", Integer.valueOf(0));
            if (value.containsKey("raw_contact_id")) {
                value.remove("raw_contact_id");
            }
        }
        return value;
    }

    public String getProperty(String key, String defaultValue) {
        return getProperty(mDbHelper.getReadableDatabase(), key, defaultValue);
    }

    /**
     * Reads one value from the properties key/value table; a missing key and a stored null both
     * return defaultValue.
     */
    public String getProperty(SQLiteDatabase db, String key, String defaultValue) {
        Cursor cursor = db.query("properties",
                new String[] {
                    "property_value"
                },
                "property_key=?", new String[] {
                    key
                }, null, null, null);
        String value = null;
        try {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return value != null ? value : defaultValue;
    }

    public void setProperty(String key, String value) {
        setProperty(mDbHelper.getWritableDatabase(), key, value);
    }

    /**
     * replace inserts or overwrites the row with this property_key, which is the primary key, so
     * each key holds one value.
     */
    private void setProperty(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("property_key", key);
        values.put("property_value", value);
        db.replace("properties", null, values);
    }

    /**
     * Outside a batch the counter is -1 and every call returns true. In a batch that starts at 40,
     * calls 1 to 40 count down to 0 and return false. Call 41 resets the counter to 40 and returns
     * true, so one notification in every 41 gets through.
     */
    private boolean shouldNotify() {
        boolean result = true;
        if (mNotifyCountdownLatch.get() > 0) {
            mNotifyCountdownLatch.addAndGet(-1);
            result = false;
        } else if (mNotifyCountdownLatch.get() == 0) {
            mNotifyCountdownLatch.set(MAX_IGNORE_NOTIFY_COUNT);
        }
        return result;
    }

    /**
     * The calling identity is cleared so the notification is sent as this provider rather than as
     * the binder caller, and it is restored afterwards.
     */
    protected void notifyChange() {
        if (shouldNotify()) {
            final long token = Binder.clearCallingIdentity();
            getContext().getContentResolver().notifyChange(LogsColumn.Logs.CONTENT_URI, null, false);
            Binder.restoreCallingIdentity(token);
        }
    }

    protected void notifyCallChange() {
        if (shouldNotify()) {
            final long token = Binder.clearCallingIdentity();
            getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null, false);
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * The URI that caused the change can opt out with not_notifyAllCallsChange; a countdown slot
     * is used even when the parameter then suppresses the notification.
     */
    protected void notifyAllCallsChange(Uri originatedUri) {
        if (shouldNotify()) {
            boolean isNotNotifyAllCallsChange = readBooleanQueryParameter(originatedUri,
                    "not_notifyAllCallsChange", false);

            if (!isNotNotifyAllCallsChange) {
                final long token = Binder.clearCallingIdentity();
                getContext().getContentResolver().notifyChange(Uri.parse("content://logs/allcalls"), null, false);
                Binder.restoreCallingIdentity(token);
            }
        }
    }

    /**
     * Any value other than exactly 0 or false counts as true; for example,
     * a=1&not_notifyAllCallsChange=1 gives true, =0 or =FALSE gives false, and a missing parameter
     * gives the default.
     */
    static boolean readBooleanQueryParameter(Uri uri, String parameter, boolean defaultValue) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return defaultValue;
        }

        // indexOf finds the first occurrence of the name anywhere in the encoded query, and the
        // value check starts right after it.
        int index = query.indexOf(parameter);
        if (index == -1) {
            return defaultValue;
        }

        index += parameter.length();

        return !matchQueryParameter(query, index, "=0", false)
                && !matchQueryParameter(query, index, "=false", true);
    }

    /**
     * True when value sits at index and is followed by the end of the query or &: in x=0&y the =0
     * matches, but in x=01 it does not.
     */
    private static boolean matchQueryParameter(String query, int index,
            String value, boolean ignoreCase) {

        int length = value.length();
        return query.regionMatches(ignoreCase, index, value, 0, length)
                && (query.length() == index + length || query.charAt(index + length) == '&');
    }

    /**
     * For each token, a pinyin token contributes "target source" and any other token just its
     * source, all joined by spaces. For two pinyin tokens with targets wang and fang and sources
     * S1 and S2, the result starts "wang S1 fang S2". With no tokens, the name is returned
     * unchanged.
     */
    public static String getPinyinSortKey(String displayName) {
        ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().getTokens(displayName);
        if (tokens != null && tokens.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (HanziToPinyin.Token token : tokens) {
                if (HanziToPinyin.Token.PINYIN == token.type) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(token.target);
                    sb.append(' ');
                    sb.append(token.source);
                } else {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(token.source);
                }
            }

            // Adds, for each suffix of at least two tokens, the joined targets, the joined sources
            // and the first letters of the targets, so the example above gains " wangfang S1S2
            // wf".
            for(int i =0 ;i<tokens.size()-1;i++){
                String pinyin ="";
                String hanzi ="";
                String firstpinyin ="";
                for(int j =i ; j<tokens.size(); j++){
                    pinyin  += tokens.get(j).target;
                    hanzi  += tokens.get(j).source;
                    firstpinyin += tokens.get(j).target.substring(0,1);
                }
                sb.append(' ');
                sb.append(pinyin);
                sb.append(' ');
                sb.append(hanzi);
                sb.append(' ');
                sb.append(firstpinyin);
            }
            displayName = sb.toString();
        }
        return displayName;
    }

    /**
     * Queues the owner user's log entries that are missing here. Does nothing for the
     * owner user and for managed profiles.
     */
    private void syncEntriesFromPrimaryUser(UserManager userManager) {
        int currentUserHandle = userManager.getUserHandle();
        if (currentUserHandle != 0
                && !userManager.getUserInfo(currentUserHandle).isManagedProfile()) {
            // Only rows dated after the stored sync time are read, newest first, so that
            // copyEntriesFromCursor can take the newest date from the first row.
            long lastSyncTime = getLastSyncTime();
            Uri contentUri = ContentProvider.maybeAddUserId(Uri.parse("content://logs/call"), 0);
            Cursor cursor = getContext().getContentResolver().query(contentUri,
                    CALL_LOG_SYNC_PROJECTION, EXCLUDE_VOICEMAIL_SELECTION
                            + " AND date> ? AND (logtype = 300 OR logtype = 200 OR logtype = 400 OR logtype = 100 OR logtype IS NULL  ) ",
                    new String[] {String.valueOf(lastSyncTime)}, "date DESC");
            if (cursor != null) {
                try {
                    long lastSyncedEntry = copyEntriesFromCursor(cursor);
                    // The new high-water mark is stored as soon as the rows are queued, before the
                    // delayed inserts run.
                    if (lastSyncedEntry > lastSyncTime) {
                        setLastTimeSynced(lastSyncedEntry);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Queues every row of the cursor that is not yet in the logs table for insertion.
     * @return The date of the first row in the cursor, the newest.
     */
    long copyEntriesFromCursor(Cursor cursor) {
        long latestEntryTime = 0;
        ContentValues values = new ContentValues();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // The transaction wraps only the existence queries; nothing is written here.
        db.beginTransaction();
        try {
            String[] args = new String[2];
            // Rewinds so that a cursor whose position was already moved still yields every row.
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // Obtain the create time and phone number which uniquely identifies the entry.
                String createTime = values.getAsString("date");
                String number = values.getAsString("number");
                // Rows missing date or number are skipped. The newest date comes only from the
                // first row, so if that row lacks either value, or its date is not a number, the
                // result is 0 and the caller keeps its old sync time.
                if (createTime != null && number != null) {
                    if (cursor.isFirst()) {
                        try {
                            latestEntryTime = Long.valueOf(createTime);
                        } catch (NumberFormatException e) {
                            Log.secE(TAG, "Call log entry does not contain valid start time: "
                                            + createTime);
                        }
                    }
                    // Check whether the entry exists.
                    args[0] = createTime;
                    args[1] = number;
                    // Deduplicates by exact date and number against the local logs; for example,
                    // an owner row with date 1000 and number 555 is skipped if a local row has
                    // both. A copy is queued because values is cleared and reused for each row.
                    if (DatabaseUtils.queryNumEntries(db, "logs",
                            "date = ? AND number = ?", args) <= 0) {
                        // Entry does not exist, queue it for insertion.
                        needInsert.add(new ContentValues(values));
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return latestEntryTime;
    }

    /**
     * Get the create time of the last entry synced.
     */
    private long getLastSyncTime() {
        // 0 when the property is missing or not a number, so the first sync reads every owner row
        // with a date after 0.
        long lastSync = 0;
        try {
            lastSync = Long.valueOf(getProperty("call_log_last_synced", "0"));
        } catch (NumberFormatException e) {
            // Keep 0 when the stored value is not a number.
        }
        return lastSync;
    }

    /**
     * Set the create time of the last entry synced.
     */
    private void setLastTimeSynced(long lastSyncedTime) {
        setProperty("call_log_last_synced", String.valueOf(lastSyncedTime));
    }

    /**
     * Returns one more than the largest sec_groupid in logs, as a string, for example "8" when the
     * largest is 7. With no grouped rows MAX gives null, getLong reads 0, and the result is "1".
     */
    public String getNextGroupId() {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select MAX(sec_groupid +1 ) from logs where sec_groupid is not null", null);
  
        String newGroupId = "1";

        // The aggregate yields at most one row, so the loop runs once.
        while (c.moveToNext()) {
            newGroupId = c.getLong(0) == 0 ? "1" : c.getLong(0) + "";
        }
        c.close();
        return newGroupId;
    }

   /**
    * Returns true when a non-owner user has the outgoing calls restriction;
    * the provider then ignores reads and writes.
    */
    public boolean isRejectedOperation() {
        boolean result = false;

        // Once the handle is known to be 0 the answer is always false; -1 does not short-circuit,
        // so users without the restriction are checked again on every call.
        if (currentUserHandle == 0) {
            return result;
        }

        try {
            if (userManager == null) {
                userManager = UserUtils.getUserManager(mContext);
            }
            if (userManager != null) {
                boolean res = userManager.hasUserRestriction(UserManager.DISALLOW_OUTGOING_CALLS);

                // The handle is read only when the restriction is present; for the owner it
                // becomes 0, which fixes every later result at false.
                if (res) {
                    currentUserHandle = userManager.getUserHandle();
                    if (currentUserHandle != 0) {
                        result = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Dropping the cached manager makes the next call fetch it again; this call returns
            // false.
            userManager = null;
        }

        return result;
    }

      /**
       * Starts or stops EmptyService on request of the caller.
       */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if(enableFakeEmptyServiceForImportVcardExportVcard){
            // method and arg are compared without regard to case; any other pair does nothing, and
            // null is returned in every case.
            if ("EmptyService".equalsIgnoreCase(method) && "start".equalsIgnoreCase(arg)) {
                mContext.startService(new Intent(mContext, EmptyService.class));
            } else if ("EmptyService".equalsIgnoreCase(method) && "stop".equalsIgnoreCase(arg)) {
                mContext.stopService(new Intent(mContext, EmptyService.class));
            }
        }
        return null;
    }

    /**
     * Where clause for the visual voicemail provider. Update mode: 1 = use the caller's
     * selection args, 2 = clause without args, 3 = nothing to update.
     */
    private static class WhereClause {
        private final String mVVM_where;
        private final int mUpdateVVM;

        public WhereClause(String vvm_where, int updateVVM) {
            mVVM_where = vvm_where;
            mUpdateVVM = updateVVM;
        }

        public final String getClause() {
            return mVVM_where;
        }

        /**
         * Logs the mode under DBG each time it is read, which the callers do more than once per
         * check.
         */
        public final int getUpdateVVM() {
            if (DBG) {
                Log.secI(TAG, "WhereClause getUpdateVVM : " + mUpdateVVM);
            }
            return mUpdateVVM;
        }
    }

    /**
     * Opens logs.db at schema version 74. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade for an older version, so a schema change needs both a create statement and an
     * upgrade step that ends at the new version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Sets the static SIM flags as a side effect: a CTC product turns CTC_DUOS_SUPPORT on
            // and DSDS_SUPPORT off, before onCreate picks the duration schema.
            super(context, "logs.db", null, 74);
            if (isCtcDuosSupport()) {
                CTC_DUOS_SUPPORT = true;
                DSDS_SUPPORT = false;
            }
        }

        /**
         * Creates the logs or logs_group table with its indexes, and the trigger that
         * removes group entries when a log is deleted.
         */
        public void createLogsNGroupTable(SQLiteDatabase db, String targetTable) {

            // Both tables get the same columns, except that logs_group requires sec_groupid. A new
            // column here also needs an onUpgrade step for logs, after which
            // cloneGroupTableFromLogs copies it into logs_group.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + targetTable + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,number TEXT,sim_id INTEGER,address TEXT,"
                    + "presentation INTEGER NOT NULL DEFAULT 1,date INTEGER,duration INTEGER,type INTEGER,"
                    + "new INTEGER,name TEXT,numbertype INTEGER,numberlabel TEXT,voicemail_uri TEXT,"
                    + "is_read INTEGER,countryiso TEXT,geocoded_location TEXT,lookup_uri TEXT,"
                    + "matched_number TEXT,normalized_number TEXT,photo_id INTEGER NOT NULL DEFAULT 0,"
                    + "formatted_number TEXT,messageid TEXT,logtype INTEGER NOT NULL,frequent INTEGER,"
                    + "contactid INTEGER NOT NULL,raw_contact_id INTEGER,m_subject TEXT,m_content TEXT,"
                    + "sns_tid TEXT,sns_pkey TEXT,account_name TEXT,account_id TEXT,sns_receiver_count TEXT,"
                    + "sp_type TEXT,e164_number TEXT,cnap_name TEXT,cdnip_number TEXT, service_type INTEGER, "
                    + "country_code TEXT,cityid TEXT,fname TEXT,lname TEXT,bname TEXT,simnum INTEGER,"
                    + "sdn_alpha_id TEXT,real_phone_number TEXT,call_out_duration INTEGER,reject_flag INTEGER,"
                    + "pinyin_name TEXT,_data TEXT,has_content INTEGER,mime_type TEXT,source_data TEXT,"
                    + "source_package TEXT,state INTEGER,remind_me_later_set INTEGER,dormant_set INTEGER,"
                    + "vvm_id INTEGER,data_usage TEXT,features TEXT,subscription_component_name TEXT,"
                    + "subscription_id TEXT,transcription TEXT,sub_id INTEGER DEFAULT -1,sec_custom1 TEXT,"
                    + "sec_custom2 TEXT,sec_custom3 TEXT,photoring_uri TEXT,spam_report INTEGER,sec_record TEXT,"
                    + "sec_groupid INTEGER " + ("logs_group".equalsIgnoreCase(targetTable) ? " NOT NULL " : "") + ", "
                    + "callplus TEXT, "
                    + "sec_line_status TEXT "
                    + ");");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + targetTable + "_contact_id ON " + targetTable
                            + " (contactid);");

            db.execSQL("CREATE INDEX IF NOT EXISTS " + targetTable + "_message_id ON " + targetTable
                        + " (messageid);");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + targetTable + "_log_type ON " + targetTable
                        + " (logtype);");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + targetTable + "_sec_groupid ON " + targetTable
                        + " (sec_groupid);");

            // Always created on logs, whichever table is being built, and IF NOT EXISTS makes the
            // second call do nothing. Deleting a logs row removes every logs_group row with the
            // same sec_groupid; when that id is null, the comparison matches nothing.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS groupid_deleted BEFORE DELETE ON logs BEGIN  DELETE FROM logs_group WHERE sec_groupid=OLD.sec_groupid; END;");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Key/value store; the owner sync keeps its last synced time under
            // call_log_last_synced.
            db.execSQL("CREATE TABLE properties (property_key TEXT PRIMARY KEY, property_value TEXT );");

            // Logs table
            createLogsNGroupTable(db, "logs");

            // Group History
            createLogsNGroupTable(db, "logs_group");

            // Receiver rows for social messages, joined to logs through message_id by the
            // search_log query.
            db.execSQL("CREATE TABLE sns_msg_receiver_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,message_id INTEGER,receiver_id TEXT,receiver_name TEXT);");

            //duration
            if (CTC_DUOS_SUPPORT) {
                // The duration tables keep a single row seeded with _id 1 and zeros, so the INSERT
                // must list one value per column of the CREATE before it.
                db.execSQL("CREATE TABLE duration_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,last_voice INTEGER,last_video INTEGER,last_voip INTEGER,last_chaton_voice INTEGER,last_chaton_video INTEGER,dial_voice INTEGER,dial_video INTEGER,dial_voip INTEGER,dial_chaton_voice INTEGER,dial_chaton_video INTEGER,rece_voice INTEGER,rece_video INTEGER,rece_voip INTEGER,rece_chaton_voice INTEGER,rece_chaton_video INTEGER,all_voice INTEGER,all_video INTEGER,all_voip INTEGER,all_chaton_voice INTEGER,all_chaton_video INTEGER,last_voice_sim2 INTEGER,last_video_sim2 INTEGER,dial_voice_sim2 INTEGER,dial_video_sim2 INTEGER,rece_voice_sim2 INTEGER,rece_video_sim2 INTEGER,all_voice_sim2 INTEGER,all_video_sim2 INTEGER,reset_date INTEGER);");
                db.execSQL("INSERT INTO duration_table VALUES (1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
            } else {
                db.execSQL("CREATE TABLE duration_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,last_voice INTEGER,last_video INTEGER,last_voip INTEGER,last_chaton_voice INTEGER,last_chaton_video INTEGER,last_contents_shared INTEGER,last_volte INTEGER,last_vowifi INTEGER,dial_voice INTEGER,dial_video INTEGER,dial_voip INTEGER,dial_chaton_voice INTEGER,dial_chaton_video INTEGER,dial_contents_shared INTEGER,dial_volte INTEGER,dial_vowifi INTEGER,rece_voice INTEGER,rece_video INTEGER,rece_voip INTEGER,rece_chaton_voice INTEGER,rece_chaton_video INTEGER,rece_contents_shared INTEGER,rece_volte INTEGER,rece_vowifi INTEGER,all_voice INTEGER,all_video INTEGER,all_voip INTEGER,all_chaton_voice INTEGER,all_chaton_video INTEGER,all_contents_shared INTEGER,all_volte INTEGER,all_vowifi INTEGER,reset_date INTEGER);");
                // insert 1st-data
                db.execSQL("INSERT INTO duration_table VALUES (1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 ,0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");
            }

            // Each trigger statement's WHERE tests only the new row, so a matching statement
            // updates the single duration row. With DSDS, sim_id 0 feeds duration_table and sim_id
            // 1 feeds duration_table2. A logtype 100, type 2 row of duration 30 on sim 0 sets
            // last_voice to 30 and adds 30 to dial_voice and all_voice; in the default trigger,
            // type 1 rows go to the rece_ totals instead.
            if (DSDS_SUPPORT) {
                db.execSQL("CREATE TABLE duration_table2 (_id INTEGER PRIMARY KEY AUTOINCREMENT,last_voice INTEGER,last_video INTEGER,last_voip INTEGER,last_chaton_voice INTEGER,last_chaton_video INTEGER,last_contents_shared INTEGER,last_volte INTEGER,dial_voice INTEGER,dial_video INTEGER,dial_voip INTEGER,dial_chaton_voice INTEGER,dial_chaton_video INTEGER,dial_contents_shared INTEGER,dial_volte INTEGER,rece_voice INTEGER,rece_video INTEGER,rece_voip INTEGER,rece_chaton_voice INTEGER,rece_chaton_video INTEGER,rece_contents_shared INTEGER,rece_volte INTEGER,all_voice INTEGER,all_video INTEGER,all_voip INTEGER,all_chaton_voice INTEGER,all_chaton_video INTEGER,all_contents_shared INTEGER,all_volte INTEGER,reset_date INTEGER);");

                // insert trigger
                db.execSQL("CREATE TRIGGER duration_update INSERT ON logs BEGIN UPDATE duration_table SET last_voice = new.duration WHERE new.logtype = 100 AND new.sim_id = 0;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 500 AND new.sim_id = 0;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 900 AND new.sim_id = 0;UPDATE duration_table SET last_voip = new.duration WHERE new.logtype = 800 AND new.sim_id = 0;UPDATE duration_table SET last_chaton_voice = new.duration WHERE new.logtype = 120 AND new.sim_id = 0;UPDATE duration_table SET last_chaton_video = new.duration WHERE new.logtype = 510 AND new.sim_id = 0;UPDATE duration_table SET last_contents_shared = new.duration WHERE new.logtype = 1100 AND new.sim_id = 0;UPDATE duration_table SET last_volte = new.duration WHERE new.logtype = 1000 AND new.sim_id = 0;UPDATE duration_table SET dial_voice = dial_voice + new.duration WHERE new.logtype = 100 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET dial_video = dial_video + new.duration WHERE new.logtype = 500 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 800 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 900 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET dial_chaton_voice = dial_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET dial_chaton_video = dial_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET dial_contents_shared = dial_contents_shared + new.duration WHERE new.logtype = 1100 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET dial_volte = dial_volte + new.duration WHERE new.logtype = 1000 AND new.type = 2 AND new.sim_id = 0;UPDATE duration_table SET rece_voice = rece_voice + new.duration WHERE new.logtype = 100 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 500 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 900 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET rece_voip = rece_voip + new.duration WHERE new.logtype = 800 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET rece_chaton_voice = rece_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET rece_chaton_video = rece_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET rece_contents_shared = rece_contents_shared + new.duration WHERE new.logtype = 1100 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET rece_volte = rece_volte + new.duration WHERE new.logtype = 1000 AND new.type = 1 AND new.sim_id = 0;UPDATE duration_table SET all_voice = all_voice + new.duration WHERE new.logtype = 100 AND new.sim_id = 0;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 500 AND new.sim_id = 0;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 900 AND new.sim_id = 0;UPDATE duration_table SET all_voip = all_voip + new.duration WHERE new.logtype = 800 AND new.sim_id = 0;UPDATE duration_table SET all_chaton_voice = all_chaton_voice + new.duration WHERE new.logtype = 120 AND new.sim_id = 0;UPDATE duration_table SET all_chaton_video = all_chaton_video + new.duration WHERE new.logtype = 510 AND new.sim_id = 0;UPDATE duration_table SET all_contents_shared = all_contents_shared + new.duration WHERE new.logtype = 1100 AND new.sim_id = 0;UPDATE duration_table SET all_volte = all_volte + new.duration WHERE new.logtype = 1000 AND new.sim_id = 0; END");

                // insert 1st-data
                db.execSQL("INSERT INTO duration_table2 VALUES (1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 ,0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)");

                // insert trigger
                db.execSQL("CREATE TRIGGER duration_update_sim2 INSERT ON logs BEGIN UPDATE duration_table2 SET last_voice = new.duration WHERE new.logtype = 100 AND new.sim_id = 1;UPDATE duration_table2 SET last_video = new.duration WHERE new.logtype = 500 AND new.sim_id = 1;UPDATE duration_table2 SET last_video = new.duration WHERE new.logtype = 900 AND new.sim_id = 1;UPDATE duration_table2 SET last_voip = new.duration WHERE new.logtype = 800 AND new.sim_id = 1;UPDATE duration_table2 SET last_chaton_voice = new.duration WHERE new.logtype = 120 AND new.sim_id = 1;UPDATE duration_table2 SET last_chaton_video = new.duration WHERE new.logtype = 510 AND new.sim_id = 1;UPDATE duration_table2 SET last_contents_shared = new.duration WHERE new.logtype = 1100 AND new.sim_id = 1;UPDATE duration_table2 SET last_volte = new.duration WHERE new.logtype = 1000 AND new.sim_id = 1;UPDATE duration_table2 SET dial_voice = dial_voice + new.duration WHERE new.logtype = 100 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET dial_video = dial_video + new.duration WHERE new.logtype = 500 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET dial_voip = dial_voip + new.duration WHERE new.logtype = 800 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET dial_voip = dial_voip + new.duration WHERE new.logtype = 900 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET dial_chaton_voice = dial_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET dial_chaton_video = dial_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET dial_contents_shared = dial_contents_shared + new.duration WHERE new.logtype = 1100 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET dial_volte = dial_volte + new.duration WHERE new.logtype = 1000 AND new.type = 2 AND new.sim_id = 1;UPDATE duration_table2 SET rece_voice = rece_voice + new.duration WHERE new.logtype = 100 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET rece_video = rece_video + new.duration WHERE new.logtype = 500 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET rece_video = rece_video + new.duration WHERE new.logtype = 900 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET rece_voip = rece_voip + new.duration WHERE new.logtype = 800 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET rece_chaton_voice = rece_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET rece_chaton_video = rece_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET rece_contents_shared = rece_contents_shared + new.duration WHERE new.logtype = 1100 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET rece_volte = rece_volte + new.duration WHERE new.logtype = 1000 AND new.type = 1 AND new.sim_id = 1;UPDATE duration_table2 SET all_voice = all_voice + new.duration WHERE new.logtype = 100 AND new.sim_id = 1;UPDATE duration_table2 SET all_video = all_video + new.duration WHERE new.logtype = 500 AND new.sim_id = 1;UPDATE duration_table2 SET all_video = all_video + new.duration WHERE new.logtype = 900 AND new.sim_id = 1;UPDATE duration_table2 SET all_voip = all_voip + new.duration WHERE new.logtype = 800 AND new.sim_id = 1;UPDATE duration_table2 SET all_chaton_voice = all_chaton_voice + new.duration WHERE new.logtype = 120 AND new.sim_id = 1;UPDATE duration_table2 SET all_chaton_video = all_chaton_video + new.duration WHERE new.logtype = 510 AND new.sim_id = 1;UPDATE duration_table2 SET all_contents_shared = all_contents_shared + new.duration WHERE new.logtype = 1100 AND new.sim_id = 1;UPDATE duration_table2 SET all_volte = all_volte + new.duration WHERE new.logtype = 1000 AND new.sim_id = 1; END");
            } else {
                // The CTC variant splits by simnum: 1 feeds the base voice and video columns, 2 or
                // 3 feed the _sim2 columns, and the other logtypes ignore the SIM.
                if (CTC_DUOS_SUPPORT) {
                    // insert trigger
                    db.execSQL("CREATE TRIGGER duration_update INSERT ON logs BEGIN UPDATE duration_table SET last_voice = new.duration WHERE new.logtype = 100 AND new.simnum = 1;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 500 AND new.simnum = 1;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 900;UPDATE duration_table SET last_voip = new.duration WHERE new.logtype = 800;UPDATE duration_table SET last_chaton_voice = new.duration WHERE new.logtype = 120;UPDATE duration_table SET last_chaton_video = new.duration WHERE new.logtype = 510;UPDATE duration_table SET dial_voice = dial_voice + new.duration WHERE new.logtype = 100 AND new.type = 2 AND new.simnum = 1;UPDATE duration_table SET dial_video = dial_video + new.duration WHERE new.logtype = 500 AND new.type = 2 AND new.simnum = 1;UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 800 AND new.type = 2;UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 900 AND new.type = 2;UPDATE duration_table SET dial_chaton_voice = dial_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 2;UPDATE duration_table SET dial_chaton_video = dial_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 2;UPDATE duration_table SET rece_voice = rece_voice + new.duration WHERE new.logtype = 100 AND new.type = 1 AND new.simnum = 1;UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 500 AND new.type = 1 AND new.simnum = 1;UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 900 AND new.type = 1;UPDATE duration_table SET rece_voip = rece_voip + new.duration WHERE new.logtype = 800 AND new.type = 1;UPDATE duration_table SET rece_chaton_voice = rece_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 1;UPDATE duration_table SET rece_chaton_video = rece_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 1;UPDATE duration_table SET all_voice = all_voice + new.duration WHERE new.logtype = 100 AND new.simnum = 1;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 500 AND new.simnum = 1;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 900;UPDATE duration_table SET all_voip = all_voip + new.duration WHERE new.logtype = 800;UPDATE duration_table SET all_chaton_voice = all_chaton_voice + new.duration WHERE new.logtype = 120;UPDATE duration_table SET all_chaton_video = all_chaton_video + new.duration WHERE new.logtype = 510;UPDATE duration_table SET last_voice_sim2 = new.duration WHERE new.logtype =  100 AND ( new.simnum = 2 OR new.simnum = 3 );UPDATE duration_table SET last_video_sim2 = new.duration WHERE new.logtype = 500 AND ( new.simnum = 2 OR new.simnum = 3 );UPDATE duration_table SET dial_voice_sim2 = dial_voice_sim2 + new.duration WHERE new.logtype = 100 AND new.type = 2 AND ( new.simnum = 2 OR new.simnum = 3 );UPDATE duration_table SET dial_video_sim2 = dial_video_sim2 + new.duration WHERE new.logtype = 500 AND new.type = 2 AND ( new.simnum = 2 OR new.simnum = 3 );UPDATE duration_table SET rece_voice_sim2 = rece_voice_sim2 + new.duration WHERE new.logtype = 100 AND new.type = 1 AND ( new.simnum = 2 OR new.simnum = 3 );UPDATE duration_table SET rece_video_sim2 = rece_video_sim2 + new.duration WHERE new.logtype = 500 AND new.type = 1 AND ( new.simnum = 2 OR new.simnum = 3 );UPDATE duration_table SET all_voice_sim2 = all_voice_sim2 + new.duration WHERE new.logtype = 100 AND ( new.simnum = 2 OR new.simnum = 3 );UPDATE duration_table SET all_video_sim2 = all_video_sim2 + new.duration WHERE new.logtype = 500 AND ( new.simnum = 2 OR new.simnum = 3 ); END");

                } else if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea")) {
                    // Uses the same trigger body that the upgrade steps 57 and 73 recreate.
                    createKorDurationTrigger(db);
                } else {
                    // duration trigger
                    db.execSQL("CREATE TRIGGER duration_update INSERT ON logs BEGIN UPDATE duration_table SET last_voice = new.duration WHERE new.logtype = 100;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 500;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 900;UPDATE duration_table SET last_voip = new.duration WHERE new.logtype = 800;UPDATE duration_table SET last_chaton_voice = new.duration WHERE new.logtype = 120;UPDATE duration_table SET last_chaton_video = new.duration WHERE new.logtype = 510;UPDATE duration_table SET last_contents_shared = new.duration WHERE new.logtype = 1100;UPDATE duration_table SET last_volte = new.duration WHERE new.logtype = 1000;UPDATE duration_table SET last_vowifi = new.duration WHERE new.logtype = 1150;UPDATE duration_table SET dial_voice = dial_voice + new.duration WHERE new.logtype = 100 AND new.type = 2;UPDATE duration_table SET dial_video = dial_video + new.duration WHERE new.logtype = 500 AND new.type = 2;UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 800 AND new.type = 2;UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 900 AND new.type = 2;UPDATE duration_table SET dial_chaton_voice = dial_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 2;UPDATE duration_table SET dial_chaton_video = dial_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 2;UPDATE duration_table SET dial_contents_shared = dial_contents_shared + new.duration WHERE new.logtype = 1100 AND new.type = 2;UPDATE duration_table SET dial_volte = dial_volte + new.duration WHERE new.logtype = 1000 AND new.type = 2;UPDATE duration_table SET dial_vowifi = dial_vowifi + new.duration WHERE new.logtype = 1150 AND new.type = 2;UPDATE duration_table SET rece_voice = rece_voice + new.duration WHERE new.logtype = 100 AND new.type = 1;UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 500 AND new.type = 1;UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 900 AND new.type = 1;UPDATE duration_table SET rece_voip = rece_voip + new.duration WHERE new.logtype = 800 AND new.type = 1;UPDATE duration_table SET rece_chaton_voice = rece_chaton_voice + new.duration WHERE new.logtype = 120 AND new.type = 1;UPDATE duration_table SET rece_chaton_video = rece_chaton_video + new.duration WHERE new.logtype = 510 AND new.type = 1;UPDATE duration_table SET rece_contents_shared = rece_contents_shared + new.duration WHERE new.logtype = 1100 AND new.type = 1;UPDATE duration_table SET rece_volte = rece_volte + new.duration WHERE new.logtype = 1000 AND new.type = 1;UPDATE duration_table SET rece_vowifi = rece_vowifi + new.duration WHERE new.logtype = 1150 AND new.type = 1;UPDATE duration_table SET all_voice = all_voice + new.duration WHERE new.logtype = 100;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 500;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 900;UPDATE duration_table SET all_voip = all_voip + new.duration WHERE new.logtype = 800;UPDATE duration_table SET all_chaton_voice = all_chaton_voice + new.duration WHERE new.logtype = 120;UPDATE duration_table SET all_chaton_video = all_chaton_video + new.duration WHERE new.logtype = 510;UPDATE duration_table SET all_contents_shared = all_contents_shared + new.duration WHERE new.logtype = 1100;UPDATE duration_table SET all_volte = all_volte + new.duration WHERE new.logtype = 1000;UPDATE duration_table SET all_vowifi = all_vowifi + new.duration WHERE new.logtype = 1150; END");
                }

            }

            // Indexes the receiver map on both keys used by the search_log join and by receiver
            // deletes.
            db.execSQL("CREATE INDEX sns_map_id ON sns_msg_receiver_map (_id);");

            db.execSQL("CREATE INDEX sns_message_id ON sns_msg_receiver_map (message_id);");
        }

        /**
         * Steps run in order from the stored version, and each one advances oldVersion so the
         * later steps chain on. The final check throws unless the chain reaches currentVersion.
         * Every upgrade then ends by copying the logs columns into logs_group.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
            boolean skipVolteDurationColumns = false;


            if (oldVersion < 50) {
                db.execSQL("ALTER TABLE logs ADD country_code TEXT;");
                db.execSQL("ALTER TABLE logs ADD voicemail_uri INTEGER;");
                db.execSQL("ALTER TABLE logs ADD is_read INTEGER;");
                db.execSQL("ALTER TABLE logs ADD countryiso TEXT;");
                db.execSQL("ALTER TABLE logs ADD geocoded_location TEXT;");
                db.execSQL("ALTER TABLE logs ADD lookup_uri TEXT;");
                db.execSQL("ALTER TABLE logs ADD matched_number TEXT;");
                db.execSQL("ALTER TABLE logs ADD normalized_number TEXT;");
                db.execSQL("ALTER TABLE logs ADD photo_id INTEGER;");
                db.execSQL("ALTER TABLE logs ADD formatted_number TEXT;");
                db.execSQL("ALTER TABLE logs ADD cityid TEXT;");
                db.execSQL("ALTER TABLE logs ADD cnap_name TEXT;");
                db.execSQL("ALTER TABLE logs ADD cdnip_number TEXT;");
                db.execSQL("ALTER TABLE logs ADD service_type INTEGER;");
                db.execSQL("ALTER TABLE logs ADD account_id TEXT;");
                db.execSQL("ALTER TABLE logs ADD _data TEXT;");
                db.execSQL("ALTER TABLE logs ADD has_content INTEGER;");
                db.execSQL("ALTER TABLE logs ADD mime_type TEXT;");
                db.execSQL("ALTER TABLE logs ADD source_data INTEGER;");
                db.execSQL("ALTER TABLE logs ADD source_package TEXT;");
                db.execSQL("ALTER TABLE logs ADD state INTEGER;");
                oldVersion = 50;
            }

            if (oldVersion < 54) {
                db.execSQL("ALTER TABLE logs ADD pinyin_name TEXT;");
                db.execSQL("ALTER TABLE logs ADD sim_id INTEGER;");
                db.execSQL("ALTER TABLE logs ADD fname TEXT;");
                db.execSQL("ALTER TABLE logs ADD lname TEXT;");
                db.execSQL("ALTER TABLE logs ADD bname TEXT;");
                db.execSQL("ALTER TABLE logs ADD simnum INTEGER;");
                db.execSQL("ALTER TABLE logs ADD sdn_alpha_id TEXT;");
                db.execSQL("ALTER TABLE logs ADD real_phone_number TEXT;");
                db.execSQL("ALTER TABLE logs ADD call_out_duration INTEGER;");
                db.execSQL("ALTER TABLE logs ADD reject_flag INTEGER;");
                db.execSQL("ALTER TABLE logs ADD e164_number TEXT;");
                db.execSQL("ALTER TABLE logs ADD remind_me_later_set INTEGER;");
                db.execSQL("ALTER TABLE logs ADD dormant_set INTEGER;");

                // Upgrading from exactly 52 with the CallerIdSearch4Korea feature on skips the
                // four VoLTE duration columns in the next step.
                if (oldVersion == 52 && CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea")) {
                    skipVolteDurationColumns = true;
                }
                oldVersion = 54;
            }

            // duration_table2 gets the same columns only on DSDS devices, which are the only ones
            // that have it.
            if (oldVersion < 55) {
                if (skipVolteDurationColumns == false) {
                    db.execSQL("ALTER TABLE duration_table ADD last_volte INTEGER;");
                    db.execSQL("ALTER TABLE duration_table ADD dial_volte INTEGER;");
                    db.execSQL("ALTER TABLE duration_table ADD rece_volte INTEGER;");
                    db.execSQL("ALTER TABLE duration_table ADD all_volte INTEGER;");
                }

                if (DSDS_SUPPORT) {
                    db.execSQL("ALTER TABLE duration_table2 ADD last_volte INTEGER;");
                    db.execSQL("ALTER TABLE duration_table2 ADD dial_volte INTEGER;");
                    db.execSQL("ALTER TABLE duration_table2 ADD rece_volte INTEGER;");
                    db.execSQL("ALTER TABLE duration_table2 ADD all_volte INTEGER;");
                }
                oldVersion = 55;
            }

            if (oldVersion < 56) {
                db.execSQL("ALTER TABLE logs ADD vvm_id INTEGER;");
                oldVersion = 56;
            }
            
            if (oldVersion < 57) {
                if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea")) {
                    db.execSQL("DROP TRIGGER IF EXISTS duration_update;");
                    createKorDurationTrigger(db);
                }
                oldVersion = 57;
            }

            if (oldVersion < 58) {
                oldVersion = 58;
            }

            if (oldVersion < 59) {
                // Existing rows are backfilled from the old number convention: '-2' becomes
                // presentation 2, '-1' becomes 3, '-3' becomes 4, and everything else keeps the
                // default 1.
                db.execSQL("ALTER TABLE logs ADD presentation INTEGER NOT NULL DEFAULT 1;");

                db.execSQL("UPDATE logs SET presentation=2 WHERE number='-2';");
                db.execSQL("UPDATE logs SET presentation=3 WHERE number='-1';");
                db.execSQL("UPDATE logs SET presentation=4 WHERE number='-3';");

                oldVersion = 59;
            }

            if (oldVersion < 60) {
                db.execSQL("ALTER TABLE logs ADD sec_custom1 TEXT;");
                db.execSQL("ALTER TABLE logs ADD sec_custom2 TEXT;");
                db.execSQL("ALTER TABLE logs ADD sec_custom3 TEXT;");
                oldVersion = 60;
            }

            if (oldVersion < 61) {
                db.execSQL("ALTER TABLE logs ADD photoring_uri TEXT;");
                oldVersion = 61;
            }
            
            if (oldVersion < 62) {
                db.execSQL("ALTER TABLE logs ADD spam_report INTEGER;");
                oldVersion = 62;
            }

            if (oldVersion < 63) {
                // vvm_id may already exist from step 56, so the duplicate-column error is caught
                // and the step still counts as done.
                try {
                    db.execSQL("ALTER TABLE logs ADD vvm_id INTEGER;");
                } catch (SQLException ex) {
                    Log.secE(TAG, "Ver. Upgrading database alert tables not necessary, S");
                }
                oldVersion = 63;
            }

            if (oldVersion < 64) {
                // If sub_id already exists, the ALTER fails and the catch sets a fixed
                // subscription_component_name and copies sub_id into subscription_id on every row;
                // the three ALTERs after it run either way.
                try {
                    db.execSQL("ALTER TABLE logs ADD sub_id INTEGER DEFAULT -1;");
                } catch (SQLiteException ex) {
                    db.execSQL("UPDATE logs SET subscription_component_name='com.android.phone/com.android.services.telephony.TelephonyConnectionService';");
                    db.execSQL("UPDATE logs SET subscription_id=sub_id;");
                }
                db.execSQL("ALTER TABLE logs ADD features INTEGER NOT NULL DEFAULT 0;");
                db.execSQL("ALTER TABLE logs ADD data_usage INTEGER;");
                db.execSQL("ALTER TABLE logs ADD transcription TEXT;");
                oldVersion = 64;
           }

           if (oldVersion < 65) {
               // Databases created before version 65 lack the properties table that the owner sync
               // reads.
               db.execSQL("CREATE TABLE properties (property_key TEXT PRIMARY KEY, property_value TEXT );");
               oldVersion = 65;
           }

           if (oldVersion < 66) {
               try {
                   db.execSQL("ALTER TABLE duration_table ADD last_vowifi INTEGER;");
                   db.execSQL("ALTER TABLE duration_table ADD dial_vowifi INTEGER;");
                   db.execSQL("ALTER TABLE duration_table ADD rece_vowifi INTEGER;");
                   db.execSQL("ALTER TABLE duration_table ADD all_vowifi INTEGER;");
              } catch (SQLException ex) {
                  Log.secW(TAG, "Ver." + oldVersion + " Upgrading database alert tables not necessary, S");
              }
              oldVersion = 66;
           }

           if (oldVersion < 67) {
               try {
                   db.execSQL("ALTER TABLE logs ADD subscription_component_name TEXT;");
                   db.execSQL("ALTER TABLE logs ADD subscription_id TEXT;");
               } catch (Exception ex) {
                   ex.printStackTrace();
               }
               oldVersion = 67;
           }

           if (oldVersion < 68) {
               // Fills an empty normalized_number with the E.164 form of number for rows that have
               // both a number and countryiso; rows that format to nothing stay as they are. The
               // updates run in one transaction, and any exception is printed while the step still
               // counts as done.
               Cursor c = db.rawQuery("SELECT _id, number, countryiso FROM logs  WHERE (normalized_number is null OR normalized_number = '')  AND countryiso != '' AND countryiso is not null  AND number != '' AND number is not null;", null);
               try {
                   if (c.getCount() != 0) {
                       db.beginTransaction();
                       try {
                           c.moveToPosition(-1);
                           while (c.moveToNext()) {
                               long callId = c.getLong(0);
                               String unNormalizedNumber = c.getString(1);
                               String countryIso = c.getString(2);
                               String normalizedNumber = PhoneNumberUtils.formatNumberToE164(
                                       unNormalizedNumber, countryIso);
                               if (!TextUtils.isEmpty(normalizedNumber)) {
                                   db.execSQL("UPDATE logs set normalized_number = ? where _id = ?;",
                                           new String[] {
                                           normalizedNumber, String.valueOf(callId)
                                   });
                               }
                           }
                           db.setTransactionSuccessful();
                       } finally {
                           db.endTransaction();
                       }
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               } finally {
                   c.close();
               }
             oldVersion = 68;
           }

          if (oldVersion < 69) {
              db.execSQL("ALTER TABLE logs ADD sec_record TEXT;");
              oldVersion = 69;
          }

          if (oldVersion < 70) {
              db.execSQL("ALTER TABLE logs ADD sec_groupid INTEGER;");
              oldVersion = 70;
          }

          if (oldVersion < 71) {
              db.execSQL("ALTER TABLE logs ADD callplus TEXT;");
              oldVersion = 71;
          }

          // Add the subscription columns again when the schema still lacks them
          if (oldVersion < 72) {
              // select * is used only for its column names: a missing transcription column means
              // the step-64 columns are absent, so they are added here.
              Cursor c = db.rawQuery("select * from logs", null);
              boolean upgradeToIcs = (c.getColumnIndex("transcription") == -1);
              if (upgradeToIcs) {
                  try {
                      db.execSQL("ALTER TABLE logs ADD sub_id INTEGER DEFAULT -1;");
                  } catch (SQLiteException ex) {
                      db.execSQL("UPDATE logs SET subscription_component_name='com.android.phone/com.android.services.telephony.TelephonyConnectionService';");
                      db.execSQL("UPDATE logs SET subscription_id=sub_id;");
                  }

                  db.execSQL("ALTER TABLE logs ADD features INTEGER NOT NULL DEFAULT 0;");
                  db.execSQL("ALTER TABLE logs ADD data_usage INTEGER;");
                  db.execSQL("ALTER TABLE logs ADD transcription TEXT;");
              }
              c.close();
              oldVersion = 72;
          }

          if (oldVersion < 73) {
              if (CscFeature.getInstance().getEnableStatus("CscFeature_Contact_EnableCallerIdSearch4Korea")) {
                  db.execSQL("DROP TRIGGER IF EXISTS duration_update;");
                  createKorDurationTrigger(db);
              }
              oldVersion = 73;
          }

          if (oldVersion < 74) {
              db.execSQL("ALTER TABLE logs ADD sec_line_status TEXT;");
              oldVersion = 74;
          }

           // Any version with no step in the chain ends here, and the open fails.
           if (oldVersion != currentVersion) {
                throw new IllegalStateException("error upgrading the database to version "
                        + currentVersion);
           }
           // Give logs_group every column of logs
           cloneGroupTableFromLogs(db);
        }

        private void cloneGroupTableFromLogs(SQLiteDatabase db) {
            Log.secE(TAG, "cloneGroupTableFromLogs");
            // Fresh databases already have the full logs_group from onCreate, so this only matters
            // after an upgrade.
            db.execSQL("CREATE TABLE IF NOT EXISTS logs_group ( _id INTEGER PRIMARY KEY AUTOINCREMENT );");
            Log.secE(TAG, "CREATE TABLE");

            final String PRAGMA = "pragma table_info(%s)";
            // to get the table description
            Cursor LogsCursor = db.rawQuery(String.format(PRAGMA, "logs"), null);

            if (LogsCursor != null) {
                final int COLUMN_NAME = LogsCursor.getColumnIndex("name");
                final int COLUMN_TYPE = LogsCursor.getColumnIndex("type");
                final int COLUMN_NOTNULL = LogsCursor.getColumnIndex("notnull");
                final int COLUMN_DEFAULT = LogsCursor.getColumnIndex("dflt_value");
                StringBuilder sb = new StringBuilder();
                // The builder is reset for each column; each statement is ALTER TABLE logs_group
                // ADD name type, plus a NOT NULL clause when needed.
                while (LogsCursor.moveToNext()) {
                    sb.setLength(0);
                    sb.append("ALTER TABLE logs_group ADD ");
                    sb.append(LogsCursor.getString(COLUMN_NAME) + " "
                            + LogsCursor.getString(COLUMN_TYPE));
                    // SQLite refuses to add a NOT NULL column without a non-null default, so a
                    // default is always supplied: the logs default read as an integer, or 0. For
                    // example, presentation INTEGER NOT NULL DEFAULT 1 is added with DEFAULT 1.
                    if (LogsCursor.getInt(COLUMN_NOTNULL) == 1) {
                        sb.append(" NOT NULL ");
                        if (!LogsCursor.isNull(COLUMN_DEFAULT)) {
                            sb.append(" DEFAULT " + LogsCursor.getInt(COLUMN_DEFAULT));
                        } else {
                            sb.append(" DEFAULT 0");
                        }
                    }
                    sb.append(";");
                    try {
                        Log.secE(TAG, sb.toString());
                        db.execSQL(sb.toString());
                    } catch (SQLException ex) {
                        Log.secE(TAG, "Already GROUP_TABLE has the DB TABLE =>" + sb);
                    }
                }
            }
            // Indexes and the delete trigger use IF NOT EXISTS, so running this after every
            // upgrade is repeatable.
            db.execSQL("CREATE INDEX IF NOT EXISTS logs_group_contact_id ON logs_group (contactid);");
            db.execSQL("CREATE INDEX IF NOT EXISTS logs_group_message_id ON logs_group (messageid);");
            db.execSQL("CREATE INDEX IF NOT EXISTS logs_group_log_type ON logs_group (logtype);");
            db.execSQL("CREATE INDEX IF NOT EXISTS logs_group_sec_groupid ON logs_group (sec_groupid);");

            // create the group trigger on logs
            db.execSQL("CREATE TRIGGER IF NOT EXISTS groupid_deleted BEFORE DELETE ON logs BEGIN  DELETE FROM logs_group WHERE sec_groupid=OLD.sec_groupid; END;");
            if (LogsCursor != null) {
                LogsCursor.close();
            }
        }

        /**
         * Variant of the default trigger: rows with service_type 30 are left out of most logtype
         * 500 and 1000 totals, dialled totals accept types 2, 11, 12 and 50, and received totals
         * accept 1 and 13.
         */
        private void createKorDurationTrigger(SQLiteDatabase db) {
            db.execSQL("CREATE TRIGGER duration_update INSERT ON logs BEGIN UPDATE duration_table SET last_voice = new.duration WHERE new.logtype = 100;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 500 AND new.service_type != 30;UPDATE duration_table SET last_video = new.duration WHERE new.logtype = 900;UPDATE duration_table SET last_voip = new.duration WHERE new.logtype = 800;UPDATE duration_table SET last_chaton_voice = new.duration WHERE new.logtype = 120;UPDATE duration_table SET last_chaton_video = new.duration WHERE new.logtype = 510;UPDATE duration_table SET last_contents_shared = new.duration WHERE new.logtype = 1100;UPDATE duration_table SET last_volte = new.duration WHERE new.logtype = 1000 AND new.service_type != 30;UPDATE duration_table SET dial_voice = dial_voice + new.duration WHERE new.logtype = 100 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET dial_video = dial_video + new.duration WHERE new.logtype = 500 AND new.service_type != 30 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 800 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET dial_voip = dial_voip + new.duration WHERE new.logtype = 900 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET dial_chaton_voice = dial_chaton_voice + new.duration WHERE new.logtype = 120 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET dial_chaton_video = dial_chaton_video + new.duration WHERE new.logtype = 510 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET dial_contents_shared = dial_contents_shared + new.duration WHERE new.logtype = 1100 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET dial_volte = dial_volte + new.duration WHERE new.logtype = 1000 AND new.service_type != 30 AND (new.type = 2 OR new.type = 11 OR new.type = 12 OR new.type = 50);UPDATE duration_table SET rece_voice = rece_voice + new.duration WHERE new.logtype = 100 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 500 AND new.service_type != 30 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET rece_video = rece_video + new.duration WHERE new.logtype = 900 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET rece_voip = rece_voip + new.duration WHERE new.logtype = 800 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET rece_chaton_voice = rece_chaton_voice + new.duration WHERE new.logtype = 120 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET rece_chaton_video = rece_chaton_video + new.duration WHERE new.logtype = 510 AND new.service_type != 30 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET rece_contents_shared = rece_contents_shared + new.duration WHERE new.logtype = 1100 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET rece_volte = rece_volte + new.duration WHERE new.logtype = 1000 AND new.service_type != 30 AND (new.type = 1 OR new.type = 13);UPDATE duration_table SET all_voice = all_voice + new.duration WHERE new.logtype = 100;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 500 AND new.service_type != 30;UPDATE duration_table SET all_video = all_video + new.duration WHERE new.logtype = 900;UPDATE duration_table SET all_voip = all_voip + new.duration WHERE new.logtype = 800;UPDATE duration_table SET all_chaton_voice = all_chaton_voice + new.duration WHERE new.logtype = 120;UPDATE duration_table SET all_chaton_video = all_chaton_video + new.duration WHERE new.logtype = 510;UPDATE duration_table SET all_contents_shared = all_contents_shared + new.duration WHERE new.logtype = 1100;UPDATE duration_table SET all_volte = all_volte + new.duration WHERE new.logtype = 1000 AND new.service_type != 30; END");
        }

        /**
         * Requires an exact match of ro.product.name against the list, ignoring case; a name that
         * merely starts with a listed entry does not count.
         */
        private boolean isCtcDuosSupport() {
            boolean isCtcDuos = false;

            String str = SystemProperties.get("ro.product.name");

            String[] productsDsDs = { "m0grandectc", "ironzn", "ironzm", "t03gduoszc", "t03gduoszn", "t03gctc",
                    "m0ctcduos", "kyleplus3gctc", "aruba3gduosctc", "infinite3gduosctc", "baffin3gduosctc",
                    "delos3gduosctc", "crater3gctc", "melius3gduosctc", "montblanc3gctc", "delos3gviactc", "h3gduoszn", "ms013gctc",
            "ja3gduosctc" };

            for (String p : productsDsDs) {
                if (p.equalsIgnoreCase(str)) {
                    isCtcDuos = true;
                    break;
                }
            }

            return isCtcDuos;
        }
    }


    /**
     * Size of the suppression window that applyBatch opens: 40 notify calls are skipped before one
     * is let through.
     */
    final int MAX_IGNORE_NOTIFY_COUNT = 40;
    /**
     * -1 means no batch is running, so every notify call goes out.
     */
    final int DEFAULT_NOTIFY_COUNT_VALUE = -1;

    /**
     * Shared by all notify methods through shouldNotify; applyBatch sets it and resets it in
     * finally.
     */
    AtomicInteger  mNotifyCountdownLatch = new AtomicInteger(DEFAULT_NOTIFY_COUNT_VALUE);


    /**
     * Registered in onCreate; on a user switch it runs the owner sync again through mLogsProvider
     * and logs how long the handling took.
     */
    BroadcastReceiver mUserChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final long start = System.currentTimeMillis();
            if (intent != null) {
                final String action = intent.getAction();
                if (Intent.ACTION_USER_SWITCHED.equals(action)) {
                    mLogsProvider.performSyncFromOwner();
                }
            }
            Log.secV(TAG, "onReceive : " + intent
                    + " duration : " + (System.currentTimeMillis() - start) + " ms");
        }
    };
}
