/*
 * Robolectric tests of HistoryActivity over two plates saved through LeproLPDetector into the
 * app's images folder. setUp saves the plates, starts the activity and runs the main looper so
 * that the list lays out its rows. The tests then read the rows through rowNumber, press a report
 * button and check the share intent, or clear the history through the menu and check both the
 * folder and the list.
 */
package com.priratec.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.priratec.app.history.LicensePlateContent;
import com.priratec.app.logic.LeproLPDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private HistoryActivity activity;
    private RecyclerView list;

    /**
     * Saves two plates as MainActivity.update does, then opens the history.
     */
    @Before
    public void setUp() {
        // OpenCV's native library is loaded first, because the Mat.zeros calls below need it.
        OpenCVLoader.initDebug();
        TestApp.forgetFileProviderPaths();
        String images = RuntimeEnvironment.getApplication().getFilesDir() + "/images/";
        // The detector is built here only so that its export method can write the image files.
        LeproLPDetector detector = new LeproLPDetector(RuntimeEnvironment.getApplication(), R.raw.classifications, R.drawable.reshaped_images, null);
        // Two different numbers give two files even when both are saved within the same second,
        // because the plate number ends the file name.
        detector.exportMatToFileWithPlateNum(Mat.zeros(20, 80, CvType.CV_8UC3), images, "12-345-67");
        detector.exportMatToFileWithPlateNum(Mat.zeros(20, 80, CvType.CV_8UC3), images, "123-45-678");
        activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Running the queued main-thread work lets the fragment and its list be laid out, so that
        // getChildAt has rows to return.
        shadowOf(Looper.getMainLooper()).idle();
        list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getView();
    }

    private String rowNumber(int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.plate_number)).getText().toString();
    }

    @Test
    public void savedPlatesAreListed() {
        assertEquals(2, list.getChildCount());
        // The pattern accepts either row order, so the check holds whatever order the file names
        // sort into. The joined numbers also serve as the failure message.
        assertTrue(rowNumber(0) + rowNumber(1), (rowNumber(0) + rowNumber(1)).matches("12-345-67123-45-678|123-45-67812-345-67"));
    }

    @Test
    public void reportButtonSendsThePlateByEmail() {
        String number = rowNumber(0);
        // The click goes through the adapter's listener to the activity, which is expected to
        // start a chooser that wraps an ACTION_SEND intent.
        list.getChildAt(0).findViewById(R.id.report_button).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("reports@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Recognized plate number: " + number));
        Uri image = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is sent as a content URI from the app's FileProvider authority, with read
        // permission granted, rather than as a file path.
        assertEquals("com.priratec.app.fileprovider", image.getAuthority());
        assertTrue(image.getPath().endsWith(number + ".jpg"));
        assertTrue((email.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void clearEmptiesTheFolderAndTheList() {
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, new File(activity.getFilesDir(), "images").list().length);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildCount());
        // listFiles returns null for a folder that does not exist, and loadSavedImages then leaves
        // ITEMS empty.
        LicensePlateContent.loadSavedImages(new File(activity.getFilesDir(), "missing"));
        assertTrue(LicensePlateContent.ITEMS.isEmpty());
    }
}
