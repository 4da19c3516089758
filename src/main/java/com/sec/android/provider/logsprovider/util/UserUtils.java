package com.sec.android.provider.logsprovider.util;

import android.content.Context;
import android.os.UserManager;
import android.util.Log;

import com.sec.android.provider.logsprovider.LogsProvider;

public final class UserUtils {
public static final String TAG = LogsProvider.class.getSimpleName();
/**
 * Checked once when the class loads, so later tag changes are not seen.
 */
public static final boolean VERBOSE_LOGGING = Log.isLoggable(TAG, Log.VERBOSE);
public static UserManager getUserManager(Context context) {
    return (UserManager)context.getSystemService(Context.USER_SERVICE);
}
}
