package com.priratec.stubs;

import android.Manifest;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priratec.app.MainActivity;
import com.priratec.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as its host runs it, MainActivity under Robolectric with the CAMERA
 * permission granted and the camera stand-in connected, and prints what the screen shows. Given an
 * image file (-Dimage=FILE), the camera shows it, Go is pressed, and once the reading is done the
 * screen and the saved plate images are printed. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1000dp")
public class AppStart {

    /**
     * Starts MainActivity with the CAMERA permission granted and the camera stand-in connected.
     */
    public static CameraStandIn launch(ActivityController<MainActivity> controller) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraStandIn.install();
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return new CameraStandIn(controller.get().findViewById(R.id.lepro_camera_view));
    }

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        CameraStandIn camera = launch(controller);
        MainActivity activity = controller.get();
        printScreen(activity);

        String image = System.getProperty("image");
        if (image == null || image.isEmpty()) {
            return;
        }
        System.out.println("Camera shows " + image + "; Go pressed.");
        final View goButton = activity.findViewById(R.id.gobutton);
        goButton.performClick();
        camera.runPreview(CameraStandIn.read(image), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return goButton.getVisibility() == View.VISIBLE;
            }
        }, 120000);
        printScreen(activity);
        File[] saved = new File(activity.getFilesDir(), "images").listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            System.out.println("Saved: " + file);
        }
    }

    private static void printScreen(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- screen ----");
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Result: " + ((TextView) activity.findViewById(R.id.result_text_view)).getText());
        printVisible(activity, R.id.demo_link_text_view, "Demo link");
        printVisible(activity, R.id.progress_bar, "Progress bar");
        printVisible(activity, R.id.gobutton, "Go button");
        printVisible(activity, R.id.flashtoggle, "Flash button");
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        System.out.println("----------------");
    }

    private static void printVisible(AppCompatActivity activity, int id, String name) {
        System.out.println(name + ": " + (activity.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
