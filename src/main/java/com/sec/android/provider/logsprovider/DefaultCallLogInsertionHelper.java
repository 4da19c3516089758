/*
 * Fills in the country ISO code and an offline place name for a log row's ContentValues before the
 * row is stored. getInstance builds one shared instance from the first Context it is given.
 * addComputedValues asks CountryMonitor for the country, then parses the row's "number" against
 * that country and describes it in the locale captured when the instance was built.
 */
package com.sec.android.provider.logsprovider;

import android.content.ContentValues;
import android.content.Context;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

/**
 * Adds the country and the place the number is from to each log entry.
 */
public class DefaultCallLogInsertionHelper implements CallLogInsertionHelper {

    /**
     * Built on the first getInstance call and kept for the life of the process.
     */
    private static DefaultCallLogInsertionHelper sInstance;

    private final CountryMonitor mCountryMonitor;
    private final Locale mLocale;

    private DefaultCallLogInsertionHelper(Context context) {
        mCountryMonitor = new CountryMonitor(context);
        // Read once here, so place names stay in the first configured locale at the time the
        // instance was built; later locale changes are not seen.
        mLocale = context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Synchronized so two threads cannot each build an instance; once sInstance exists, the
     * Context passed in is ignored.
     */
    public static synchronized DefaultCallLogInsertionHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DefaultCallLogInsertionHelper(context);
        }
        return sInstance;
    }

    @Override
    public void addComputedValues(ContentValues values) {
        // The country goes into the row and is also the default region for parsing, so a number
        // without a country code, such as 6502530000 with US, is read as a US number.
        String countryIso = mCountryMonitor.getCountryIso();
        values.put("countryiso", countryIso);
        values.put("geocoded_location", getGeocodedLocationFor(values.getAsString("number"), countryIso));
    }

    private String getGeocodedLocationFor(String number, String countryIso) {
        if (number == null) {
            return null;
        }
        // A number the library cannot parse gives a null location rather than failing the insert.
        try {
            return PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(
                    PhoneNumberUtil.getInstance().parse(number, countryIso), mLocale);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
