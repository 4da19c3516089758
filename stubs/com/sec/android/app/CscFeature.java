/*
 * Stand-in for the device's customer feature switches (com.sec.android.app.CscFeature), which
 * no registry serves. A feature is off unless the device turns it on through the system
 * property of the feature's name set to "true".
 */
package com.sec.android.app;

import android.os.SystemProperties;

public class CscFeature {

    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public boolean getEnableStatus(String feature) {
        return SystemProperties.getBoolean(feature, false);
    }
}
