/*
 * Stand-in for the device's com.samsung.android.telephony.MultiSimManager, which no registry
 * serves: the number of SIM slots, one unless the device's ro.multisim.simslotcount says more.
 */
package com.samsung.android.telephony;

import android.os.SystemProperties;

public class MultiSimManager {

    public static int getSimSlotCount() {
        return SystemProperties.getInt("ro.multisim.simslotcount", 1);
    }
}
