package com.priratec.app;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.android.JavaCameraView;

/**
 * Camera preview of the main screen, with the flash light switch and an error reporter.
 */
public class LeproCameraView extends JavaCameraView {

    /**
     * Kept by MainActivity: true between its enableView and disableView calls.
     */
    public boolean Enabled = false;
    private IReporter reporter;
    private boolean flashLightOn = false;

    public LeproCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MainActivity creates this view only once the CAMERA permission is granted.
        setCameraPermissionGranted();
    }

    public void setReporter(IReporter reporter) {
        this.reporter = reporter;
    }

    /**
     * Switches the open camera's torch on, or off when it is on.
     */
    public void toggleCameraFlashLight() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(flashLightOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
            flashLightOn = !flashLightOn;
        } catch (Exception e) {
            reporter.reportException(e);
        }
    }
}
