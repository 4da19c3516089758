/*
 * Mirrors social-network message data from another content provider into this logs provider's
 * tables, and deletes IM log rows when an account is removed. onReceive turns each of the two
 * recognised broadcast actions into a Message for the shared static Handler. The Handler starts a
 * new thread for the work, so the provider calls run off the thread that handles the message. A
 * resync clears the local SNS tables, then bulk-inserts fresh copies of the receiver map and of
 * the most recent messages.
 */
package com.sec.android.provider.logsprovider;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

public class LogsReceiver extends BroadcastReceiver {
    private static final Uri SNS_URI = Uri.parse("content://logs/sns");

    private static final Uri LOGS_HISTORY_URI = Uri.parse("content://logs/historys");
    private static final Uri SNS_MSG_RECEIVER_MAP_URI = Uri.parse("content://logs/sns_msg_receiver_map");
    private static final Uri SNS_MESSAGE_GET_URI = Uri.parse("content://com.sec.android.app.provider.sns/message");
    private static final Uri SNS_MSG_RECEIVER_MAP_GET_URI = Uri.parse("content://com.sec.android.app.provider.sns/msg_receiver_map");

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class. Code
     * 1 carries a Context and code 3 an AccountInfo in msg.obj; any other code goes straight to
     * the superclass.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 1:
                final Context context = (Context) msg.obj;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        updateSnsData(context);
                    }
                });
                t.start();
                break;
            case 3:
                final AccountInfo ainfo = (AccountInfo) msg.obj;
                Thread t3 = new Thread(new Runnable() {
                    public void run() {
                        removeImAccount(ainfo);
                    }
                });
                t3.start();
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Carries the Context and the account extras from onReceive to the worker thread through one
     * Message object.
     */
    private static class AccountInfo {
        public Context mContext;
        public String mAccountName;
        public int mSptype;
    }

    /**
     * Only two exact action strings are acted on; others, and a null action, are just logged.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            Log.i("LogsReceiver", "onReceive " + action);
            if (action.equals("com.sec.android.app.sns.action.UPDATE_MESSAGE")){
                Message msg = new Message();
                msg.what = 1;
                msg.obj = context;
                mHandler.sendMessage(msg);
                Log.i("LogsReceiver", "onReceive return " + action);
            }else if (action.equals("com.seven.Z7.ACCOUNT_REMOVED")) {
                AccountInfo ainfo = new AccountInfo();
                ainfo.mContext = context;
                ainfo.mAccountName = intent.getStringExtra("account_name");
                // When the extra is absent, sp_type is -1, so the delete below then only matches
                // rows stored with sp_type -1.
                ainfo.mSptype = intent.getIntExtra("sp_type", -1);

                Message msg = new Message();
                msg.what = 3;
                msg.obj = ainfo;
                mHandler.sendMessage(msg);
            }else {
                Log.e("LogsReceiver", "wrong Action : " + action);
            }
        } else {
            Log.e("LogsReceiver", "Action value is null");
        }
    }

    /**
     * The integer sp_type is written straight into the selection, while the account name is bound
     * through the ? placeholder.
     */
    private static void removeImAccount(AccountInfo info) {
        ContentResolver cr = info.mContext.getContentResolver();

        // Deletes the IM log entries (logtype 700) of the removed account
        StringBuilder sb = new StringBuilder();
        sb.append("logtype");
        sb.append("=");
        sb.append(700);
        sb.append(" AND ");
        sb.append("sp_type");
        sb.append("=");
        sb.append(info.mSptype);
        sb.append(" AND ");
        sb.append("account_name");
        sb.append("=");
        sb.append("?");

        Log.i("LogsReceiver", sb.toString());
        // String.valueOf turns a missing account_name into the text "null", so the delete then
        // matches rows whose name is that literal string rather than failing.
        cr.delete(LOGS_HISTORY_URI, sb.toString(), new String[] { String.valueOf(info.mAccountName) });
    }

    /**
     * The method is synchronized on the class, so two UPDATE_MESSAGE broadcasts arriving close
     * together run their resyncs one after the other.
     */
    private static synchronized void updateSnsData(Context context) {
        Log.i("LogsReceiver", "updateSnsData");
        ContentResolver cr = context.getContentResolver();
        if(cr != null) {
            ContentValues[] contentValues = null;

            // Both local tables are emptied before the source is read, so if a source query
            // returns null, the table stays empty until the next update.
            cr.delete(SNS_URI, null, null);
            cr.delete(SNS_MSG_RECEIVER_MAP_URI, null, null);

            // The limit is appended to the sort clause, which keeps at most the 3000 newest
            // messages by send_time. The receiver map query has no such cap.
            Cursor snsCursor = cr.query(SNS_MESSAGE_GET_URI, LogsColumn.Logs.SNS_PROJECTION, null, null, "send_time DESC limit 3000");
            Cursor snsReceiverMapCursor = cr.query(SNS_MSG_RECEIVER_MAP_GET_URI, LogsColumn.Logs.SNS_RECEIVER_MAP_PROJECTION, null, null, null);

            if(snsReceiverMapCursor != null) {
                int receiverSize = snsReceiverMapCursor.getCount();
                Log.i("LogsReceiver", "number of receiver map : " + receiverSize);

                if(receiverSize > 0) {
                    contentValues = new ContentValues[receiverSize];
                    snsReceiverMapCursor.moveToFirst();

                    // The cursor columns read below are positional and must follow the order of
                    // SNS_RECEIVER_MAP_PROJECTION; column 0 is not copied.
                    for(int i=0; i<receiverSize; i++) {
                        contentValues[i] = new ContentValues();
                        contentValues[i].put("message_id", snsReceiverMapCursor.getLong(1));
                        contentValues[i].put("receiver_id", snsReceiverMapCursor.getString(2));
                        contentValues[i].put("receiver_name", snsReceiverMapCursor.getString(3));

                        snsReceiverMapCursor.moveToNext();
                    }

                    cr.bulkInsert(SNS_MSG_RECEIVER_MAP_URI, contentValues);
                }
                snsReceiverMapCursor.close();
            }else {
                Log.e("LogsReceiver", "snsReceiverMapCursor is null");
            }

            if (snsCursor != null) {
                int snslogSize = snsCursor.getCount();
                Log.i("LogsReceiver", "number of sns messages : " + snslogSize);

                if (snslogSize > 0) {
                    contentValues = new ContentValues[snslogSize];
                    // complete counts accepted rows. It never exceeds i, so writing slot complete
                    // only overwrites a slot that has already been processed.
                    int complete = 0;
                    snsCursor.moveToFirst();
                    for (int i = 0; i < snslogSize; i++) {
                        String number;
                        String name;

                        contentValues[i] = new ContentValues();

                        // The number column always gets column 6, even for outbox rows, whose
                        // contactid below comes from column 10 instead.
                        number = snsCursor.getString(6);

                        contentValues[i].put("number", number);
                        contentValues[i].put("date", snsCursor.getLong(5));
                        contentValues[i].put("duration", 0);
                        contentValues[i].put("logtype", 600);
                        contentValues[i].put("sns_pkey", snsCursor.getLong(0));

                        String type = snsCursor.getString(8);
                        // Rows with a null, empty or unknown type are skipped. Each skip path must
                        // call moveToNext itself, or the next iteration would reread the same row.
                        if (type == null) {
                            Log.i("LogsReceiver", "Sns type is wrong value");
                            snsCursor.moveToNext();
                        } else if (type.length() > 0) {
                            int sns_type = 0;
                            if (type.equalsIgnoreCase("inbox")) {
                                sns_type = 1;
                                number = snsCursor.getString(6);
                                name = snsCursor.getString(7);
                            } else if (type.equalsIgnoreCase("outbox")) {
                                sns_type = 2;
                                number = snsCursor.getString(10);
                                name = snsCursor.getString(11);
                            }else {
                                snsCursor.moveToNext();
                                continue;
                            }

                            contentValues[i].put("type", sns_type);
                            contentValues[i].put("new", 1);

                            contentValues[i].put("name", name);
                            contentValues[i].put("messageid", snsCursor.getLong(2));
                            contentValues[i].put("contactid", number);
                            contentValues[i].put("m_content", snsCursor.getString(4));
                            contentValues[i].put("m_subject", snsCursor.getString(3));
                            contentValues[i].put("sns_receiver_count", snsCursor.getString(12));

                            int sptype = -1;
                            // Column 1 selects the service type. Only 0, 1 and 2 are kept, and
                            // only type 0 also stores sns_tid from column 9. The continue in the
                            // default case restarts the for loop, not the switch.
                            switch (snsCursor.getInt(1)) {
                                case 0:
                                    sptype = 0;
                                    contentValues[i].put("sns_tid", snsCursor.getString(9));
                                    break;
                                case 1:
                                    sptype = 1;
                                    break;
                                case 2:
                                    sptype = 2;
                                    break;
                                default:
                                    snsCursor.moveToNext();
                                    continue;
                            }

                            contentValues[i].put("sp_type", sptype);
                            // Compacts accepted rows to the front of the array. For example, with
                            // three rows where row 1 has type "draft": row 0 goes to slot 0, row 1
                            // is skipped, and row 2 goes to slot 1, leaving complete at 2.
                            contentValues[complete++] = contentValues[i];
                            snsCursor.moveToNext();
                        }else {
                            Log.i("LogsReceiver", "Sns type is wrong value2");
                            snsCursor.moveToNext();
                        }
                    }

                    // Truncating to complete drops both the skipped rows and the leftover tail
                    // slots, so only fully filled rows are inserted.
                    cr.bulkInsert(SNS_URI, Arrays.copyOf(contentValues, complete));
                }
                snsCursor.close();
            } else {
                Log.e("LogsReceiver", "sns cursor is null");
            }
        }
    }
}
