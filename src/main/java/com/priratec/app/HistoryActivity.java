/*
 * Shows the saved licence plate history, lets the user clear it, and lets them email a report
 * about one plate. onCreate takes the RecyclerView that is the root view of the fragment in
 * R.id.main_fragment. onResume reloads the static LicensePlateContent list from the images folder
 * in private storage and tells that view's adapter to redraw. The clear menu action deletes the
 * .jpg files and empties the same list. The fragment's report button leads to sendReportEmail.
 * onResume and the clear action both use recyclerView, so onCreate must set it first.
 */
package com.priratec.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.priratec.app.history.ItemFragment;
import com.priratec.app.history.LicensePlate;
import com.priratec.app.history.LicensePlateContent;

import java.io.File;

public class HistoryActivity extends AppCompatActivity implements ItemFragment.OnListFragmentInteractionListener {

    /**
     * Set only in onCreate from the fragment's root view; every later adapter refresh goes through
     * this reference.
     */
    private RecyclerView recyclerView;
    private Button reportButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity);

        if (recyclerView == null) {
            // The fragment comes from the layout inflated just above, so its view is already there
            // and is cast straight to the list.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
            recyclerView = (RecyclerView) currentFragment.getView();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onListFragmentInteraction(LicensePlate item) {
    }

    private void sendReportEmail(LicensePlate item) {
        // Wraps the private image file in a content URI for the app's FileProvider authority, so
        // another app can open a file it could not reach by path.
        Uri uriToImage = FileProvider.getUriForFile(this, "com.priratec.app.fileprovider", new File(item.PlateImage.getPath()));

        String extraText = "Recognized plate number: " + item.PlateNumber + "\n\n";
        extraText += "os.version: " + System.getProperty("os.version") + "\n";
        extraText += "Build.DEVICE: " + Build.DEVICE + "\n";
        extraText += "Build.MODEL: " + Build.MODEL + "\n";
        extraText += "Build.PRODUCT : " + Build.PRODUCT + "\n";
        extraText += "Build.MANUFACTURER: " + Build.MANUFACTURER + "\n";
        extraText += "Build.VERSION.CODENAME: " + Build.VERSION.CODENAME + "\n";
        extraText += "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "\n";
        extraText += "Build.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n";

        // The version line is optional: if the package lookup fails, the trace is printed and the
        // email is sent without it.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            extraText += "versionName: " + pInfo.versionName + ", versionCode: " + pInfo.versionCode + "\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets the chooser offer any app that accepts a send carrying both text
        // and a stream.
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.report_mail_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
        // Without this grant the chosen mail app could not read the attached content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.email_intent_title)));
    }

    @Override
    public void onListReportButton(LicensePlate item) {
        sendReportEmail(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final HistoryActivity activity = this;
        // onResume already runs on the main thread, so this runnable runs at once. Reloading on
        // each resume makes images saved elsewhere appear when the user returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LicensePlateContent.loadSavedImages(new File(activity.getFilesDir() + "/images/"));
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes only files ending in .jpg and leaves other files in images/. It then empties the
     * shared list and notifies the adapter, so the screen clears without a reload.
     */
    private void deleteSavedImages() {
        File dir = new File(getFilesDir() + "/images/");
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                String absolutePath = file.getAbsolutePath();
                String extension = absolutePath.substring(absolutePath.lastIndexOf("."));

                if (extension.equals(".jpg")) {
                    file.delete();
                }
            }
        }
        LicensePlateContent.ITEMS.clear();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        // Clear wipes the history, the home arrow just finishes this activity, and any other item
        // gets the default handling.
        if (id == R.id.action_clear) {
            deleteSavedImages();
            result = true;
        } else if (id == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
