/*
 * Background task that prepares one camera frame, supplied through the constructor, and runs the
 * plate detection pipeline on it. The frame is cloned, turned to portrait when the display
 * rotation is ROTATION_0, cropped to ROI and turned a further 180 degrees for ROTATION_270, then
 * passed to the static lpDetector, which must be assigned before the task runs. Exceptions go to
 * the reporter, the temporary Mats are released in every case, and the input Mat stays with the
 * caller.
 */
package com.priratec.app.logic;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Surface;

import com.priratec.app.IReporter;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class LeproWorker extends AsyncTask<Mat, Integer, Mat> {

    private static final String TAG = "Lepro";
    private IReporter _reporter;
    public Mat result;
    public Rect ROI;
    private Mat inputMat;

    private Activity context;

    public LeproWorker(Activity context, IReporter reporter, Rect frameRect, Mat mat) {
        _reporter = reporter;
        result = null;
        ROI = frameRect;
        inputMat = mat;
        this.context = context;
    }

    /**
     * Shared by every worker; doAllPipeline runs on each task's background thread.
     */
    public static LeproLPDetector lpDetector;

    @Override
    protected Mat doInBackground(Mat... params) {
        Mat mat = null;
        Mat rgbaMat = null;
        try {
            result = null;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            if (inputMat.empty()) {
                return null;
            }
            // rotate image
            int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0) {
                rgbaMat = cloneAndRotate(inputMat);
            } else {
                rgbaMat = inputMat.clone();
            }
            // ROI is given in the coordinates of the rotated frame; the submat shares pixels with
            // rgbaMat, so the 180-degree turn below changes rgbaMat too.
            mat = rgbaMat.submat(ROI);
            // after above rotation it might need to be rotated by 180 degrees
            if(rotation == Surface.ROTATION_270)
                mat = flipMat(mat);

            // start processing image
            lpDetector.doAllPipeline(mat);
        } catch (Exception e) {
            _reporter.reportException(e);
        } finally {
            if (rgbaMat != null) rgbaMat.release();
            if (mat != null) mat.release();
        }
        return result;
    }

    private Mat flipMat(Mat mat) {
        Core.rotate(mat, mat, Core.ROTATE_180);
        return mat;
    }

    private Mat cloneAndRotate(Mat baseMat) {
        Mat mRgbaTmp = baseMat.clone();
        // rotate image to portrait
        Core.rotate(mRgbaTmp, mRgbaTmp, Core.ROTATE_90_CLOCKWISE);
        return mRgbaTmp;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Mat mat) {
    }
}
