/*
 * Checks when LicenseKeyBL.getLicenseKeyExpired reports an expired licence, using the default
 * shared preferences of the Robolectric application.
 */
package com.priratec.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LicenseKeyBLTest {

    @Test
    public void expiredOnlyWhenAParsableExpiryHasPassed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // With no expiry stored, the licence does not count as expired.
        assertFalse(LicenseKeyBL.getLicenseKeyExpired(prefs));

        LicenseKeyBL.setLicenseKeyExpiresAt(prefs, "2000-01-01T00:00:00.000Z");
        assertTrue(LicenseKeyBL.getLicenseKeyExpired(prefs));
        LicenseKeyBL.setLicenseKeyExpiresAt(prefs, "2999-01-01T00:00:00.000Z");
        assertFalse(LicenseKeyBL.getLicenseKeyExpired(prefs));
        // Without the milliseconds part the expiry does not parse, and a value that cannot be
        // parsed counts as not expired, even though that time has passed.
        LicenseKeyBL.setLicenseKeyExpiresAt(prefs, "2000-01-01T00:00:00Z");
        assertFalse(LicenseKeyBL.getLicenseKeyExpired(prefs));
    }
}
