/*
 * Robolectric tests of MainActivity's camera screen. They cover the title for demo and expired
 * licences, the camera permission dialog, the flash button, resizing the region of interest by
 * touch, the menu, and the display listener. Every test except the permission test starts the
 * activity through TestApp.startMain, which returns the CameraStandIn that the flash and display
 * tests query for its camera. The permission test uses setup alone and answers the permission
 * request itself.
 */
package com.priratec.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.priratec.stubs.CameraStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheCameraScreenInDemoMode() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestApp.startMain(controller);
        MainActivity activity = controller.get();

        // With no activated licence stored, the title ends in Demo, the Go and flash buttons are
        // shown, and the demo link stays hidden.
        assertEquals("PriraTec - Demo", activity.getSupportActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.lepro_camera_view) instanceof LeproCameraView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gobutton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashtoggle).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.demo_link_text_view).getVisibility());
    }

    @Test
    public void expiredLicenseShowsInTheTitle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The preferences are written before startMain, so the activity reads an activated licence
        // whose expiry has passed and puts the expiry into the title instead of Demo.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putBoolean(LicenseKeyBL.LICENSE_ACTIVATED_KEY, true)
                .putString(LicenseKeyBL.EXPIRES_AT_KEY, "2020-01-01T00:00:00.000Z").commit();
        TestApp.startMain(controller);

        assertEquals("PriraTec - License Expired", controller.get().getSupportActionBar().getTitle());
    }

    @Test
    public void refusedCameraPermissionShowsDialogWhoseOkAsksAgain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest firstRequest = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, firstRequest.requestedPermissions[0]);

        // The first request is answered with a denial; the dialog that appears must then request
        // the camera permission again when its positive button is pressed.
        activity.onRequestPermissionsResult(firstRequest.requestCode, firstRequest.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest secondRequest = shadowOf(activity).getLastRequestedPermission();
        // assertNotSame proves that a second request was recorded, rather than the first request
        // being returned again.
        assertNotSame(firstRequest, secondRequest);
        assertEquals(Manifest.permission.CAMERA, secondRequest.requestedPermissions[0]);
    }

    @Test
    public void flashButtonSwitchesTheTorchOnAndOff() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        CameraStandIn camera = TestApp.startMain(controller);
        View flashButton = controller.get().findViewById(R.id.flashtoggle);

        // Each click flips the torch, and the mode is read back from the camera's own parameters:
        // the first click turns the torch on and the second turns it off.
        flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.camera().getParameters().getFlashMode());
        flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.camera().getParameters().getFlashMode());
    }

    @Test
    public void draggingTheTopLeftCornerOutwardGrowsTheRegionOfInterest() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestApp.startMain(controller);
        RoiView roiView = controller.get().findViewById(R.id.roi_view);
        // The copy keeps the starting edges fixed, whatever the view later does with its own Rect.
        Rect before = new Rect(roiView.getFramingRect());

        // Down and a first move land on the top-left corner, then a second move goes 20 left and
        // 10 up. The asserts expect the rectangle to grow around its centre, so each side grows by
        // twice the drag: the width by 2 × 20 = 40 and the height by 2 × 10 = 20.
        touch(roiView, MotionEvent.ACTION_DOWN, before.left, before.top);
        touch(roiView, MotionEvent.ACTION_MOVE, before.left, before.top);
        touch(roiView, MotionEvent.ACTION_MOVE, before.left - 20, before.top - 10);
        touch(roiView, MotionEvent.ACTION_UP, before.left - 20, before.top - 10);

        Rect after = roiView.getFramingRect();
        assertEquals(before.width() + 40, after.width());
        assertEquals(before.height() + 20, after.height());
        assertEquals(before.centerX(), after.centerX());
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the view, the same frame that getFramingRect uses, and
        // each event goes straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void menuOpensHistoryAndSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        TestApp.startMain(controller);
        ShadowActivity activity = shadowOf(controller.get());

        activity.clickMenuItem(R.id.action_history);
        assertEquals(HistoryActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
        activity.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void displayChangesRestartOnlyARunningCameraAndNoLongerReachAClosedScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        CameraStandIn camera = TestApp.startMain(controller);

        // The display change arrives while the activity is paused. The asserts expect the camera
        // to stay closed during the pause and to be reopened by resume.
        controller.pause();
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "+land");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(camera.camera());
        controller.resume();
        assertNotNull(camera.camera());

        controller.pause().stop().destroy();
        // Reads DisplayManagerGlobal's registered display listeners through reflection. After
        // destroy, none of them may be an inner class of MainActivity, because such a listener
        // would keep the closed activity reachable.
        for (Object delegate : ReflectionHelpers.<List<?>>getField(DisplayManagerGlobal.getInstance(), "mDisplayListeners")) {
            assertNotEquals(MainActivity.class, ReflectionHelpers.getField(delegate, "mListener").getClass().getEnclosingClass());
        }
    }
}
