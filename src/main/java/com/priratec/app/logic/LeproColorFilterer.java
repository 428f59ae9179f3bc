/*
 * Builds a binary mask of the pixels whose HSV values fall inside a configurable box, cleans it
 * with morphology and keeps the outer contours that are large compared with the biggest one. A
 * preset or setHsvColor fills mLowerBound and mUpperBound and a hue strip in mSpectrum, and
 * process then reads those bounds, so a bound setter has to run first. Hue uses the FULL
 * conversions throughout, so it spans 0 to 255 rather than 0 to 180. Each process call overwrites
 * the result fields, so one instance serves one frame at a time.
 */
package com.priratec.app.logic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LeproColorFilterer {
    // Lower and Upper bounds for range checking in HSV color space
    private Scalar mLowerBound = new Scalar(0);
    /**
     * Like the lower bound, this starts at zero in every entry until a setter runs; inRange
     * compares only the first three entries against the three-channel HSV image.
     */
    private Scalar mUpperBound = new Scalar(0);
    // Minimum contour area, as a fraction of the largest contour area, for contours filtering
    private static double mMinContourArea = 0.1;
    // Color radius for range checking in HSV color space
    private Scalar mColorRadius = new Scalar(25,50,50,0);
    /**
     * One-row RGBA strip of the selected hue range at full saturation and value, rebuilt by every
     * setter and only handed out through getSpectrum.
     */
    private Mat mSpectrum = new Mat();
    /**
     * Filtered contours from the last process call, cleared and refilled each time.
     */
    private List<MatOfPoint> mContours = new ArrayList<MatOfPoint>();

    /**
     * Working images reused between calls; mPyrDownMat holds a copy of the input, so the caller's
     * Mat is not converted in place.
     */
    Mat mPyrDownMat = new Mat();
    Mat mHsvMat = new Mat();
    Mat mMask = new Mat();
    Mat mDilatedMask = new Mat();
    Mat mHierarchy = new Mat();

    /**
     * Only setHsvColor reads the radius, so set it before that call; the presets ignore it.
     */
    public void setColorRadius(Scalar radius) {
        mColorRadius = radius;
    }

    /**
     * Preset box: hue 0 to 60, saturation 100 to 255, value 50 to 255.
     */
    public void setHsvColorShadowOnly() {
        double hMax = 60;
        double hMin = 0;

        mLowerBound.val[0] = hMin;
        mUpperBound.val[0] = hMax;

        mLowerBound.val[1] = 100;
        mUpperBound.val[1] = 255;

        mLowerBound.val[2] = 50;
        mUpperBound.val[2] = 255;

        mLowerBound.val[3] = 0;
        mUpperBound.val[3] = 255;

        // Column j holds hue hMin+j at full saturation and value, so the strip shows every hue the
        // box admits; here 60 columns for hues 0 to 59.
        Mat spectrumHsv = new Mat(1, (int)(hMax-hMin), CvType.CV_8UC3);

        for (int j = 0; j < hMax-hMin; j++) {
            // put with a byte array stores the raw bits, so a hue such as 200 survives the cast to
            // a negative Java byte as pixel value 200.
            byte[] tmp = {(byte)(j+hMin), (byte)255, (byte)255};
            spectrumHsv.put(0, j, tmp);
        }

        // The trailing 4 asks for four output channels, which gives an RGBA strip.
        Imgproc.cvtColor(spectrumHsv, mSpectrum, Imgproc.COLOR_HSV2RGB_FULL, 4);
    }

    /**
     * Preset: hue 20 to 60 and saturation from 100, but value only 0 to 13, so only very dark
     * pixels of that hue pass.
     */
    public void setHsvColorYellowShadow() {
        double hMax = 60;
        double hMin = 20;

        mLowerBound.val[0] = hMin;
        mUpperBound.val[0] = hMax;

        mLowerBound.val[1] = 100;
        mUpperBound.val[1] = 255;

        mLowerBound.val[2] = 0;
        mUpperBound.val[2] = 13;

        mLowerBound.val[3] = 0;
        mUpperBound.val[3] = 255;

        Mat spectrumHsv = new Mat(1, (int)(hMax-hMin), CvType.CV_8UC3);

        for (int j = 0; j < hMax-hMin; j++) {
            byte[] tmp = {(byte)(j+hMin), (byte)255, (byte)255};
            spectrumHsv.put(0, j, tmp);
        }

        Imgproc.cvtColor(spectrumHsv, mSpectrum, Imgproc.COLOR_HSV2RGB_FULL, 4);
    }

    /**
     * Preset: hue 5 to 60, the widest hue span of the yellow presets, with saturation from 100 and
     * value from 50.
     */
    public void setHsvColorYellow() {
        double hMax = 60;
        double hMin = 5;

        mLowerBound.val[0] = hMin;
        mUpperBound.val[0] = hMax;

        mLowerBound.val[1] = 100;
        mUpperBound.val[1] = 255;

        mLowerBound.val[2] = 50;
        mUpperBound.val[2] = 255;

        mLowerBound.val[3] = 0;
        mUpperBound.val[3] = 255;

        Mat spectrumHsv = new Mat(1, (int)(hMax-hMin), CvType.CV_8UC3);

        for (int j = 0; j < hMax-hMin; j++) {
            byte[] tmp = {(byte)(j+hMin), (byte)255, (byte)255};
            spectrumHsv.put(0, j, tmp);
        }

        Imgproc.cvtColor(spectrumHsv, mSpectrum, Imgproc.COLOR_HSV2RGB_FULL, 4);
    }

    /**
     * Preset that admits any hue and saturation and limits value to 0 to 30, so the mask selects
     * dark pixels by brightness alone; its strip has 255 columns for hues 0 to 254.
     */
    public void setHsvColorBlack() {
        double hMax = 255;
        double hMin = 0;

        mLowerBound.val[0] = hMin;
        mUpperBound.val[0] = hMax;

        mLowerBound.val[1] = 0;
        mUpperBound.val[1] = 255;

        mLowerBound.val[2] = 0;
        mUpperBound.val[2] = 30;

        mLowerBound.val[3] = 0;
        mUpperBound.val[3] = 255;

        Mat spectrumHsv = new Mat(1, (int)(hMax-hMin), CvType.CV_8UC3);

        for (int j = 0; j < hMax-hMin; j++) {
            byte[] tmp = {(byte)(j+hMin), (byte)255, (byte)255};
            spectrumHsv.put(0, j, tmp);
        }

        Imgproc.cvtColor(spectrumHsv, mSpectrum, Imgproc.COLOR_HSV2RGB_FULL, 4);
    }

    /**
     * Builds a box around hsvColor where hue is clamped to 0..255 but saturation and value are
     * not. With radius (25,50,50) and colour (100,200,240) the box is hue 75..125, saturation
     * 150..250, value 190..290, and the strip has 50 columns; an upper bound above 255 simply
     * admits every value up to 255.
     */
    public void setHsvColor(Scalar hsvColor) {
        // Clamping example: hue 10 with radius 25 gives a lower hue of 0 rather than -15.
        double minH = (hsvColor.val[0] >= mColorRadius.val[0]) ? hsvColor.val[0]-mColorRadius.val[0] : 0;
        double maxH = (hsvColor.val[0]+mColorRadius.val[0] <= 255) ? hsvColor.val[0]+mColorRadius.val[0] : 255;

        mLowerBound.val[0] = minH;
        mUpperBound.val[0] = maxH;

        mLowerBound.val[1] = hsvColor.val[1] - mColorRadius.val[1];
        mUpperBound.val[1] = hsvColor.val[1] + mColorRadius.val[1];

        mLowerBound.val[2] = hsvColor.val[2] - mColorRadius.val[2];
        mUpperBound.val[2] = hsvColor.val[2] + mColorRadius.val[2];

        mLowerBound.val[3] = 0;
        mUpperBound.val[3] = 255;

        Mat spectrumHsv = new Mat(1, (int)(maxH-minH), CvType.CV_8UC3);

        for (int j = 0; j < maxH-minH; j++) {
            byte[] tmp = {(byte)(j+minH), (byte)255, (byte)255};
            spectrumHsv.put(0, j, tmp);
        }

        Imgproc.cvtColor(spectrumHsv, mSpectrum, Imgproc.COLOR_HSV2RGB_FULL, 4);
    }

    /**
     * Returns the same Mat object, whose contents the next setter call overwrites.
     */
    public Mat getSpectrum() {
        return mSpectrum;
    }

    /**
     * The field is static, so the new fraction applies to every instance.
     */
    public void setMinContourArea(double area) {
        mMinContourArea = area;
    }

    public void processNoPyrDown(Mat rgbaImage) {
        process(rgbaImage, false);
    }

    public void process(Mat rgbaImage) {
        process(rgbaImage, true);
    }

    /**
     * Thresholds, cleans and filters a copy of rgbaImage, which is read in RGB or RGBA channel
     * order.
     */
    public void process(Mat rgbaImage, boolean doPyrDown) {
        mPyrDownMat = rgbaImage.clone();

        Imgproc.cvtColor(mPyrDownMat, mHsvMat, Imgproc.COLOR_RGB2HSV_FULL);

        // Mask pixels are 255 where every HSV channel lies within its bounds, inclusive, and 0
        // elsewhere.
        Core.inRange(mHsvMat, mLowerBound, mUpperBound, mMask);

        // Debug snapshots are copied only when the shared holder has display enabled.
        LeproLPDetector.leproMatHolder.displayMat(mMask, "process - mMask");

        // Opening with a 10x10 square: eroding first removes specks narrower than the square, and
        // the dilation that follows restores the surviving regions to roughly their size;
        // reversing the order would grow specks instead of removing them.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(10, 10));
        Imgproc.erode(mMask, mDilatedMask, element);

        Imgproc.dilate(mDilatedMask, mDilatedMask, element);
        element.release();

        // Closing with a 20x20 square: dilating then eroding fills holes and gaps up to about 20
        // pixels and joins nearby regions without growing their outer size much.
        element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(20, 20));
        Imgproc.dilate(mDilatedMask, mDilatedMask, element);
        Imgproc.erode(mDilatedMask, mDilatedMask, element);

        element.release();

        LeproLPDetector.leproMatHolder.displayMat(mDilatedMask, "process - mDilatedMask");

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();

        // Only outermost contours are returned, so holes and nested shapes inside a region add no
        // entries.
        Imgproc.findContours(mDilatedMask, contours, mHierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        // Find max contour area

        double maxArea = 0;
        // The first pass finds the largest area, which the filter below needs before it can judge
        // any contour.
        Iterator<MatOfPoint> each = contours.iterator();
        while (each.hasNext()) {
            MatOfPoint wrapper = each.next();
            double area = Imgproc.contourArea(wrapper);
            if (area > maxArea)
                maxArea = area;
        }

        // Filter contours by area
        mContours.clear();
        each = contours.iterator();
        while (each.hasNext()) {
            MatOfPoint contour = each.next();
            // Strict comparison against a fraction of the largest area: with the default 0.1 and a
            // largest area of 5000, only contours above 500 are kept. With a fraction below 1 the
            // largest contour passes whenever its area is positive; if every area is 0 none is
            // kept, and with no contours the list stays empty.
            if (Imgproc.contourArea(contour) > mMinContourArea*maxArea) {
                mContours.add(contour);
            }
        }
    }

    /**
     * Returns the internal list itself, so its contents change on the next process call.
     */
    public List<MatOfPoint> getContours() {
        return mContours;
    }
}
