/*
 * Declares one hook that adds computed entries to a ContentValues map in place.
 */
package com.sec.android.provider.logsprovider;

import android.content.ContentValues;

public interface CallLogInsertionHelper {

    void addComputedValues(ContentValues values);

}
