/*
 * A service whose onBind returns null, so no client can bind to it.
 */
package com.sec.android.provider.logsprovider.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class EmptyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
