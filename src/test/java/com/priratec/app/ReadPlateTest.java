/*
 * Drives MainActivity's plate reading end to end. read starts the activity, presses Go and feeds
 * the CameraStandIn frames from TestApp.scene until Go shows again or the activity finishes. The
 * tests then check what a reading leaves behind for a caller from another package, for a frame
 * with no plate, and for the example app's package. A further test covers demo mode, where the
 * activity finishes without reading any frame.
 */
package com.priratec.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.priratec.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reads plates from frames that the camera stand-in shows, through MainActivity's Go button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1000dp")
public class ReadPlateTest {

    private static MainActivity read(ActivityController<MainActivity> controller, String number) throws Exception {
        CameraStandIn camera = TestApp.startMain(controller);
        final MainActivity activity = controller.get();
        final View goButton = activity.findViewById(R.id.gobutton);
        goButton.performClick();
        // Go hides itself while a reading runs; when it becomes VISIBLE again, the wait below
        // takes that as the end of the reading.
        assertEquals(View.GONE, goButton.getVisibility());
        // Frames are shown until the condition holds, with 60000 as the limit. Finishing also ends
        // the wait, because a reading that is returned to a caller finishes the activity instead
        // of showing Go again.
        camera.runPreview(TestApp.scene(number), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return goButton.getVisibility() == View.VISIBLE || activity.isFinishing();
            }
        }, 60000);
        return activity;
    }

    @Test
    public void readingIsShownAndSavedButNotReturnedToAnUnlicensedCaller() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The calling package is not the example app's, so the reading is expected to be shown and
        // saved but not returned, and the demo link appears.
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.other.app", "com.other.app.Main"));
        MainActivity activity = read(controller, "12-345-67");

        TextView result = activity.findViewById(R.id.result_text_view);
        assertEquals("12-345-67", result.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.demo_link_text_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        String[] saved = new File(activity.getFilesDir(), "images").list();
        assertEquals(1, saved.length);
        // The saved name is eight digits, an underscore, six digits, an underscore, then the plate
        // number and .jpg. This is the form that LicensePlateContent splits at its last
        // underscore.
        assertTrue(saved[0], saved[0].matches("\\d{8}_\\d{6}_12-345-67\\.jpg"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void frameWithoutPlateShowsToast() throws Exception {
        // With a null number, the test expects the frame to yield no plate and the reading to end
        // in the toast checked below.
        read(Robolectric.buildActivity(MainActivity.class), null);

        assertEquals("No license plate found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingIsReturnedToTheExampleApp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf(controller.get()).setCallingActivity(new ComponentName("com.priratec.example", "com.priratec.example.Main"));
        MainActivity activity = read(controller, "12-345-67");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("12-345-67", result.getStringExtra("PlateNumber"));
        // Confidence is read as a float extra; the default of 0 makes the check fail if the extra
        // is missing.
        assertTrue(result.getFloatExtra("Confidence", 0) > 70);
        assertReadableImage(activity, result, "12-345-67.jpg");
    }

    @Test
    public void demoModeReturnsTheTestPlate() throws Exception {
        // In demo mode, starting the activity is enough: it finishes at once with the fixed plate
        // number and confidence and an image under images/plate.jpg.
        Intent intent = new Intent().putExtra("DemoMode", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        TestApp.startMain(controller);
        MainActivity activity = controller.get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("123-45-678", result.getStringExtra("PlateNumber"));
        assertEquals(93.0f, result.getFloatExtra("Confidence", 0), 0);
        assertReadableImage(activity, result, "/images/plate.jpg");
    }

    private static void assertReadableImage(Activity activity, Intent result, String pathEnd) throws Exception {
        Uri uri = result.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.priratec.app.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith(pathEnd));
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the content URI through the resolver and reading one byte shows that the
        // provider serves a file that is not empty, since read returns -1 only at the end of the
        // stream.
        try (InputStream image = activity.getContentResolver().openInputStream(uri)) {
            assertTrue(image.read() >= 0);
        }
    }
}
