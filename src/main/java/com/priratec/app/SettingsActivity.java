/*
 * Lets the user enter a licence key, activates it against LicenseServer and shows the licence
 * state as preference summaries, storing every answer through LicenseKeyBL in the default shared
 * preferences. onCreate loads the layout, shows the stored state, then hooks the key preference so
 * that each new value starts activateLicenseKey. That method runs LicenseServer.activate on an
 * AsyncTask's background thread; back on the main thread it writes the answer, and
 * showLicenseState reads the preferences again. defaultSharedPrefs is set in onCreate and used by
 * both steps, so neither may run before it.
 */
package com.priratec.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

/**
 * Settings screen: activates the licence key that the user enters against the licence server and
 * shows the licence's state.
 */
public class SettingsActivity extends PreferenceActivity {

    private SharedPreferences defaultSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Passing null shows the stored activated or not-activated text rather than a refusal.
        // This call must follow the line above, which gives defaultSharedPrefs its value.
        showLicenseState(null);

        findPreference(MainActivity.licenseKeyPref).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                activateLicenseKey((String) newValue);
                // Returning true lets the preference store the typed key as well; the activation
                // result is written separately, once the server answers.
                return true;
            }
        });
    }

    /**
     * Shows a LoadingPreference in the activation section while the server is asked off the main
     * thread, then stores and shows its answer.
     */
    private void activateLicenseKey(final String licenseKey) {
        final PreferenceCategory activationSection = (PreferenceCategory) findPreference(LicenseKeyBL.PREF_ACTIVATION_SECTION);
        final LoadingPreference loadingPreference = new LoadingPreference(this);
        activationSection.addPreference(loadingPreference);
        // Read on the main thread before the task starts, so the same username is sent to the
        // server and, on acceptance, saved with the licence; it is empty when none is stored.
        final String username = defaultSharedPrefs.getString(LicenseKeyBL.PREF_USERNAME_KEY, "");

        new AsyncTask<Void, Void, LicenseServer.Answer>() {
            @Override
            protected LicenseServer.Answer doInBackground(Void... params) {
                return LicenseServer.activate(username, licenseKey);
            }

            @Override
            protected void onPostExecute(LicenseServer.Answer answer) {
                // The loading row is removed before any state is written, for accepted and refused
                // answers alike.
                activationSection.removePreference(loadingPreference);
                // The activated flag is written on every answer, so a refusal replaces an earlier
                // activation; the stored dates change only when an answer is accepted.
                LicenseKeyBL.setLicenseKeyActivated(defaultSharedPrefs, answer.accepted);
                if (answer.accepted) {
                    LicenseKeyBL.setLicenseKeyActivatedAt(defaultSharedPrefs, answer.activatedAt);
                    LicenseKeyBL.setLicenseKeyExpiresAt(defaultSharedPrefs, answer.expiresAt);
                    LicenseKeyBL.setLicenseKeyUsername(defaultSharedPrefs, username);
                    showLicenseState(null);
                } else {
                    showLicenseState(getString(R.string.license_refused));
                }
            }
        }.execute();
    }

    /**
     * Shows the state that LicenseKeyBL's keys hold; a refusal's text stands in for "not
     * activated".
     */
    private void showLicenseState(String refusal) {
        boolean activated = LicenseKeyBL.getLicenseActivatedPrefValue(defaultSharedPrefs);
        String state = activated ? getString(R.string.license_activated) : getString(R.string.license_not_activated);
        // A refusal's text replaces the state text only in this summary. The two date summaries
        // below always show what is stored, or are empty when nothing is.
        findPreference(LicenseKeyBL.LICENSE_ACTIVATED_KEY).setSummary(refusal != null ? refusal : state);
        findPreference(LicenseKeyBL.ACTIVATED_AT_KEY).setSummary(defaultSharedPrefs.getString(LicenseKeyBL.ACTIVATED_AT_KEY, ""));
        findPreference(LicenseKeyBL.EXPIRES_AT_KEY).setSummary(defaultSharedPrefs.getString(LicenseKeyBL.EXPIRES_AT_KEY, ""));
    }
}
