/*
 * Runs a camera screen where the user frames a license plate and then detects it on one captured
 * frame in the background. onCreate waits for camera permission before init builds the views, the
 * draggable region-of-interest handling and the shared detector kept in LeproWorker.lpDetector.
 * Pressing go sets mSearchPlateNeeded, so the next onCameraFrame maps the on-screen framing
 * rectangle into frame pixels and starts a single LeproWorker task. A later frame sees that the
 * task has finished and restores the button. The detector calls update as an observer, which shows
 * the plate, saves its image and, when licensed and started for a result, returns it to the caller
 * through a shared file URI.
 */
package com.priratec.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priratec.app.logic.LeproLPDetector;
import com.priratec.app.logic.LeproWorker;
import com.priratec.app.logic.Observer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2, Observer {

    private static final String TAG = "OCVSample::Activity";
    public static final String licenseKeyPref = "licenseKey";
    private final String APP_KEY = "YOUR_APP_KEY";
    public static final int MAGIC_NUMBER_X_FRAME_OFFSET = 71;

    private LeproCameraView mOpenCvCameraView;
    private Mat mRgba;
    private TextView resultTextView;
    private TextView demoLinkTextView;
    private IReporter _reporter;
    private ImageButton goButton;
    private ProgressBar mProgressBar;
    /**
     * Set by the go button and cleared by the next camera frame, so each tap hands exactly one
     * frame to the detector.
     */
    private boolean mExportNeeded = false;
    private boolean mSearchPlateNeeded = false;
    private RoiView roiView;
    /**
     * Decided in onResume; it controls whether the demo link is shown and whether update sends the
     * result back to a calling activity.
     */
    private boolean licenseKeyValid = false;
    private LeproWorker leproWorker;
    /**
     * Same object as this, kept so anonymous listeners and dialogs can reach the activity, where
     * this would mean the inner class.
     */
    private MainActivity context;

    private SharedPreferences defaultSharedPrefs;
    private ActionBar actionBar;
    /**
     * Becomes true only inside init; onResume does nothing until then, because camera permission
     * may still be pending.
     */
    private boolean appInitialized = false;
    private DisplayManager.DisplayListener mDisplayListener;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;

    /**
     * Stores the detector in the static LeproWorker.lpDetector so workers and this activity share
     * one instance. It must run after mProgressBar is looked up in init, because the detector
     * receives it. Registering this activity as an observer is what makes update run after a
     * detection.
     */
    private void initLeproWorker() {
        LeproWorker.lpDetector = new LeproLPDetector(this, R.raw.classifications, R.drawable.reshaped_images, mProgressBar);
        LeproWorker.lpDetector.initialize();
        LeproWorker.lpDetector.addObserver(this);
    }

    /**
     * Can be called from the detector's thread, so all view work is posted to the UI thread.
     */
    @Override
    public void update() {

        final MainActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null plate means nothing was found: a toast is shown and a canceled result is
                // set without finishing, so the user can try again.
                if (LeproWorker.lpDetector.plateNumber == null) {
                    showToast("No license plate found");
                    setResult(Activity.RESULT_CANCELED, null);

                } else {
                    String resultText = LeproWorker.lpDetector.plateNumber.PlateNumber;
                    resultTextView.setText(resultText);
                    resultTextView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.flashing));

                    // Unlicensed runs show the demo link next to each result; the go button hides
                    // it again before the next search.
                    if (!licenseKeyValid) {
                        demoLinkTextView.setVisibility(View.VISIBLE);
                    }

                    // Plate images go in the app-private "images" folder, the same folder
                    // returnTestPlate writes to and the file provider URIs point into.
                    String imagePath = activity.getFilesDir() + "/images/";
                    String outputFileName = LeproWorker.lpDetector.exportMatToFileWithPlateNum(LeproWorker.lpDetector.plateNumber.mat, imagePath, LeproWorker.lpDetector.plateNumber.PlateNumber);
                    // The full path is stored on the plate so returnResultIntent can build a
                    // content URI from it.
                    LeproWorker.lpDetector.plateNumber.outputFilePath = new File(imagePath, outputFileName);

                    // getCallingActivity is non-null only when this screen was started for a
                    // result, so a plain launch keeps showing results instead of finishing.
                    if (licenseKeyValid && activity.getCallingActivity() != null) {
                        returnResultIntent(activity);
                    }
                }
            }
        });
    }

    /**
     * Wraps the saved plate image in a file provider content URI, grants the caller read access to
     * it, attaches the plate text and average confidence, sets RESULT_OK and finishes. It depends
     * on update having set outputFilePath first.
     */
    private void returnResultIntent(MainActivity mainActivity) {
        Uri uriToImage = FileProvider.getUriForFile(mainActivity, "com.priratec.app.fileprovider", LeproWorker.lpDetector.plateNumber.outputFilePath);

        Intent shareIntent = ShareCompat.IntentBuilder.from(mainActivity)
                .setStream(uriToImage)
                .getIntent();

        // The URI is set as the intent data as well as the stream, so the read-permission flag
        // below covers it for the receiver.
        shareIntent.setData(uriToImage);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra("PlateNumber", LeproWorker.lpDetector.plateNumber.PlateNumber);
        shareIntent.putExtra("Confidence", LeproWorker.lpDetector.plateNumber.AvgConfidence);
        setResult(Activity.RESULT_OK, shareIntent);
        finish();
    }

    /**
     * Demo path: writes the bundled drawable out as "plate" and returns it with a fixed plate
     * number and a confidence of 93.0, without using the camera or the detector.
     */
    private void returnTestPlate() {

        Mat img = null;
        try {
            img = Utils.loadResource(this, R.drawable.reshaped_images);
            LeproLPDetector.exportMatToFile(img, getFilesDir() + "/images/", "plate", true);
        } catch (IOException e) {
            // On IOException the trace is only printed, and the result below is still returned for
            // the same file path.
            e.printStackTrace();
        }

        // The path is rebuilt by hand and relies on exportMatToFile writing plate.jpg into the
        // images folder for these arguments.
        File imagePath = new File(this.getFilesDir(), "images");
        File imageFile = new File(imagePath, "plate.jpg");

        Uri uriToImage = FileProvider.getUriForFile(this, "com.priratec.app.fileprovider", imageFile);

        Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                .setStream(uriToImage)
                .getIntent();

        shareIntent.setData(uriToImage);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra("PlateNumber", "123-45-678");
        // Sent as a float extra, so a receiver has to read it with getFloatExtra.
        shareIntent.putExtra("Confidence", (float) 93.00);
        setResult(Activity.RESULT_OK, shareIntent);
        finish();
    }

    /**
     * Only the camera request code is handled. A grant runs init, which onCreate skipped; a denial
     * shows a dialog whose OK button asks again, so the screen stays uninitialized until the
     * permission is given.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {

        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                // Create the AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.camera_perm_missing_msg).setTitle(R.string.camera_perm_missing_title);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int id) {
                        // The new request's answer comes back into this same method, so denying
                        // again shows the dialog again.
                        ActivityCompat.requestPermissions(context,
                                new String[]{android.Manifest.permission.CAMERA},
                                MY_PERMISSIONS_REQUEST_CAMERA);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "called onCreate");
        super.onCreate(savedInstanceState);

        // Assigned before the permission request, because the denial dialog in
        // onRequestPermissionsResult builds on context.
        context = this;

        actionBar = getSupportActionBar();

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // init is deferred to onRequestPermissionsResult when permission is missing; onResume
            // checks this flag and skips its work in the meantime.
            appInitialized = false;
            // Permission is not granted

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);

            // MY_PERMISSIONS_REQUEST_CAMERA is an
            // app-defined int constant. The callback method gets the
            // result of the request.


        } else {
            // Permission has already been granted
            init();
        }
    }

    /**
     * The order matters: setContentView has to come before the findViewById calls, mProgressBar
     * has to be found before initLeproWorker, and OpenCVLoader.initDebug runs before the detector
     * is built so OpenCV's native code is loaded first.
     */
    private void init() {

        appInitialized = true;

        mDisplayListener = new DisplayManager.DisplayListener() {

            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // On a display change such as a rotation, the camera view is restarted so the
                // preview is set up again for the new geometry; a paused, disabled view is left
                // alone.
                if (mOpenCvCameraView.Enabled) {
                    mOpenCvCameraView.disableView();
                    mOpenCvCameraView.enableView();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        };

        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // A main-looper handler delivers the display callbacks on the UI thread, where the view
        // calls above are allowed.
        displayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));


        _reporter = new ToastReporter(this, TAG);

        this.defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Keeps the screen awake while the user aims the camera.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        mOpenCvCameraView = findViewById(R.id.lepro_camera_view);

        mOpenCvCameraView.setReporter(_reporter);
        mOpenCvCameraView.setCvCameraViewListener(this);

        resultTextView = findViewById(R.id.result_text_view);
        demoLinkTextView = findViewById(R.id.demo_link_text_view);

        mProgressBar = findViewById(R.id.progress_bar);

        roiView = findViewById(R.id.roi_view);

        goButton = findViewById(R.id.gobutton);
        ImageButton flashToggleButton = findViewById(R.id.flashtoggle);

        flashToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOpenCvCameraView.toggleCameraFlashLight();
            }
        });

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Old text and detector state are cleared only when no search is pending, so a
                // second tap before a frame takes the flag does not reset twice.
                if (!mSearchPlateNeeded) {
                    resultTextView.setText("");
                    if (!licenseKeyValid) {
                        demoLinkTextView.setVisibility(View.INVISIBLE);
                    }

                    LeproWorker.lpDetector.resetAllData();
                }
                mSearchPlateNeeded = true;

                // The click already runs on the UI thread; the post only queues the spinner and
                // button swap, and onCameraFrame reverses it when the worker finishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                        goButton.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Lets the user resize the framing rectangle by dragging near its corners or sides. lastX
        // and lastY persist between events, and -1 means no previous point. Corners are tested
        // first with a wider 60 px band than the 50 px side band, so a touch near a corner changes
        // both axes. A hit counts if either the current or the previous point is in the band, so a
        // fast drag that leaves the band still registers.
        View.OnTouchListener roiViewOnTouchListener = new View.OnTouchListener() {

            int lastX = -1;
            int lastY = -1;
            int framingAdjustment = 60;
            int edgeSize = 50;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // A new gesture forgets the old point, so the first move only records a
                        // position.
                        lastX = -1;
                        lastY = -1;
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        int currX = (int) event.getX();
                        int currY = (int) event.getY();

                        try {
                            Rect currentFramingRect = roiView.getFramingRect();

                            // The first move after a down has no previous point and only stores
                            // the position further down.
                            if (lastX >= 0) {


                                // Adjust the edits in the corners
                                if (((currX >= currentFramingRect.left - framingAdjustment && currX <= currentFramingRect.left + framingAdjustment) || (lastX >= currentFramingRect.left - framingAdjustment && lastX <= currentFramingRect.left + framingAdjustment)) &&
                                        ((currY <= (currentFramingRect.top + framingAdjustment) && currY >= currentFramingRect.top - framingAdjustment) || (lastY <= (currentFramingRect.top + framingAdjustment) && lastY >= currentFramingRect.top - framingAdjustment))) {

                                    // Top Left Corner
                                    roiView.adjustFramingRect((lastX - currX) * 2, (lastY - currY) * 2);

                                    roiView.removeResultText();

                                } else if (((currX >= currentFramingRect.right - framingAdjustment && currX <= currentFramingRect.right + framingAdjustment) || (lastX >= currentFramingRect.right - framingAdjustment && lastX <= currentFramingRect.right + framingAdjustment)) &&
                                        ((currY <= (currentFramingRect.top + framingAdjustment) && currY >= currentFramingRect.top - framingAdjustment) || (lastY <= (currentFramingRect.top + framingAdjustment) && lastY >= currentFramingRect.top - framingAdjustment))) {

                                    // Top Right Corner
                                    roiView.adjustFramingRect((currX - lastX) * 2, (lastY - currY) * 2);
                                    roiView.removeResultText();

                                } else if (((currX >= currentFramingRect.left - framingAdjustment && currX <= currentFramingRect.left + framingAdjustment) || (lastX >= currentFramingRect.left - framingAdjustment && lastX <= currentFramingRect.left + framingAdjustment)) &&
                                        ((currY <= (currentFramingRect.bottom + framingAdjustment) && currY >= currentFramingRect.bottom - framingAdjustment) || (lastY <= (currentFramingRect.bottom + framingAdjustment) && lastY >= currentFramingRect.bottom - framingAdjustment))) {

                                    // Bottom Left Corner
                                    roiView.adjustFramingRect((lastX - currX) * 2, (currY - lastY) * 2);
                                    roiView.removeResultText();

                                } else if (((currX >= currentFramingRect.right - framingAdjustment && currX <= currentFramingRect.right + framingAdjustment) || (lastX >= currentFramingRect.right - framingAdjustment && lastX <= currentFramingRect.right + framingAdjustment)) &&
                                        ((currY <= (currentFramingRect.bottom + framingAdjustment) && currY >= currentFramingRect.bottom - framingAdjustment) || (lastY <= (currentFramingRect.bottom + framingAdjustment) && lastY >= currentFramingRect.bottom - framingAdjustment))) {

                                    // Bottom Right Corner
                                    roiView.adjustFramingRect((currX - lastX) * 2, (currY - lastY) * 2);
                                    roiView.removeResultText();

                                } else if (((currX >= currentFramingRect.left - edgeSize && currX <= currentFramingRect.left + edgeSize) || (lastX >= currentFramingRect.left - edgeSize && lastX <= currentFramingRect.left + edgeSize)) &&
                                        ((currY <= currentFramingRect.bottom && currY >= currentFramingRect.top) || (lastY <= currentFramingRect.bottom && lastY >= currentFramingRect.top))) {

                                    // Left
                                    roiView.adjustFramingRect((lastX - currX) * 2, 0);
                                    roiView.removeResultText();

                                } else if (((currX >= currentFramingRect.right - edgeSize && currX <= currentFramingRect.right + edgeSize) || (lastX >= currentFramingRect.right - edgeSize && lastX <= currentFramingRect.right + edgeSize)) &&
                                        ((currY <= currentFramingRect.bottom && currY >= currentFramingRect.top) || (lastY <= currentFramingRect.bottom && lastY >= currentFramingRect.top))) {

                                    // Right
                                    roiView.adjustFramingRect((currX - lastX) * 2, 0);
                                    roiView.removeResultText();

                                } else if (((currY <= (currentFramingRect.top + edgeSize) && currY >= currentFramingRect.top - edgeSize) || (lastY <= (currentFramingRect.top + edgeSize) && lastY >= currentFramingRect.top - edgeSize)) &&
                                        ((currX <= currentFramingRect.right && currX >= currentFramingRect.left) || (lastX <= currentFramingRect.right && lastX >= currentFramingRect.left))) {

                                    // Top
                                    roiView.adjustFramingRect(0, (lastY - currY) * 2);
                                    roiView.removeResultText();

                                } else if (((currY <= (currentFramingRect.bottom + edgeSize) && currY >= currentFramingRect.bottom - edgeSize) || (lastY <= (currentFramingRect.bottom + edgeSize) && lastY >= currentFramingRect.bottom - edgeSize)) &&
                                        ((currX <= currentFramingRect.right && currX >= currentFramingRect.left) || (lastX <= currentFramingRect.right && lastX >= currentFramingRect.left))) {

                                    // Bottom
                                    roiView.adjustFramingRect(0, (currY - lastY) * 2);
                                    roiView.removeResultText();

                                }
                            }

                        } catch (NullPointerException e) {
                            // Fires when getFramingRect yields null; the event is still consumed
                            // and the position is still recorded below.
                            Log.e(TAG, "Framing rect not available", e);
                        }

                        // Forces a redraw so the resized rectangle appears while the finger is
                        // still moving.
                        v.invalidate();
                        lastX = currX;
                        lastY = currY;

                        return true;

                    case MotionEvent.ACTION_UP:
                        lastX = -1;
                        lastY = -1;
                        return true;
                }
                // Other actions, such as cancel, are not consumed and keep the previous point.
                return false;
            }

        };

        roiView.setOnTouchListener(roiViewOnTouchListener);

        // Loads OpenCV's native library before initLeproWorker creates the detector.
        OpenCVLoader.initDebug();

        initLeproWorker();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped until init has run, for example while the camera permission request is still
        // open.
        if (appInitialized) {

            boolean demoMode = this.getIntent().getBooleanExtra("DemoMode", false);

            if (demoMode) {
                // The DemoMode extra short-circuits everything: a fixed test plate is returned and
                // the camera is never started.
                returnTestPlate();
            } else {

                ComponentName componentName = this.getCallingActivity();
                // A caller from this package name counts as licensed without checking the stored
                // preferences or changing the title.
                if (componentName != null && componentName.getPackageName().equals("com.priratec.example")) {
                    licenseKeyValid = true;
                } else {

                    licenseKeyValid = LicenseKeyBL.getLicenseActivatedPrefValue(defaultSharedPrefs);
                    Boolean licenseKeyExpired = LicenseKeyBL.getLicenseKeyExpired(defaultSharedPrefs);

                    // An expired key overrides the activated flag, so the title below says
                    // "License Expired" instead of "Demo".
                    if (licenseKeyExpired) {
                        licenseKeyValid = false;
                    }

                    if (actionBar != null) {
                        if (licenseKeyValid) {
                            actionBar.setTitle("PriraTec");
                        } else {
                            if (licenseKeyExpired) {
                                actionBar.setTitle("PriraTec" + " - License Expired");
                            } else {
                                actionBar.setTitle("PriraTec" + " - Demo");
                            }
                        }
                    }
                }

                // The Enabled flag keeps enableView from running twice across resumes; onPause
                // clears it and onDisplayChanged reads it.
                if (!mOpenCvCameraView.Enabled) {
                    mOpenCvCameraView.enableView();
                    mOpenCvCameraView.Enabled = true;
                }
            }
        }
    }

    private void showToast(String reason) {
        Toast toast = Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Turns each byte into two lowercase hex digits. The 0xff mask makes the signed byte -1 become
     * 255, giving "ff", and a single digit is padded, so 0x0A gives "0a". The output is twice as
     * long as the input.
     */
    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte aHash : hash) {
            String hex = Integer.toHexString(0xff & aHash);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * Joins the three strings with no separator, hashes their UTF-8 bytes with SHA-256 and returns
     * the 32-byte digest as 64 hex characters. The same inputs always give the same key.
     */
    private String generateLicenseKey(String AppKey, String customerName, String transactionID) throws NoSuchAlgorithmException {

        String licenseKeyData = AppKey + customerName + transactionID;

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] encodedhash = digest.digest(licenseKeyData.getBytes(StandardCharsets.UTF_8));

        return bytesToHex(encodedhash);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }


    @Override
    public void onPause() {
        // Null when init never ran because permission was missing; disabling before super.onPause
        // stops frames from arriving while paused.
        if (mOpenCvCameraView != null && mOpenCvCameraView.Enabled) {
            mOpenCvCameraView.disableView();
            mOpenCvCameraView.Enabled = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when init never ran, in which case nothing was registered.
        if (mDisplayListener != null) {
            ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(mDisplayListener);
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Output buffer at preview size, four 8-bit channels, with rows equal to height; every
        // frame is copied into it.
        mRgba = new Mat(height, width, CvType.CV_8UC4);
    }

    @Override
    public void onCameraViewStopped() {
        // Frees the buffer's native memory when the preview stops; onCameraViewStarted allocates a
        // new one.
        mRgba.release();
    }

    /**
     * Runs once per preview frame, off the UI thread. On a pending search it crops nothing itself
     * but passes the frame and a mapped ROI to a new LeproWorker. It also polls for a finished
     * worker, and it always returns a copy of the raw frame for display.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {

        final Mat inputMat = inputFrame.rgba();

        Mat result = null;

        if (mSearchPlateNeeded) {

            // When exportFailedPlates is set, the whole frame is saved as well, before any
            // detection runs.
            if (LeproWorker.lpDetector.exportFailedPlates) {
                String imagePath = context.getFilesDir() + "/images/";
                LeproWorker.lpDetector.exportMatToFile(inputMat, imagePath);
            }

            // get ROI from roiView
            org.opencv.core.Rect ROI;

            int x, y, width, height;

            // The framing rectangle is in view coordinates; below, it is turned into fractions of
            // the visible window and scaled to the frame size.
            Rect framingRect = roiView.getFramingRect();

            // get the position of the frame in the camera view finder.
            // Note that the framingRect is relative to the parent view
            // We want to calculate the factor of the framing rect width and height and the mainActivity width and height to map as close as possible to the inputMat
            x = framingRect.left;
            y = framingRect.top;
            width = framingRect.width();
            height = framingRect.height();

            Rect visibleRect = new Rect();
            Window window = this.getWindow();
            // Get the visible rectangle dimensions
            window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
            int mainActivityWidth = visibleRect.width();
            int mainActivityHeight = visibleRect.height();

            int CameraImageWidth = inputMat.width();
            int CameraImageHeight = inputMat.height();

            // In portrait mode the frame width and height are swapped relative to the screen
            int orientation = this.getResources().getConfiguration().orientation;
            // In portrait the camera frame is landscape, so its width and height are swapped to
            // match the screen axes.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                CameraImageWidth = inputMat.height();
                CameraImageHeight = inputMat.width();
            }

            // For example, with a visible window of 1080x1920, a portrait 1280x720 frame (so 720
            // wide, 1280 high) and a rectangle at left 108, top 480, 864x240, the factors are 0.1,
            // 0.9, 0.25 and 0.375.
            float WidthFactor = (float) x / mainActivityWidth;
            float Width2ndFactor = (float) (x + width) / mainActivityWidth;
            float HeightFactor = (float) y / mainActivityHeight;
            float Height2ndFactor = (float) (y + height) / mainActivityHeight;

            // Continuing the example: x = 72, y = 320, width = 648 - 72 = 576, height = 480 - 320
            // = 160. Each far edge is scaled separately and then subtracted, so rounding does not
            // add up.
            x = (int) (CameraImageWidth * WidthFactor);
            y = (int) (CameraImageHeight * HeightFactor);
            width = (int) (CameraImageWidth * Width2ndFactor) - x;
            height = (int) (CameraImageHeight * Height2ndFactor) - y;

            ROI = new org.opencv.core.Rect(x, y, width, height);


            // Cleared on the first frame that sees it, so only this frame is analysed for the tap.
            mSearchPlateNeeded = false;

            // If a worker is still running, this request is dropped and no second task starts.
            if (leproWorker == null) {
                leproWorker = new LeproWorker(this, _reporter, ROI, inputMat);
                leproWorker.execute(inputMat);
            }

        }


        // A later frame finds the finished task, restores the go button and clears leproWorker so
        // the next tap can start a new one.
        if (leproWorker != null && leproWorker.getStatus() == AsyncTask.Status.FINISHED) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    goButton.setVisibility(View.VISIBLE);
                }
            });

            // the final result
            result = leproWorker.result;
            leproWorker = null;
        }

        // Copies into the activity-owned buffer so the Mat returned for display does not alias the
        // camera's frame.
        inputMat.copyTo(mRgba);

        if (result != null && !result.empty()) {
            result.release();
        }

        return mRgba;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean callSuper = false;

        Log.i(TAG, "called onOptionsItemSelected; selected item: " + item);

        // History and settings open their own activities; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_history:
                Intent historyIntent = new Intent(getApplicationContext(), HistoryActivity.class);
                startActivity(historyIntent);
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            default:
                callSuper = true;
        }

        if (callSuper) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

}
