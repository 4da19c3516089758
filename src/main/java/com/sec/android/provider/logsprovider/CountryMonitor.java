package com.sec.android.provider.logsprovider;

import android.content.Context;
import android.location.Country;
import android.location.CountryDetector;

import java.util.Locale;

/**
 * Tells the country the device is in now.
 */
public class CountryMonitor {

    private final Context mContext;

    public CountryMonitor(Context context) {
        mContext = context;
    }

    /**
     * Returns the ISO code of the country the host detects, or of the default locale when the
     * host detects none.
     */
    public String getCountryIso() {
        CountryDetector detector = (CountryDetector) mContext.getSystemService(Context.COUNTRY_DETECTOR);
        Country country = detector != null ? detector.detectCountry() : null;
        return country != null ? country.getCountryIso() : Locale.getDefault().getCountry();
    }
}
