/*
 * Follows the licence flow from MainActivity's menu into SettingsActivity and back. The
 * AsyncTask's background work is held in a PausedExecutorService, so the test can see the loading
 * row before the server answers. The test expects the entered key to be refused. The activation
 * section then loses its loading row, the summary shows the refusal, the stored flag is false, and
 * MainActivity still shows the Demo title when resumed.
 */
package com.priratec.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void enteredLicenseKeyIsRefusedAndTheAppStaysInDemoMode() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        TestApp.startMain(main);
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is paused here, as it would be behind the settings screen, so resuming it
        // at the end checks its title after the settings change.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        PausedExecutorService licenseServerCalls = new PausedExecutorService();
        // Tasks queued from here on wait in licenseServerCalls until runAll is called, so the
        // server call cannot finish before the loading row is checked.
        ShadowPausedAsyncTask.overrideExecutor(licenseServerCalls);

        // The user taps the licence key row, types a key and presses OK.
        ListView rows = settings.getListView();
        EditTextPreference keyPreference = (EditTextPreference) settings.findPreference(MainActivity.licenseKeyPref);
        int position = 0;
        // The key row is found by walking the adapter, because its position depends on the
        // preferences layout.
        while (rows.getAdapter().getItem(position) != keyPreference) {
            position++;
        }
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        keyPreference.getEditText().setText("1234-5678");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the preference change listener, which adds LoadingPreference at the end of
        // the section and queues the activation task.
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceCategory section = (PreferenceCategory) settings.findPreference(LicenseKeyBL.PREF_ACTIVATION_SECTION);
        assertTrue(section.getPreference(section.getPreferenceCount() - 1) instanceof LoadingPreference);
        // runAll runs the background call; idling the looper afterwards delivers onPostExecute,
        // which removes the loading row and writes the answer.
        licenseServerCalls.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(section.getPreference(section.getPreferenceCount() - 1) instanceof LoadingPreference);
        assertEquals("Licence key refused", settings.findPreference(LicenseKeyBL.LICENSE_ACTIVATED_KEY).getSummary());
        // The default of true means that the false read here must have been written by the refused
        // answer.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(LicenseKeyBL.LICENSE_ACTIVATED_KEY, true));

        main.resume();
        assertEquals("PriraTec - Demo", main.get().getSupportActionBar().getTitle());
    }
}
