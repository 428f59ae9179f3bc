package com.priratec.stubs;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.opencv.android.JavaCameraView;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's camera, a device that Robolectric has no pictures for. Through
 * Robolectric's camera shadow it hands an image to the app as the camera's preview frames: a
 * portrait scene turned as a phone's sensor delivers it, scaled to the preview size, in NV21.
 */
public class CameraStandIn {

    private final JavaCameraView view;

    /**
     * Registers the phone's back camera; call it before the activity starts.
     */
    public static void install() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Gives the enabled view its surface, as the window does on a phone, so that it opens the
     * camera and starts the preview.
     */
    public CameraStandIn(JavaCameraView view) {
        this.view = view;
        SurfaceHolder holder = view.getHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
    }

    public Camera camera() {
        return ReflectionHelpers.getField(view, "mCamera");
    }

    public static Mat read(String imageFile) {
        Mat scene = Imgcodecs.imread(imageFile);
        if (scene.empty()) {
            throw new IllegalArgumentException("Cannot read the image " + imageFile);
        }
        return scene;
    }

    /**
     * Hands a portrait BGR scene to the camera's preview callback as one NV21 frame. The view
     * processes it on its own worker thread.
     */
    public void deliver(Mat portraitScene) {
        Camera.Size size = camera().getParameters().getPreviewSize();
        Mat sensor = new Mat();
        Core.rotate(portraitScene, sensor, Core.ROTATE_90_COUNTERCLOCKWISE);
        Imgproc.resize(sensor, sensor, new Size(size.width, size.height), 0, 0, Imgproc.INTER_AREA);
        Mat i420 = new Mat();
        Imgproc.cvtColor(sensor, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] yuv = new byte[(int) i420.total()];
        i420.get(0, 0, yuv);
        sensor.release();
        i420.release();
        // I420 holds the U plane, then the V plane; NV21 interleaves them as V, U.
        int ySize = size.width * size.height;
        int quarter = ySize / 4;
        byte[] nv21 = new byte[yuv.length];
        System.arraycopy(yuv, 0, nv21, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            nv21[ySize + 2 * i] = yuv[ySize + quarter + i];
            nv21[ySize + 2 * i + 1] = yuv[ySize + i];
        }
        shadowOf(camera()).invokePreviewCallback(nv21);
    }

    /**
     * Shows the scene to the camera as a preview at about 20 frames a second, letting the main
     * looper run between frames, until done answers true or timeoutMillis pass.
     */
    public void runPreview(Mat portraitScene, Callable<Boolean> done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not finish within " + timeoutMillis + " ms");
            }
            deliver(portraitScene);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
