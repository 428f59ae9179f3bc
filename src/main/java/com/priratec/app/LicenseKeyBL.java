/*
 * Stores the licence activation state in SharedPreferences under fixed keys and decides whether
 * the stored expiry time has passed. Each setter writes one value. getLicenseKeyExpired reads the
 * expires_at string, turns it into a Date with getDateFromStr and compares it with the current
 * time. The constants are the keys these methods share with any screen that reads the same
 * preferences.
 */
package com.priratec.app;

import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class LicenseKeyBL {
    public static final String LICENSE_ACTIVATED_KEY = "license_activated";
    public static final String ACTIVATED_AT_KEY = "activated_at";
    public static final String EXPIRES_AT_KEY = "expires_at";
    public static final String PREF_USERNAME_KEY = "license_username";
    public static final CharSequence PREF_ACTIVATION_SECTION = "pref_key_activation_section";

    /**
     * Each setter opens its own editor and calls apply, which saves in the background, so several
     * setters called in a row make separate writes.
     */
    static void setLicenseKeyActivated(SharedPreferences defaultSharedPref, Boolean activated) {
        SharedPreferences.Editor defaultSharedPrefEditor = defaultSharedPref.edit();
        defaultSharedPrefEditor.putBoolean(LicenseKeyBL.LICENSE_ACTIVATED_KEY, activated);
        defaultSharedPrefEditor.apply();
    }

    static void setLicenseKeyActivatedAt(SharedPreferences defaultSharedPref, String date) {
        SharedPreferences.Editor defaultSharedPrefEditor = defaultSharedPref.edit();
        defaultSharedPrefEditor.putString(LicenseKeyBL.ACTIVATED_AT_KEY, date);
        defaultSharedPrefEditor.apply();
    }

    static void setLicenseKeyExpiresAt(SharedPreferences defaultSharedPref, String date) {
        SharedPreferences.Editor defaultSharedPrefEditor = defaultSharedPref.edit();
        defaultSharedPrefEditor.putString(LicenseKeyBL.EXPIRES_AT_KEY, date);
        defaultSharedPrefEditor.apply();
    }

    static void setLicenseKeyUsername(SharedPreferences defaultSharedPref, String username) {
        SharedPreferences.Editor defaultSharedPrefEditor = defaultSharedPref.edit();
        defaultSharedPrefEditor.putString(LicenseKeyBL.PREF_USERNAME_KEY, username);
        defaultSharedPrefEditor.apply();
    }

    /**
     * A new formatter is built on every call. For example, 2030-01-15T08:30:00.000Z parses, but
     * 2030-01-15T08:30:00Z has no milliseconds and throws ParseException.
     */
    static Date getDateFromStr(String dateStr) throws ParseException {
        // Parses timestamps with milliseconds and a trailing 'Z'
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        return format.parse(dateStr);
    }

    /**
     * Returns false if activation was never recorded.
     */
    static Boolean getLicenseActivatedPrefValue(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean(LICENSE_ACTIVATED_KEY, false);
    }

    /**
     * Returns true only when an expiry time can be parsed and is strictly earlier than now. A time
     * exactly equal to now still counts as not expired.
     */
    static Boolean getLicenseKeyExpired(SharedPreferences sharedPrefs) {
        String expiresAtStr = sharedPrefs.getString(EXPIRES_AT_KEY, "");
        if (expiresAtStr == null || expiresAtStr.isEmpty()) {
            return false; // No date means there was no expiration time
        }

        Date expiresAt;
        try {
            expiresAt = LicenseKeyBL.getDateFromStr(expiresAtStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return false; // Parse errors are treated as no expiration
        }

        Date now = new Date();
        return expiresAt.before(now);
    }
}
