/*
 * Finds a licence plate in a photo and reads its digits with OpenCV. doAllPipeline(Mat) resizes
 * the image to 1000 px wide and locates the plate in one of two ways: as a yellow colour blob
 * (getBlobContour, then adjustMainPlateContour) or as a plate-shaped contour
 * (findMainPlateContour). It then straightens and crops the plate through hough, getEdgePoints and
 * fixPerspective. Next it calls extractDigits at several thresholds, merging accepted
 * leproOcrLogic results into one list sorted by x. initialize() must run first, because it creates
 * the static leproMatHolder (which collects intermediate Mats for display and release) and trains
 * leproOcrLogic. Progress is the ordinal of the Phase reached, posted to the optional ProgressBar
 * on the UI thread, and observers are told whenever a more confident reading is stored in
 * plateNumber.
 */
package com.priratec.app.logic;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ProgressBar;

import com.priratec.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class LeproLPDetector {

    /**
     * Size the colour filterer's spectrum image is resized to in getBlobContour, 200 wide by 64
     * high.
     */
    public static final Size SPECTRUM_SIZE = new Size(200, 64);
    /**
     * Colour and thickness of the frame drawn around each straightened plate crop in
     * adjustMainPlateContour and findMainPlateContour.
     */
    public static final Scalar PLATE_BOUNDING_RECT_COLOR = new Scalar(255, 255, 0, 255);
    public static final int PLATE_BOUNDING_RECT_THICKNESS = 6;
    /**
     * Target width used by doAllPipeline and downscale; the height follows the aspect ratio, so a
     * 4000×3000 photo becomes 1000×750.
     */
    public static final int REQUIRED_RESIZED_WIDTH = 1000;
    public static final double RESIZE_FACTOR = 1;
    private static final int THRESHOLD_INCREMENTS = 50;
    /**
     * Step between the digit thresholds doAllPipeline tries: starting at -1 and rising by 50 up to
     * 150 gives -1, 49, 99 and 149.
     */
    private static final int DE_THRESHOLD_INCREMENTS = 50;
    /**
     * Static, so every detector instance shares it; initialize() replaces it, and the pipeline
     * methods register intermediate Mats with it and show debug images through it.
     */
    public static LeproMatHolder leproMatHolder;
    /**
     * Bounds on a digit contour's area, measured in thousandths of the plate crop, as used by
     * extractDigits: 10 to 100 means 1% to 10% of the crop.
     */
    public static final int MAX_DIGIT_AREA_RATIO = 100;
    public static final int MIN_DIGIT_AREA_RATIO = 10;
    /**
     * Bounds for findMainPlateContour on a contour's area as a percentage of the whole image;
     * contours outside 10–90% are skipped.
     */
    private static final double MIN_CONT_TO_IMG_AREA_RATIO_PERCENT = 10;
    public static final double MAX_CONT_TO_IMG_AREA_RATIO_PERCENT = 90;
    /**
     * OCR confidence a digit must exceed to enter the digit list, both in extractDigits and in the
     * missing-digit search.
     */
    public static final float MIN_DIGIT_CONFIDENCE = 50;
    /**
     * Neighbourhood side for adaptiveThreshold, which OpenCV requires to be odd; each pixel is
     * compared with the mean of its 45×45 block minus ADAPTIVE_MEAN_C.
     */
    public static final int BLOCK_SIZE = 45;
    public static final int ADAPTIVE_MEAN_C = 5;
    /**
     * Fixed threshold used only by cropOutDigits.
     */
    public static final int DIGIT_THRESHOLD = 50;

    /**
     * Ordered pipeline steps. updateProgress uses each ordinal as the progress bar value, so the
     * declaration order is the progress order, and reordering changes both the bar and which
     * updates get ignored.
     */
    public enum Phase {
        START,
        FOUND_MAIN_BLOB,
        FINISHED_GET_BLOB,
        FINISHED_MAIN_PLATE_FIND_CONTOURS,
        FINISHED_MAIN_PLATE_CONTOURS_LOOP,
        FINISHED_HOUGH,
        FINISHED_FIX_PERSPECTIVE,
        FOUND_MAIN_PLATE_CONTOUR,
        FINISHED_DE_FIND_CONTOURS,
        FINISHED_DE_CONTOUR_LOOP,
        FOUND_TEMP_PLATE_NUMBER,
        FOUND_PLATE_NUMBER;
        /**
         * Cached copy of values(), so fromOrdinal does not clone the array on each call; an
         * ordinal outside 0–11 throws ArrayIndexOutOfBoundsException.
         */
        private static Phase[] allValues = values();
        public static Phase fromOrdinal(int n) {return allValues[n];}
    }

    /**
     * When set, doAllPipeline writes every display Mat to files after any run that found a plate
     * area.
     */
    public boolean exportDisplayMats = false;
    public boolean exportSuccessMat = false;
    /**
     * When set, doAllPipeline exports the input image if no plate number was found.
     */
    public boolean exportFailedPlates = false;
    /**
     * Both switches lead to leproMatHolder.releaseAllMats(): the first after each run that found a
     * plate area, the second at the end of every single run.
     */
    public boolean releaseMatsBetweenRuns = true;
    public boolean releaseMatsAtTheEnd = true;
    /**
     * Best reading so far. It is replaced only by a reading with a higher average confidence, its
     * PlateNumber holds the dash-formatted text, and resetAllData clears it.
     */
    public LeproPlateNumber plateNumber = null;
    /**
     * When set, extractDigits saves each recognised digit crop under the app's files/ocr/digits/
     * folder.
     */
    public boolean exportSuccessDigits = false;

    private List<Observer> observers = new ArrayList<Observer>();
    /**
     * Cap on digits in one reading; getPlateNumber trims the list down to it.
     */
    private static final int MAX_DIGITS_IN_LICENSE = 8;
    /**
     * A digit read with a confidence below this is tried again on a rotation-corrected crop.
     */
    private static final int MIN_CONFIDENCE_FOR_TRY_DIGIT_ROTATE = 70;
    /**
     * Applies when exactly 8 digits remain: the least confident one is dropped if it trails the
     * mean of the others by more than 20% of that mean.
     */
    public static final float MAX_DIGIT_OUTLIER_CONF_RATIO = 0.2f;
    /**
     * Only digits above this confidence feed the average digit size in trySnapDigitsToAvgSize; the
     * rest become candidates for re-reading.
     */
    private static final float MIN_CONF_FOR_AVG_DIGIT_SIZE = 80;
    /**
     * Gaussian kernel side for digit extraction; GaussianBlur requires an odd size.
     */
    public static final int DIGIT_EXTRACTION_BLUR = 21;
    /**
     * Horizontal overlap, in pixels, above which a new digit competes with a neighbour instead of
     * being inserted next to it.
     */
    private static final int MIN_DIGIT_INTERSECT_FOR_REPLACEMENT = 10;
    /**
     * Percentage by which a low-confidence digit's box must exceed the average width or height
     * before it is read again at the average size.
     */
    private static final float MIN_DIFF_PCNT_FOR_SNAP = 5;
    /**
     * Pixel gap left after a known digit where the missing-digit search starts, and also the step
     * by which its windows move.
     */
    private static final int DIGIT_ESTIMATION_BUFFER_X = 10;
    /**
     * Largest ratio of minAreaRect area to contour area for a plate candidate; 1.32 means the
     * contour fills at least about 76% of its box.
     */
    private static final double MAX_CONT_TO_BBOX_AREA_RATIO = 1.32;
    /**
     * Height-to-width range allowed for digit bounding boxes in extractDigits, from 0.9 to 5.
     */
    private static final double MAX_DIGIT_HW_RATIO = 5;
    private static final double MIN_DIGIT_HW_RATIO = 0.9;
    /**
     * HoughLinesP settings: minimum votes, minimum segment length, and maximum gap bridged within
     * one segment, in pixels.
     */
    private static final int HOUGH_THRESHOLD = 20;
    private static final double HOUGH_MIN_LINE_LENGTH = 30;
    private static final double HOUGH_MAX_LINE_GAP = 30;
    /**
     * Above this many segments hough gives up and returns null.
     */
    private static final int MAX_ALLOWED_HOUGH_LINES = 60;
    /**
     * Width-to-height range that a plate's rotated box must fall into for findMainPlateContour,
     * from 3 to 8.
     */
    private static final double MAX_HW_RATIO = 8;
    private static final double MIN_HW_RATIO = 3;
    static final Scalar CONTOUR_COLOR = new Scalar(255, 100, 50, 255);
    /**
     * Expected width of a '1' relative to other digits. It lets one average width be derived from
     * the other when only one kind of digit was read confidently.
     */
    private static final float ONE_TO_NON_ONE_WIDTH_RATIO = 0.7294f;
    /**
     * Width factor used in the missing-digit search: windows next to a '1' are twice its width,
     * while windows next to any other digit are half its width.
     */
    private static final int HORIZONTAL_RATIO_1_DIGIT_TO_OTHERS = 2;
    private static final int MAX_THRESHOLD_VAL = 150;
    private static final int MIN_THRESHOLD_VAL = -1;
    /**
     * Average confidence at which doAllPipeline accepts the yellow-blob result without running the
     * contour search.
     */
    private static final float GOOD_ENOUGH_AVG_CONFIDENCE = 70;
    /**
     * Average confidence that ends the threshold loop in doAllPipeline early.
     */
    private static final float MIN_AVG_CONFIDENCE = 70;
    /**
     * Threshold range for extractDigits; -1 selects the adaptive threshold prepared during plate
     * finding.
     */
    private static final int DE_MIN_THRESHOLD_VAL = -1;
    private static final int DE_MAX_THRESHOLD_VAL = 150;
    public static final double APPROX_FACTOR = 0.01;

    private final int classificationsResId;
    private final int flattenedImagesResId;
    /**
     * Created and trained by initialize(); every OCR call in this class goes through it.
     */
    public LeproOcrLogic leproOcrLogic;
    /**
     * Furthest step reached so far. It is null after a failure, which lets any later phase through
     * updateProgress.
     */
    public Phase phase;
    private Context context;
    /**
     * Optional. When it is set, context must be an Activity, because progress and failure updates
     * are posted with runOnUiThread.
     */
    private ProgressBar mProgressBar;

    /**
     * Stores settings only; the OCR resources named by the two ids are loaded later, in
     * initialize().
     */
    public LeproLPDetector(Context context, int classificationsResId, int flattenedImagesResId, ProgressBar progressBar){
        this.context = context;
        this.classificationsResId = classificationsResId;
        this.flattenedImagesResId = flattenedImagesResId;
        mProgressBar = progressBar;
    }

    public void addObserver(Observer obj) {
        this.observers.add(obj);
    }

    /**
     * Calls update() on each observer in the order they were added, on the calling thread.
     */
    public void notifyObservers(){
        for(Observer o : this.observers){
            o.update();
        }
    }

    /**
     * Must run before any pipeline call. It creates the shared Mat holder and trains the OCR
     * logic; calling it again replaces both.
     */
    public void initialize() {
        leproMatHolder = new LeproMatHolder();
        leproOcrLogic = new LeproOcrLogic(context, classificationsResId, flattenedImagesResId);
        leproOcrLogic.train();
    }

    /**
     * Wraps one colour as a 1×1 three-channel HSV pixel and converts it with HSV2RGB_FULL, where
     * hue spans 0–255, into four channels that are read back as a Scalar.
     */
    private Scalar convertScalarHsv2Rgba(Scalar hsvColor) {
        Mat pointMatRgba = new Mat();
        Mat pointMatHsv = new Mat(1, 1, CvType.CV_8UC3, hsvColor);
        Imgproc.cvtColor(pointMatHsv, pointMatRgba, Imgproc.COLOR_HSV2RGB_FULL, 4);
        return new Scalar(pointMatRgba.get(0, 0));
    }

    /**
     * Returns the outlines of the requested colour's region after gaps have been closed, and
     * writes the image masked to that region into dst, or the mask itself for 'shadow'. Colour
     * names other than 'yellow', 'shadow' and 'black' leave the filterer as constructed.
     */
    public List<MatOfPoint> getBlobContour(Mat src, Mat dst, String color) {
        // Uses integer division, so a 999-pixel-wide image gives a centre x of 499.
        Point centerPoint = new Point(src.cols()/2, src.rows()/2);
        Mat mRgba = src.clone();
        leproMatHolder.addMatToBeReleased(mRgba);
        LeproColorFilterer mDetector = new LeproColorFilterer();
        if(color.equals("yellow")){
            // specify desired color
            mDetector.setHsvColorYellow();
        }
        if(color.equals("shadow")){
            // specify desired color
            mDetector.setHsvColorShadowOnly();
        }
        if(color.equals("black")){
            // specify desired color
            mDetector.setHsvColorBlack();
        }
        // get color spectrum for display
        Mat mSpectrum = new Mat();
        leproMatHolder.addMatToBeReleased(mSpectrum);
        Imgproc.resize(mDetector.getSpectrum(), mSpectrum, SPECTRUM_SIZE);
        // process image to find blobs of the specified color
        try{
            // A CvException here is only logged; the contours read next are whatever the filterer
            // holds.
            mDetector.process(mRgba);
        } catch(CvException e){
            Log.e("PEPO here", e.toString());
        }
        // retrieve color detector results
        List<MatOfPoint> contours = mDetector.getContours();
        if(color.equals("shadow")){
            // Labels each shadow contour with its area on mRgba for the debug view.
            drawContoursWithAreas(mRgba, contours, 1.5, 3);
        }
        Mat croppedMat = new Mat();
        leproMatHolder.addMatToBeReleased(croppedMat);
        // Single-channel mask, all zero; the selected contours are painted 255 into it.
        Mat maskMat = new Mat(mRgba.rows(), mRgba.cols(), CvType.CV_8UC1, new Scalar(0,0,0,0));
        leproMatHolder.addMatToBeReleased(maskMat);
        int i = -1;
        for(MatOfPoint contour : contours){
            leproMatHolder.addMatToBeReleased(contour);
            i++;

            MatOfPoint2f approxCurve = new MatOfPoint2f();
            leproMatHolder.addMatToBeReleased(approxCurve);

            MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
            leproMatHolder.addMatToBeReleased(contour2f);

            // yellow blobs must contain the image center
            if(color.equals("yellow")){
                // With measureDist false the test returns +1 inside, 0 on the edge and -1 outside,
                // so a blob whose outline only touches the centre is skipped.
                double pp = Imgproc.pointPolygonTest(contour2f,centerPoint,false);
                if(pp <= 0) {
                    continue;
                }
            }

            // Index i tracks the for-each position, so each contour paints itself; every contour
            // of a colour other than yellow is painted.
            Imgproc.drawContours(maskMat, contours, i, new Scalar(255, 255, 255, 255), Imgproc.FILLED);
        }
        // Dilating and then eroding with the same 60×60 rectangle is a morphological close. It
        // fills gaps and holes up to about 60 px while keeping the outer size roughly the same, so
        // neighbouring fragments merge into one blob.
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(60, 60));
        // The function dilates the source image using the specified structuring element
        // that determines the shape of a pixel neighborhood over which the maximum is taken:
        Imgproc.dilate(maskMat, maskMat, kernel);
        Imgproc.erode(maskMat, maskMat, kernel);
        kernel.release();
        Mat maskCopy = new Mat();
        // findContours receives a copy, so maskMat, which the masked copyTo below still needs, is
        // not passed to it.
        maskMat.copyTo(maskCopy);
        Mat hierarchy = new Mat();
        // The list is cleared and refilled, so the caller gets the outlines of the closed mask
        // rather than the filterer's raw contours.
        contours.clear();
        Imgproc.GaussianBlur(maskCopy, maskCopy, new Size(1, 1), 0);
        Imgproc.findContours(maskCopy, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        hierarchy.release();
        try{
            // Copies only the pixels under the mask; if this fails, the fallback shows the whole
            // image with the outlines drawn on it.
            mRgba.copyTo(croppedMat, maskMat);
        }catch (Exception e){
            Log.d("PEPO", e.toString());
            croppedMat.release();
            croppedMat = src.clone();
            Imgproc.drawContours(croppedMat, contours, -1, new Scalar(55, 255, 255, 255), 2);
        }
        Imgproc.drawContours(mRgba, contours, -1, CONTOUR_COLOR, 6);
        Imgproc.circle(mRgba, centerPoint, 10, new Scalar(125, 255, 55, 255), 5);
        leproMatHolder.displayMat(maskMat, "drawBlobContour - maskMat");
        leproMatHolder.displayMat(mRgba, "drawBlobContour - blob");
        leproMatHolder.displayMat(croppedMat, "drawBlobContour - croppedMat");
        // dst receives the masked colour image; for 'shadow' it is then overwritten with the mask.
        croppedMat.copyTo(dst);
        if(color.equals("shadow")){
            maskMat.copyTo(dst);
        }
        croppedMat.release();
        return contours;
    }

    /**
     * Draws all contours and writes each one's integer area at its centroid. For a zero-area
     * contour m00 is 0, the division gives NaN or an infinity, and the int cast turns that into 0
     * or an int limit; the value only places the label.
     */
    private void drawContoursWithAreas(Mat src, List<MatOfPoint> contours, double fontSize, int fontThickness) {
        Imgproc.drawContours(src, contours, -1, CONTOUR_COLOR, 4);
        for(MatOfPoint contour : contours) {
            Moments m = Imgproc.moments(contour);
            int cX = (int)(m.m10 / m.m00);
            int cY = (int)(m.m01 / m.m00);
            int contourArea = (int) Imgproc.contourArea(contour);
            Imgproc.putText(src, String.valueOf(contourArea),new Point(cX,cY), Imgproc.FONT_HERSHEY_SIMPLEX, fontSize, new Scalar(25,55,255,255), fontThickness);
        }
    }

    /**
     * Resizes in place to REQUIRED_RESIZED_WIDTH wide, keeping the aspect ratio: 4000×3000 gives a
     * ratio of 1.333 and a result of 1000×750.
     */
    private void downscale(Mat img){
        int width = img.width();
        int height = img.height();
        double ratio = (double) width / height;
        int newWidth = REQUIRED_RESIZED_WIDTH;
        int newHeight = (int)(newWidth / ratio);
        Imgproc.resize(img, img, new Size(newWidth, newHeight));
    }

    /**
     * Writes each stored display Mat under its title. Entries are null where displayMat was given
     * only a text message, such as the timing lines; those are skipped, but i still advances so
     * titles stay aligned with Mats. The nanoTime prefix orders the files by write time.
     */
    private void exportDisplayMatsToFiles(String path) {
        int i = 0;
        for(Mat mat : leproMatHolder.matsToDisplayList){
            if(mat != null){
                exportMatToFile(mat, path, System.nanoTime() + "-" + leproMatHolder.titlesToDisplay.get(i));
            }
            i++;
        }
    }

    public static void exportMatToFile(Mat mat, String relativePath, String filename) {
        exportMatToFile(mat, relativePath, filename, true);
    }

    /**
     * Writes a clone of mat as the save path followed by filename and '.jpg'. The filename is
     * appended without a separator, so the path must end with one, as the callers' paths ending in
     * '/' do. With isPathRelative false the path is placed under external storage. If the
     * directory is missing and cannot be created, nothing is written.
     */
    public static void exportMatToFile(Mat mat, String relativePath, String filename, boolean isPathRelative){
        Mat copy = mat.clone();
        // For these types the copy's channels are swapped from RGB to the BGR order imwrite
        // expects; a conversion the type does not support throws, and the exception is ignored,
        // leaving the copy as it was.
        if(mat.type() == CvType.CV_16SC1 || mat.type() == CvType.CV_32SC1 || mat.type() == CvType.CV_8UC4) {
            try{
                Imgproc.cvtColor(copy, copy, Imgproc.COLOR_RGB2BGR);
            }catch (Exception e){
            }
        }
        boolean success = true;
        String savePath = "";
        if(isPathRelative){
            savePath = relativePath;
        }
        else{
            savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + relativePath;
        }
        File f = new File(savePath);
        if(!f.exists()){
            success = f.mkdirs();
        }
        if (success) {
            Imgcodecs.imwrite(savePath + filename + ".jpg", copy);
            copy.release();
        }
    }

    public String exportMatToFileWithPlateNum(Mat mat, String path, String appendPlateNum){
        // The filename is the current time in the pattern from the export_file_format string
        // resource, followed by appendPlateNum; the returned name adds the .jpg that
        // exportMatToFile writes.
        String dateTimeString = new SimpleDateFormat(context.getString(R.string.export_file_format)).format(new Date());
        String filename = dateTimeString.concat(appendPlateNum);
        exportMatToFile(mat, path, filename);
        return filename + ".jpg";
    }

    public void exportMatToFile(Mat mat, String path) {
        exportMatToFileWithPlateNum(mat, path, "");
    }

    /**
     * Intersects the infinite lines through o1–p1 and o2–p2, so the point may lie outside both
     * segments. It solves o1 + t1·d1 = o2 + t2·d2 with cross products and returns null when the
     * lines are parallel. Example: (0,0)–(10,0) and (5,-5)–(5,5) give cross 100, t1 0.5 and the
     * point (5,0).
     */
    Point intersection(Point o1, Point p1, Point o2, Point p2)
    {
        Point x = new Point(o2.x - o1.x, o2.y - o1.y);

        Point d1 = new Point(p1.x - o1.x, p1.y - o1.y);
        Point d2 = new Point(p2.x - o2.x, p2.y - o2.y);

        double cross = d1.x*d2.y - d1.y*d2.x;
        if (Math.abs(cross) < /*EPS*/1e-8)
            return null;

        double t1 = (x.x * d2.y - x.y * d2.x)/cross;
        Point r = new Point(o1.x + d1.x * t1, o1.y + d1.y * t1);
        return r;
    }

    /**
     * Straightens a plate found as a colour blob. The first contour is filled into a mask, hough
     * finds the mask's four corners, and fixPerspective warps colorMat in place and crops it. The
     * adaptive threshold of the whole image goes into perspectiveFixedThresholdMat and is warped
     * and cropped with the same corners, so it lines up pixel for pixel with the returned crop.
     * Returns an empty Mat when no corners are found.
     */
    private Mat adjustMainPlateContour(Mat colorMat, List<MatOfPoint> mainContour, Mat lines, Mat perspectiveFixedThresholdMat){
        Mat greyMat = new Mat();
        leproMatHolder.addMatToBeReleased(greyMat);
        Imgproc.cvtColor(colorMat, greyMat, Imgproc.COLOR_RGB2GRAY);
        int blurVal = 11;
        Mat blurredMat = new Mat();
        leproMatHolder.addMatToBeReleased(blurredMat);
        Imgproc.GaussianBlur(greyMat, blurredMat, new Size(blurVal, blurVal), 0);
        leproMatHolder.displayMat(blurredMat, "adjustMainPlateContour - blurred");
        Mat thresholdMat = new Mat();
        leproMatHolder.addMatToBeReleased(thresholdMat);
        int blockSize = BLOCK_SIZE;
        Imgproc.adaptiveThreshold(blurredMat, thresholdMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, ADAPTIVE_MEAN_C);
        if(perspectiveFixedThresholdMat != null){
            thresholdMat.copyTo(perspectiveFixedThresholdMat);
        }
        leproMatHolder.displayMat(thresholdMat, "adjustMainPlateContour - adaptive threshold: " + blockSize);
        Mat maskMat = new Mat(colorMat.rows(), colorMat.cols(), CvType.CV_8UC1, new Scalar(0,0,0,0));
        leproMatHolder.addMatToBeReleased(maskMat);
        int contIndex = 0;
        // Only the first contour is painted; getBlobContour's list comes from the closed mask.
        Imgproc.drawContours(maskMat, mainContour, contIndex, new Scalar(255, 255, 255, 255), Imgproc.FILLED);
        long startTime = System.currentTimeMillis();
        Point[] edgePoints = hough(maskMat);
        long endTime = System.currentTimeMillis();
        updateProgress(Phase.FINISHED_HOUGH);
        leproMatHolder.displayMat(null, "hough time: " + (endTime - startTime) + " milliseconds");
        Mat croppedMat = null;
        if(edgePoints != null){
            MatOfPoint2f edge = new MatOfPoint2f(edgePoints);
            leproMatHolder.addMatToBeReleased(edge);
            croppedMat = fixPerspective(colorMat, edge);
            if(perspectiveFixedThresholdMat != null){
                Mat fixedThresh = fixPerspective(perspectiveFixedThresholdMat, edge);
                // copyTo reallocates the target at the crop's size, so the caller's Mat now holds
                // the cropped threshold image.
                fixedThresh.copyTo(perspectiveFixedThresholdMat);
            }
            if(lines != null && !lines.empty()){
                Mat linesFixed = fixPerspective(lines, edge);
                linesFixed.copyTo(lines);
            }
            updateProgress(Phase.FINISHED_FIX_PERSPECTIVE);
        }
        if(croppedMat == null){
            croppedMat = new Mat();
        }
        else{
            Imgproc.rectangle(croppedMat, new Point(0, 0), new Point(croppedMat.cols(), croppedMat.rows()), PLATE_BOUNDING_RECT_COLOR, PLATE_BOUNDING_RECT_THICKNESS);
        }
        if(perspectiveFixedThresholdMat != null){
            // Draws a white frame of the crop's size on the threshold image. With no corners found
            // the crop is empty and the frame shrinks to the point (0,0).
            Imgproc.rectangle(perspectiveFixedThresholdMat, new Point(0, 0), new Point(croppedMat.cols(), croppedMat.rows()), new Scalar(255, 255, 255), PLATE_BOUNDING_RECT_THICKNESS);
        }
        leproMatHolder.addMatToBeReleased(croppedMat);
        return croppedMat;
    }

    /**
     * Finds the plate by shape in a grey image. It thresholds the image (adaptive when
     * thresholdVal is -1, fixed otherwise), keeps contours whose size and rotated box look like a
     * plate, and straightens the smallest survivor through hough and fixPerspective. Returns the
     * cropped colour plate, or an empty Mat when nothing survives or no corners are found.
     */
    public Mat findMainPlateContour(Mat greySrcMat, Mat colorMat, int thresholdVal, Mat perspectiveFixedThresholdMat){
        int entireMatArea = greySrcMat.rows() * greySrcMat.cols();
        int blurVal = 11;
        Mat blurredMat = new Mat();
        leproMatHolder.addMatToBeReleased(blurredMat);
        Imgproc.GaussianBlur(greySrcMat, blurredMat, new Size(blurVal, blurVal), 0);
        leproMatHolder.displayMat(blurredMat, "findMainPlateContour - blurred");
        Mat maskMat = new Mat(colorMat.rows(), colorMat.cols(), CvType.CV_8UC1, new Scalar(0,0,0,0));
        leproMatHolder.addMatToBeReleased(maskMat);

        boolean foundMainContour = false;
        Mat thresholdMat = new Mat();
        leproMatHolder.addMatToBeReleased(thresholdMat);
        if(thresholdVal == -1){
            int blockSize = BLOCK_SIZE;
            Imgproc.adaptiveThreshold(blurredMat, thresholdMat, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, blockSize, ADAPTIVE_MEAN_C);
            if(perspectiveFixedThresholdMat != null){
                // Only the adaptive branch fills perspectiveFixedThresholdMat, which extractDigits
                // reuses at threshold -1.
                thresholdMat.copyTo(perspectiveFixedThresholdMat);
            }
            leproMatHolder.displayMat(thresholdMat, "findMainPlateContour - adaptive threshold: " + blockSize);
        }
        else{
            Imgproc.threshold(blurredMat, thresholdMat, thresholdVal, 255, Imgproc.THRESH_BINARY);
            leproMatHolder.displayMat(thresholdMat, "findMainPlateContour - threshold: " + thresholdVal);
        }
        leproMatHolder.displayMat(thresholdMat, "findMainPlateContour - threshold");
        ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(thresholdMat, contours, thresholdMat, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        updateProgress(Phase.FINISHED_MAIN_PLATE_FIND_CONTOURS);
        Mat contourMat = colorMat.clone();
        leproMatHolder.addMatToBeReleased(contourMat);
        Imgproc.drawContours(contourMat, contours, -1, new Scalar(255, 10, 100, 255), 2);
        Mat correctAreaContourMat = colorMat.clone();
        leproMatHolder.addMatToBeReleased(correctAreaContourMat);
        Mat beforeHWCheck = colorMat.clone();
        leproMatHolder.addMatToBeReleased(beforeHWCheck);
        Mat afterHWCheck = colorMat.clone();
        leproMatHolder.addMatToBeReleased(afterHWCheck);
        Mat afterAreaProportionCheck = colorMat.clone();
        leproMatHolder.addMatToBeReleased(afterAreaProportionCheck);
        Mat specialContours = colorMat.clone();
        leproMatHolder.addMatToBeReleased(specialContours);

        int contourIndex = -1;
        int minAreaSurvivingContourIndex = -1;
        // Starts at the full image area, so the first surviving contour, which is smaller,
        // replaces it.
        int minAreaSurvivingContourArea = colorMat.rows() * colorMat.cols();
        int flag = 0;
        maskMat.setTo(new Scalar(0,0,0,0));
        for(MatOfPoint contour : contours){
            leproMatHolder.addMatToBeReleased(contour);
            contourIndex++;

            Moments m = Imgproc.moments(contour);
            int cX = (int)(m.m10 / m.m00);
            int cY = (int)(m.m01 / m.m00);
            int contourArea = (int) Imgproc.contourArea(contour);
            if (contourArea > 0){
                // discard too small or too big
                double contourToImgAreaRatio = contourArea * 100.0 / entireMatArea;
                if(contourToImgAreaRatio > MAX_CONT_TO_IMG_AREA_RATIO_PERCENT || contourToImgAreaRatio < MIN_CONT_TO_IMG_AREA_RATIO_PERCENT){
                    continue;
                }
                Imgproc.drawContours(correctAreaContourMat, contours, contourIndex, new Scalar(255, 100, 150, 255), 2);
                Imgproc.putText(correctAreaContourMat, String.valueOf(contourToImgAreaRatio),new Point(cX,cY), Imgproc.FONT_HERSHEY_SIMPLEX,4.5,new Scalar(25,55,255,255),10);
                MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                leproMatHolder.addMatToBeReleased(contour2f);
                RotatedRect rotatedRect = Imgproc.minAreaRect(contour2f);

                MatOfPoint vertices = new MatOfPoint();
                leproMatHolder.addMatToBeReleased(vertices);
                Imgproc.boxPoints(rotatedRect, vertices);
                Point[] rotatedRectPoints = new Point[4];
                rotatedRect.points(rotatedRectPoints);
                List<MatOfPoint> boxContours = new ArrayList<>();
                MatOfPoint bc = new MatOfPoint(rotatedRectPoints);
                leproMatHolder.addMatToBeReleased(bc);
                boxContours.add(bc);
                if(flag == 0){
                    double rectAngle = rotatedRect.angle;
                    Size rect_size = rotatedRect.size;

                    // Angles are treated as running from -90 to 0. Below -45 the box lies on its
                    // side, so width and height are swapped to measure the long side as width.
                    if (rectAngle < -45.) {
                        double tmp = rect_size.width;
                        rect_size.width = rect_size.height;
                        rect_size.height = tmp;
                    }
                    // Example: a 600×120 box gives 5 and passes the 3–8 check below, while a
                    // 300×200 box gives 1.5 and is skipped.
                    double hwProportion = rect_size.width / rect_size.height;
                    Imgproc.drawContours(beforeHWCheck, boxContours, 0, new Scalar(255, 100, 100, 255), 2);
                    Imgproc.putText(beforeHWCheck, String.valueOf(hwProportion),new Point(cX,cY), Imgproc.FONT_HERSHEY_SIMPLEX,1.5,new Scalar(255,55,255,255),7);

                    if(hwProportion < 1){
                        continue;
                    }
                    // Boxes with a ratio between 7 and 7.1 are only drawn on a separate debug
                    // image; they are filtered like any other box.
                    if(hwProportion > 7 && hwProportion < 7.1){
                        Imgproc.drawContours(specialContours, boxContours, 0, new Scalar(255, 100, 100, 255), 2);
                    }
                    if(hwProportion < MIN_HW_RATIO || hwProportion > MAX_HW_RATIO){
                        continue;
                    }
                    Imgproc.drawContours(afterHWCheck, boxContours, 0, new Scalar(255, 100, 100, 255), 2);
                    // Example: a 600×120 box (72000 px) around a 60000 px contour gives 1.2 and is
                    // kept; around a 54000 px contour it gives 1.33 and is skipped as too loose.
                    double areaProportion = rect_size.area() / contourArea;
                    Imgproc.putText(afterHWCheck, String.valueOf(areaProportion),new Point(cX,cY), Imgproc.FONT_HERSHEY_SIMPLEX,1.5,new Scalar(255,55,255,255),7);
                    if(areaProportion > MAX_CONT_TO_BBOX_AREA_RATIO){
                        continue;
                    }
                    // Of all the survivors, the one with the smallest area is kept; ties keep the
                    // earlier contour.
                    if(contourArea < minAreaSurvivingContourArea){
                        minAreaSurvivingContourArea = contourArea;
                        minAreaSurvivingContourIndex = contourIndex;
                    }
                    Imgproc.drawContours(afterAreaProportionCheck, boxContours, 0, new Scalar(255, 100, 100, 255), 2);
                }
            }
        }
        if(minAreaSurvivingContourIndex != -1){
            foundMainContour = true;
            Imgproc.drawContours(maskMat, contours, minAreaSurvivingContourIndex, new Scalar(255, 255, 255, 255), Imgproc.FILLED);
        }
        contours.clear();
        updateProgress(Phase.FINISHED_MAIN_PLATE_CONTOURS_LOOP);
        leproMatHolder.displayMat(contourMat, "findMainPlateContour - all contours");
        leproMatHolder.displayMat(correctAreaContourMat, "findMainPlateContour - contours with correct areas");
        leproMatHolder.displayMat(beforeHWCheck, "findMainPlateContour - bounding boxes");
        leproMatHolder.displayMat(specialContours, "findMainPlateContour - special contour");
        leproMatHolder.displayMat(afterHWCheck, "findMainPlateContour - only those with correct HW proportions");
        leproMatHolder.displayMat(afterAreaProportionCheck, "findMainPlateContour - only the bboxes that envelope the curve tightly");
        Mat croppedMat = null;
        if(foundMainContour){
            long startTime = System.currentTimeMillis();
            // hough dilates and erodes maskMat in place before it looks for lines.
            Point[] edgePoints = hough(maskMat);
            long endTime = System.currentTimeMillis();
            leproMatHolder.displayMat(null, "hough time: " + (endTime - startTime) + " milliseconds");
            updateProgress(Phase.FINISHED_HOUGH);

            if(edgePoints != null){
                MatOfPoint2f edge = new MatOfPoint2f(edgePoints);
                leproMatHolder.addMatToBeReleased(edge);
                startTime = System.currentTimeMillis();
                croppedMat = fixPerspective(colorMat, edge);
                if(perspectiveFixedThresholdMat != null){
                    Mat fixedThresh = fixPerspective(perspectiveFixedThresholdMat, edge);
                    fixedThresh.copyTo(perspectiveFixedThresholdMat);
                }
                endTime = System.currentTimeMillis();
                leproMatHolder.displayMat(null, "fix perspective time: " + (endTime - startTime) + " milliseconds");
                updateProgress(Phase.FINISHED_FIX_PERSPECTIVE);
            }
        }
        if(croppedMat == null){
            croppedMat = new Mat();
        }
        else{
            Imgproc.rectangle(croppedMat, new Point(0, 0), new Point(croppedMat.cols(), croppedMat.rows()), PLATE_BOUNDING_RECT_COLOR, PLATE_BOUNDING_RECT_THICKNESS);
        }
        leproMatHolder.addMatToBeReleased(croppedMat);
        return croppedMat;
    }

    /**
     * Finds a mask's four corners. It closes the mask, takes Canny edges, detects segments with
     * HoughLinesP, sorts them into left, right, top and bottom, and intersects them. Returns null
     * when there are more than MAX_ALLOWED_HOUGH_LINES segments or getEdgePoints finds a side
     * empty. The input Mat is modified in place.
     */
    private Point[] hough(Mat threshSrcMat) {
        leproMatHolder.displayMat(threshSrcMat, "hough - input mat to hough");

        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(15, 15));
        // Dilating then eroding with a 15×15 rectangle closes gaps and notches up to about 15 px
        // in the mask outline.
        Imgproc.dilate(threshSrcMat, threshSrcMat, kernel);
        leproMatHolder.displayMat(threshSrcMat, "findMainPlateContour - dilated");
        Imgproc.erode(threshSrcMat, threshSrcMat, kernel);
        leproMatHolder.displayMat(threshSrcMat, "findMainPlateContour - eroded");
        kernel.release();

        int blurVal = 1;
        Mat blurredMat = new Mat();
        leproMatHolder.addMatToBeReleased(blurredMat);
        Imgproc.GaussianBlur(threshSrcMat, blurredMat, new Size(blurVal, blurVal), 0);
        leproMatHolder.displayMat(blurredMat, "hough - blurred");
        Mat thresholdMat = new Mat();
        leproMatHolder.addMatToBeReleased(thresholdMat);
        // The aperture is 3, and with L2gradient true the gradient magnitude is the Euclidean
        // norm.
        Imgproc.Canny(blurredMat, thresholdMat, 50, 20, 3, true);
        leproMatHolder.displayMat(thresholdMat, "hough - threshold");

        Mat lines = new Mat();
        leproMatHolder.addMatToBeReleased(lines);
        Mat color_dst = new Mat();
        leproMatHolder.addMatToBeReleased(color_dst);
        Mat dst = thresholdMat;
        leproMatHolder.displayMat(dst, "hough - dst");

        // Uses a distance step of 1 px and an angle step of 1°; each row of lines holds x1, y1,
        // x2, y2 of one segment.
        Imgproc.HoughLinesP(dst, lines, 1, Math.PI/180, HOUGH_THRESHOLD, HOUGH_MIN_LINE_LENGTH, HOUGH_MAX_LINE_GAP);
        if(lines.rows() > MAX_ALLOWED_HOUGH_LINES){
            leproMatHolder.displayMat(null, "hough lines exceeded allowed number: " + lines.rows());
            return null;
        }
        Imgproc.cvtColor(dst, color_dst, Imgproc.COLOR_GRAY2BGR);

        ArrayList<PlateLine> plateLines = new ArrayList<>();
        PlateLine minXLine = null;
        PlateLine minYLine = null;
        PlateLine maxXLine = null;
        PlateLine maxYLine = null;
        for (int i = 0; i < lines.rows(); i++) {
            double[] vec = lines.get(i, 0);
            double x1 = vec[0],
                    y1 = vec[1],
                    x2 = vec[2],
                    y2 = vec[3];
            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);
            PlateLine plateLine = createPlateLine(start, end);
            plateLines.add(plateLine);
            // The first segment seeds all four extremes. sumX and sumY are twice the midpoint, so
            // these track the segments with the smallest and largest midpoints, whether vertical
            // or horizontal.
            if(i == 0){
                minXLine = plateLine;
                maxXLine = minXLine;
                minYLine = minXLine;
                maxYLine = minXLine;
            }
            else{
                if(plateLine.sumX > maxXLine.sumX){
                    maxXLine = plateLine;
                }
                if(plateLine.sumY > maxYLine.sumY){
                    maxYLine = plateLine;
                }
                if(plateLine.sumX < minXLine.sumX){
                    minXLine = plateLine;
                }
                if(plateLine.sumY < minYLine.sumY){
                    minYLine = plateLine;
                }
            }
            // Random colours only tell segments apart in the debug image.
            int r = (int)(Math.random() * 255);
            int g = (int)(Math.random() * 255);
            int b = (int)(Math.random() * 255);
            Imgproc.line(color_dst, start, end, new Scalar(r, g, b), 3);
        }
        Point[] edgePoints = getEdgePoints(plateLines, maxXLine, maxYLine, minXLine, minYLine);
        leproMatHolder.displayMat(color_dst, "hough - hough lines");
        if(edgePoints == null){
            return null;
        }
        for (Point point : edgePoints) {
            // Corners outside the image are not drawn but are still returned.
            if(point.x < 0 || point.y < 0 || point.x > color_dst.width() || point.y > color_dst.height()){
                continue;
            }
            Imgproc.circle(color_dst, point, 10, new Scalar(125, 255, 55, 255), 5);
        }
        leproMatHolder.displayMat(color_dst, "hough - plate edge points");
        return edgePoints;
    }

    /**
     * Vertical segments go left or right depending on whether their midpoint x is closer to the
     * smallest or the largest midpoint x of all segments; horizontal ones go top or bottom the
     * same way in y, with equal distances going right or bottom. The longest left and right
     * segments are intersected with the top and bottom segments that start furthest left or end
     * furthest right. Returns null if any of these six is missing.
     */
    private Point[] getEdgePoints(ArrayList<PlateLine> plateLines, PlateLine maxXLine, PlateLine maxYLine, PlateLine minXLine, PlateLine minYLine) {
        // classify each line as left, right, top or bottom edge of the plate
        ArrayList<PlateLine> leftLines = new ArrayList<>();
        ArrayList<PlateLine> rightLines = new ArrayList<>();
        ArrayList<PlateLine> topLines = new ArrayList<>();
        ArrayList<PlateLine> bottomLines = new ArrayList<>();
        PlateLine maxLeftLine = null;
        PlateLine maxRightLine = null;
        PlateLine leftmostTopLine = null;
        PlateLine leftmostBottomLine = null;
        PlateLine rightmostTopLine = null;
        PlateLine rightmostBottomLine = null;
        for(PlateLine line : plateLines){
            if(line.isVertical){
                double diffXFromMaxX = maxXLine.sumX - line.sumX;
                double diffXFromMinX = line.sumX - minXLine.sumX;
                if( diffXFromMinX < diffXFromMaxX ){
                    line.type = PlateLine.LEFT_LINE;
                    leftLines.add(line);
                    if(maxLeftLine == null){
                        maxLeftLine = line;
                    }
                    else if(line.length > maxLeftLine.length){
                        maxLeftLine = line;
                    }
                }
                else {
                    line.type = PlateLine.RIGHT_LINE;
                    rightLines.add(line);
                    if(maxRightLine == null){
                        maxRightLine = line;
                    }
                    else if(line.length > maxRightLine.length){
                        maxRightLine = line;
                    }
                }
            }
            else {
                double diffYFromMaxY = maxYLine.sumY - line.sumY;
                double diffYFromMinY = line.sumY - minYLine.sumY;
                if (diffYFromMinY < diffYFromMaxY) {
                    line.type = PlateLine.TOP_LINE;
                    topLines.add(line);
                    if(rightmostTopLine == null){
                        rightmostTopLine = line;
                    }
                    else if(line.end.x > rightmostTopLine.end.x){
                        rightmostTopLine = line;
                    }
                    if(leftmostTopLine == null){
                        leftmostTopLine = line;
                    }
                    else if(line.start.x < leftmostTopLine.start.x){
                        leftmostTopLine = line;
                    }
                }
                else {
                    line.type = PlateLine.BOTTOM_LINE;
                    bottomLines.add(line);
                    if(rightmostBottomLine == null){
                        rightmostBottomLine = line;
                    }
                    else if(line.end.x > rightmostBottomLine.end.x){
                        rightmostBottomLine = line;
                    }
                    if(leftmostBottomLine == null){
                        leftmostBottomLine = line;
                    }
                    else if(line.start.x < leftmostBottomLine.start.x){
                        leftmostBottomLine = line;
                    }
                }
            }
        }
        if(rightmostTopLine == null || leftmostTopLine == null || rightmostBottomLine == null || leftmostBottomLine == null || maxLeftLine == null || maxRightLine == null){
            return null;
        }
        Point topLeft = intersection(leftmostTopLine.start, leftmostTopLine.end, maxLeftLine.start, maxLeftLine.end);
        Point topRight = intersection(rightmostTopLine.start, rightmostTopLine.end, maxRightLine.start, maxRightLine.end);
        Point bottomRight = intersection(rightmostBottomLine.start, rightmostBottomLine.end, maxRightLine.start, maxRightLine.end);
        Point bottomLeft = intersection(leftmostBottomLine.start, leftmostBottomLine.end, maxLeftLine.start, maxLeftLine.end);
        // The order top-left, bottom-left, bottom-right, top-right matches the destination corners
        // in fixPerspective, so the transform sends each corner to its own place.
        Point[] points = new Point[4];
        points[0] = topLeft;
        points[1] = bottomLeft;
        points[2] = bottomRight;
        points[3] = topRight;
        return points;
    }

    /**
     * Stores the slope as angle, with 2 standing for a vertical segment. A segment counts as
     * vertical when its slope is at least 1 in size, that is 45° or steeper. Example: (0,0)–(3,4)
     * has slope 1.33, is vertical, and has sumX 3, sumY 4 and length 5.
     */
    private PlateLine createPlateLine(Point start, Point end) {
        PlateLine line = new PlateLine();
        line.start = start;
        line.end = end;
        if(line.end.x != line.start.x){
            line.angle = (line.end.y - line.start.y) / (line.end.x - line.start.x);
        }
        else{
            line.angle = 2;
        }
        line.isVertical = Math.abs(line.angle) >= 1;
        line.sumX = line.start.x + line.end.x;
        line.sumY = line.start.y + line.end.y;
        double distX = line.end.x - line.start.x;
        double distY = line.end.y - line.start.y;
        line.length = Math.sqrt(distX * distX + distY * distY);
        return line;
    }

    /**
     * Maps the four corners onto the corners of their own upright bounding box and warps src in
     * place to match. It then crops that box after clamping it to the image. The crop is a submat
     * that shares data with src; null is returned if submat throws.
     */
    private Mat fixPerspective(Mat src, MatOfPoint2f edge) {
        MatOfPoint points = new MatOfPoint(edge.toArray());
        leproMatHolder.addMatToBeReleased(points);
        Rect boundingRect = Imgproc.boundingRect(points);
        Point R1 = new Point(boundingRect.x, boundingRect.y); //topleft
        Point R2 = new Point(boundingRect.x, boundingRect.y + boundingRect.height);  //bottomleft
        Point R3 = new Point(boundingRect.x + boundingRect.width, boundingRect.y + boundingRect.height);  //bottomright
        Point R4 = new Point(boundingRect.x + boundingRect.width, boundingRect.y);  //topright
        Point[] dstRect = {R1, R2, R3, R4};
        MatOfPoint2f dstMat = new MatOfPoint2f(dstRect);
        leproMatHolder.addMatToBeReleased(dstMat);
        Mat perspectiveMat = Imgproc.getPerspectiveTransform(edge, dstMat);
        Imgproc.warpPerspective(src, src, perspectiveMat, src.size());
        // Left and top are clamped first, and the right and bottom checks then use the moved
        // origin. Example with 1000 columns: x 950 with width 80 becomes width 50, and x -5
        // becomes 0 with the width kept.
        if(boundingRect.x < 0){
            boundingRect.x = 0;
        }
        if(boundingRect.y < 0){
            boundingRect.y = 0;
        }
        if(boundingRect.x + boundingRect.width > src.cols()){
            boundingRect.width = src.cols() - boundingRect.x;
        }
        if(boundingRect.y + boundingRect.height > src.rows()){
            boundingRect.height = src.rows() - boundingRect.y;
        }
        Mat croppedMat = null;
        try{
            croppedMat = src.submat(boundingRect);
        }
        catch (Exception e){
            Log.e("PEPO", e.getMessage());
        }
        return croppedMat;
    }

    /**
     * Reads the digits on a straightened plate crop. It thresholds the crop, finds the largest
     * contour, and runs OCR on each direct child of it whose size and shape fit a digit. Accepted
     * results are merged into digitsArray, which the caller reuses across thresholds, so digits
     * from earlier calls stay in the list. Returns the reading built from that list after snapping
     * and trimming.
     */
    public LeproPlateNumber extractDigits(Mat src, int thresholdVal, ArrayList<LeproSingleDigit> digitsArray, Mat perspectiveFixedThresholdMat) {
        Mat img = src.clone();
        leproMatHolder.addMatToBeReleased(img);
        int entireMatArea = src.rows() * src.cols();
        Mat goodColorMat = src.clone();
        leproMatHolder.addMatToBeReleased(goodColorMat);
        Mat contourMat = goodColorMat.clone();
        leproMatHolder.addMatToBeReleased(contourMat);
        Imgproc.cvtColor(contourMat, contourMat, Imgproc.COLOR_RGB2BGR);
        Mat contourMatBeforeFiltering = contourMat.clone();
        leproMatHolder.addMatToBeReleased(contourMatBeforeFiltering);

        Mat thresholdMat;
        // At -1 the adaptive threshold made during plate finding is reused; it was warped and
        // cropped with the same corners as src, so it lines up with it.
        if(thresholdVal == -1 && perspectiveFixedThresholdMat != null){
            thresholdMat = perspectiveFixedThresholdMat;
        }
        else{
            Mat grey = new Mat();
            leproMatHolder.addMatToBeReleased(grey);
            Imgproc.cvtColor(img, grey, Imgproc.COLOR_RGB2GRAY);
            int blurVal = DIGIT_EXTRACTION_BLUR;
            Mat blurredMat = new Mat();
            leproMatHolder.addMatToBeReleased(blurredMat);
            Imgproc.GaussianBlur(grey, blurredMat, new Size(blurVal, blurVal), 0);
            thresholdMat = new Mat();
            leproMatHolder.addMatToBeReleased(thresholdMat);
            Imgproc.threshold(blurredMat, thresholdMat, thresholdVal, 255, Imgproc.THRESH_BINARY);
            leproMatHolder.displayMat(thresholdMat, "extractDigits - threshold: " + thresholdVal);
        }
        ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        leproMatHolder.addMatToBeReleased(hierarchy);
        Mat thresholdMatCopy = thresholdMat.clone();
        leproMatHolder.addMatToBeReleased(thresholdMatCopy);
        // With RETR_TREE each hierarchy entry holds the next, previous, first-child and parent
        // indices; the parent is read below as column 3.
        Imgproc.findContours(thresholdMat, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        updateProgress(Phase.FINISHED_DE_FIND_CONTOURS);

        leproMatHolder.displayMatNoCopy(contourMatBeforeFiltering, "extractDigits - contours before filtering");
        leproMatHolder.displayMatNoCopy(contourMat, "extractDigits - contours after filtering");
        int contourIndex = -1;
        int maxArea = 0;
        int maxAreaContourIndex = -1;
        ArrayList<Integer> contAreas = new ArrayList<>();
        // The first pass records every area in order, plus the index of the largest, which the
        // second pass needs before it can test parents.
        for(MatOfPoint contour : contours){
            leproMatHolder.addMatToBeReleased(contour);
            contourIndex++;

            int contourArea = (int) Imgproc.contourArea(contour);
            contAreas.add(contourArea);
            if (contourArea > 0){
                if(contourArea > maxArea){
                    maxArea = contourArea;
                    maxAreaContourIndex = contourIndex;
                }
                Imgproc.drawContours(contourMatBeforeFiltering, contours, contourIndex, new Scalar(255, 100, 150, 255), 2);
            }
        }
        contourIndex = -1;
        for(MatOfPoint contour : contours){
            contourIndex++;

            Moments m = Imgproc.moments(contour);
            int cX = (int)(m.m10 / m.m00);
            int cY = (int)(m.m01 / m.m00);
            int contourArea = contAreas.get(contourIndex);
            // Area in thousandths of the crop, truncated. Example: in a 1000×220 crop (220000 px),
            // a 9000 px contour gives 40, inside the 10–100 range, while 1500 px gives 6 and is
            // skipped.
            double contourToImgAreaRatio = (int) (1000.0 * contourArea / entireMatArea);
            Imgproc.putText(contourMatBeforeFiltering, String.valueOf(contourToImgAreaRatio), new Point(cX, cY), Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(255, 255, 55, 255), 2);
            if(contourToImgAreaRatio > MAX_DIGIT_AREA_RATIO || contourToImgAreaRatio < MIN_DIGIT_AREA_RATIO)
                continue;
            // digits are the direct children of the largest contour
            double[] hierarchyValues = hierarchy.get(0, contourIndex);
            int parent = (int)hierarchyValues[3];
            if(parent != maxAreaContourIndex)
                continue;
            Imgproc.drawContours(contourMat, contours, contourIndex, new Scalar(255, 100, 150, 255), 2);
            Imgproc.putText(contourMat, String.valueOf(contourToImgAreaRatio), new Point(cX, cY), Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(255, 255, 55, 255), 2);
            Rect boundingRect = Imgproc.boundingRect(contour);
            // extract digits and perform OCR on each
            double hwProportion = boundingRect.height / (double)boundingRect.width;
            if(hwProportion < MIN_DIGIT_HW_RATIO || hwProportion > MAX_DIGIT_HW_RATIO){
                continue;
            }
            Imgproc.rectangle(contourMat, new Point(boundingRect.x, boundingRect.y), new Point(boundingRect.x + boundingRect.width, boundingRect.y + boundingRect.height), new Scalar(255, 0, 0, 255), 3);
            try{
                Mat croppedOutSingleDigitMat = img.submat(boundingRect);
                leproMatHolder.addMatToBeReleased(croppedOutSingleDigitMat);
                LeproSingleDigit digitResult = leproOcrLogic.PerformOcr(croppedOutSingleDigitMat, thresholdVal);
                digitResult.boundingRect = boundingRect; // needed for digits with too low confidence
                // Low-confidence readings are tried again on the contour's minAreaRect cut out
                // upright, and the result with the higher confidence is kept.
                if(digitResult.Confidence < MIN_CONFIDENCE_FOR_TRY_DIGIT_ROTATE){
                    Mat croppedRotatedDigitMat = cropRotatedContour(contour, img);
                    leproMatHolder.addMatToBeReleased(croppedRotatedDigitMat);
                    LeproSingleDigit rotatedDigitResult = leproOcrLogic.PerformOcr(croppedRotatedDigitMat, thresholdVal);
                    rotatedDigitResult.boundingRect = boundingRect; // needed for digits with too low confidence
                    if(rotatedDigitResult.Confidence > digitResult.Confidence){
                        croppedOutSingleDigitMat.release();
                        croppedOutSingleDigitMat = croppedRotatedDigitMat;
                        digitResult = rotatedDigitResult;
                    }
                }
                if(exportSuccessDigits){
                    String dateTimeString = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS").format(new Date());
                    String path = context.getFilesDir() + "/ocr/digits/";
                    if(digitResult.Digit != ""){
                        exportMatToFile(croppedOutSingleDigitMat, path, "digit " + digitResult.Digit + "-" + dateTimeString);
                    }
                }
                if(digitResult.Confidence > MIN_DIGIT_CONFIDENCE){ // always add the best digit from trying several rotation
                    addResultToSortedDigits(digitResult, digitsArray);
                }
            }catch (Exception e){
                Log.e("PEPO", e.getMessage());
            }
        }
        contours.clear();
        updateProgress(Phase.FINISHED_DE_CONTOUR_LOOP);
        // Snapping changes the boxes and readings of low-confidence digits before the list is
        // trimmed into a plate number.
        trySnapDigitsToAvgSize(digitsArray, img);
        LeproPlateNumber lpPlateNumber = getPlateNumber(digitsArray);
        // Digits refers to the same list as digitsArray, not a copy.
        lpPlateNumber.Digits = digitsArray;
        leproMatHolder.displayMat(src, "extractDigits - License number: " + lpPlateNumber.PlateNumber);
        leproMatHolder.displayMat(src, "extractDigits - avg confidence: " + lpPlateNumber.AvgConfidence);
        return lpPlateNumber;
    }

    /**
     * Uses digits read with a confidence above 80 to learn an average height and average widths
     * for '1' and for other digits. It then reads again each lower-confidence digit whose box is
     * more than 5% too wide or too tall, at the average size, and overwrites it with the best
     * result. Nothing happens when there are no confident digits or no lower-confidence ones.
     */
    private void trySnapDigitsToAvgSize(ArrayList<LeproSingleDigit> digitsArray, Mat img) {
        float sumWidthNonOne = 0;
        float sumWidthOne = 0;
        float sumHeight = 0;
        int nonOneCount = 0;
        int oneCount = 0;
        int goodDigitCount = 0;
        ArrayList<LeproSingleDigit> candidateDigits = new ArrayList<>();
        for (LeproSingleDigit digit : digitsArray){
            if(digit.Confidence > MIN_CONF_FOR_AVG_DIGIT_SIZE){
                if(digit.Digit.equals("1")){
                    sumWidthOne += digit.boundingRect.width;
                    oneCount++;
                }
                else{
                    sumWidthNonOne += digit.boundingRect.width;
                    nonOneCount++;
                }
                sumHeight += digit.boundingRect.height;
                goodDigitCount++;
            }
            else{
                candidateDigits.add(digit);
            }
        }
        // goodDigitCount above 0 means at least one of oneCount and nonOneCount is positive, so
        // each branch below divides by a nonzero count.
        if(goodDigitCount == 0 || candidateDigits.size() == 0){
            return;
        }
        float avgHeight = sumHeight / goodDigitCount;
        float avgWidthNonOne;
        float avgWidthOne;
        // Example: confident non-one widths of 40 and 44 average 42; with no '1' read, avgWidthOne
        // becomes 42 × 0.7294 ≈ 30.6.
        if(oneCount == 0){
            avgWidthNonOne = sumWidthNonOne / nonOneCount;
            avgWidthOne = avgWidthNonOne * ONE_TO_NON_ONE_WIDTH_RATIO;
        }
        else{
            avgWidthOne = sumWidthOne / oneCount;
            if(nonOneCount == 0){
                avgWidthNonOne = avgWidthOne / ONE_TO_NON_ONE_WIDTH_RATIO;
            }
            else{
                avgWidthNonOne = sumWidthNonOne / nonOneCount;
            }
        }
        for (LeproSingleDigit digit : candidateDigits){
            float avgW;
            float diffW;
            if(digit.Digit.equals("1")){
                avgW = avgWidthOne;
                diffW = (digit.boundingRect.width - avgWidthOne) * 100 / avgWidthOne;
            }
            else{
                avgW = avgWidthNonOne;
                diffW = (digit.boundingRect.width - avgWidthNonOne) * 100 / avgWidthNonOne;
            }
            float diffH = (digit.boundingRect.height - avgHeight) * 100 / avgHeight;
            // The trial box never exceeds the old box in either dimension.
            int width = Math.min((int)avgW, digit.boundingRect.width);
            int height = Math.min((int)avgHeight, digit.boundingRect.height);
            int x = digit.boundingRect.x;
            int y = digit.boundingRect.y;
            Rect rect;
            LeproSingleDigit newDigit;
            // Only boxes wider or taller than the average by more than 5% are re-read. The box is
            // first cut to the average size at the old corner, then shifted by diffW (or diffH)
            // percent of the average, to the old box's far end. Example: width 50 against an
            // average of 40 gives diffW 25, so a 40 px box is tried at x and then at x + 10.
            if(diffW > MIN_DIFF_PCNT_FOR_SNAP){
                rect = new Rect(x, y, width, height);
                newDigit = trySnapDigit(img, digit, rect);
                rect = new Rect((int)Math.floor(x + diffW * avgW / 100), y, width, height);
                newDigit = trySnapDigit(img, newDigit, rect);
                digit.copyFrom(newDigit);
            }
            // The height check runs after the width check and competes against the digit already
            // overwritten there, though its box still uses the original x, y and sizes. Example:
            // height 66 against an average of 60 gives diffH 10, so a 60 px box is tried at y and
            // at y + 6.
            if(diffH > MIN_DIFF_PCNT_FOR_SNAP){
                rect = new Rect(x, y, width, height);
                newDigit = trySnapDigit(img, digit, rect);
                rect = new Rect(x, (int)Math.floor(y + diffH * avgHeight / 100), width, height);
                newDigit = trySnapDigit(img, newDigit, rect);
                digit.copyFrom(newDigit);
            }
        }
    }

    /**
     * Reads the area in rect after trimming it to the image's right and bottom edges, and returns
     * whichever of the new and old results is more confident, with ties going to the old one. The
     * losing result's digitForExport Mat, if any, is released. rect itself is changed by the
     * trimming.
     */
    private LeproSingleDigit trySnapDigit(Mat img, LeproSingleDigit digit, Rect rect) {
        if(rect.x + rect.width > img.width()){
            rect.width = img.width() - rect.x;
        }
        if(rect.y + rect.height > img.height()){
            rect.height = img.height() - rect.y;
        }
        Mat croppedOutSingleDigitMat = img.submat(rect);
        LeproSingleDigit digitResult = leproOcrLogic.PerformOcr(croppedOutSingleDigitMat, -1);
        digitResult.boundingRect = rect;
        croppedOutSingleDigitMat.release();
        if(digitResult.Confidence > digit.Confidence){
            if(digit.digitForExport != null){
                digit.digitForExport.release();
            }
        }
        else{
            if(digitResult.digitForExport != null){
                digitResult.digitForExport.release();
            }
            digitResult = digit;
        }
        return digitResult;
    }

    /**
     * Crops a contour's minimum-area box upright. The whole of src is rotated about the box centre
     * so the box becomes axis-aligned, and the box is then cut out. If a submat of that box falls
     * outside the image, the getRectSubPix result is returned instead.
     */
    private Mat cropRotatedContour(MatOfPoint contour, Mat src){
        MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
        leproMatHolder.addMatToBeReleased(contour2f);
        RotatedRect rotatedRect = Imgproc.minAreaRect(contour2f);
        MatOfPoint vertices = new MatOfPoint();
        leproMatHolder.addMatToBeReleased(vertices);
        Imgproc.boxPoints(rotatedRect, vertices);
        Point[] rotatedRectPoints = new Point[4];
        rotatedRect.points(rotatedRectPoints);
        List<MatOfPoint> boxContours = new ArrayList<>();
        MatOfPoint bc = new MatOfPoint(rotatedRectPoints);
        leproMatHolder.addMatToBeReleased(bc);
        boxContours.add(bc);
        double angle = rotatedRect.angle;
        Size rect_size = rotatedRect.size;
        // Example: an angle of -80 with size 20×50 becomes an angle of 10 with size 50×20, so the
        // image turns by 10° instead of -80°.
        if (angle < -45.) {
            angle += 90.0;
            double tmp = rect_size.width;
            rect_size.width = rect_size.height;
            rect_size.height = tmp;
        }
        double hwProportion = rect_size.width / rect_size.height;
        // Scale is 1.0, and warpAffine keeps src's size, so any parts turned out of frame are cut
        // off.
        Mat rot_mat = Imgproc.getRotationMatrix2D(rotatedRect.center, angle, 1.0);
        Mat rotatedMat = new Mat();
        leproMatHolder.addMatToBeReleased(rotatedMat);
        Imgproc.warpAffine(src, rotatedMat, rot_mat, src.size(), Imgproc.INTER_CUBIC);
        Mat croppedMat = new Mat();
        Imgproc.getRectSubPix(rotatedMat, rect_size, rotatedRect.center, croppedMat);
        double x = rotatedRect.center.x - (rect_size.width / 2d);
        double y = rotatedRect.center.y - (rect_size.height / 2d);
        Rect ROI = new Rect((int)x, (int)y, (int)rect_size.width, (int)rect_size.height); //attempt to crop rect
        try{
            croppedMat = rotatedMat.submat(ROI);
        }
        catch (Exception e){
            Log.e("PEPO", e.getMessage());
        }
        return croppedMat;
    }

    /**
     * Searches the gaps around each known digit for missed digits by reading windows of an
     * inverted copy of the threshold image. New finds are merged into a copy of the list, while
     * neighbours and stopping points come from the original, so the loop over digitsArray is not
     * disturbed by insertions.
     */
    private ArrayList<LeproSingleDigit> estimateMissingDigits(ArrayList<LeproSingleDigit> digitsArray, Mat thresholdedImg) {
        Mat thresholdMatInverse = new Mat(thresholdedImg.rows(), thresholdedImg.cols(), CvType.CV_8UC1, new Scalar(255,255,255,255));
        leproMatHolder.addMatToBeReleased(thresholdMatInverse);
        // Starts all white and blacks out every nonzero threshold pixel, which gives the inverse
        // of thresholdedImg.
        thresholdMatInverse.setTo(new Scalar(0,0,0,0), thresholdedImg);
        leproMatHolder.displayMat(thresholdMatInverse, "estimating missing digits");
        ArrayList<LeproSingleDigit> newDigitArray = new ArrayList<>(digitsArray);
        LeproSingleDigit digit;
        for(int i = 0; i < digitsArray.size(); i++){
            digit = digitsArray.get(i);
            newDigitArray = estimateDigitsRight(digitsArray, newDigitArray, thresholdMatInverse, i, digit);
            newDigitArray = estimateDigitsLeft(digitsArray, newDigitArray, thresholdMatInverse, i, digit);
        }
        return newDigitArray;
    }

    /**
     * Slides two windows to the right, starting 10 px after currentDigit, until the next original
     * digit's left edge, or the image's right edge for the last digit, in 10 px steps. Next to a
     * '1' the windows are twice its width and its width; otherwise they are its width and half of
     * it, and estimated holds the wider one. Example: a digit at x 100, 40 wide, with the next
     * digit at 260, starts windows at 150 with widths 40 and 20.
     */
    private ArrayList<LeproSingleDigit> estimateDigitsRight(ArrayList<LeproSingleDigit> srcDigitsArray, ArrayList<LeproSingleDigit> outDigitsArray, Mat img, int i, LeproSingleDigit currentDigit) {
        Rect currentDigitBoundingRect = currentDigit.boundingRect;
        float stopAtX;
        if(i < srcDigitsArray.size() - 1){ // not last
            LeproSingleDigit nextDigit = srcDigitsArray.get(i + 1);
            stopAtX = nextDigit.boundingRect.x;
        }else{ // last in row
            stopAtX = img.width();
        }
        Rect estimated = new Rect(currentDigitBoundingRect.x + currentDigitBoundingRect.width + DIGIT_ESTIMATION_BUFFER_X, currentDigitBoundingRect.y, currentDigitBoundingRect.width, currentDigitBoundingRect.height);
        int estimated2Width;
        if(currentDigit.Digit.equals("1")){
            estimated2Width = estimated.width * HORIZONTAL_RATIO_1_DIGIT_TO_OTHERS;
        }
        else {
            estimated2Width = estimated.width / HORIZONTAL_RATIO_1_DIGIT_TO_OTHERS;
        }
        Rect estimated2 = new Rect(estimated.x, estimated.y, estimated2Width, estimated.height);
        if(currentDigit.Digit.equals("1")){
            Rect temp = estimated;
            estimated = estimated2;
            estimated2 = temp;
            estimated2Width = estimated2.width;
        }
        // The loop runs while the narrower window still ends before stopAtX; the wider one is read
        // only while it also ends before stopAtX.
        while(estimated2.x + estimated2.width < stopAtX){
            if(estimated.x + estimated.width < stopAtX){
                LeproSingleDigit resultDigit = attemptOcrInRect(img, estimated);
                if(resultDigit.Confidence > MIN_DIGIT_CONFIDENCE){
                    addResultToSortedDigits(resultDigit, outDigitsArray);
                }
            }
            if(estimated2.x + estimated2.width < stopAtX && estimated2.x > 0){
                LeproSingleDigit resultDigit = attemptOcrInRect(img, estimated2);
                if(resultDigit.Confidence > MIN_DIGIT_CONFIDENCE){
                    addResultToSortedDigits(resultDigit, outDigitsArray);
                }
            }
            // Both windows move 10 px per pass and share the same x.
            estimated = new Rect(estimated.x + DIGIT_ESTIMATION_BUFFER_X, estimated.y, estimated.width, estimated.height);
            estimated2 = new Rect(estimated.x, estimated.y, estimated2Width, estimated.height);
        }
        return outDigitsArray;
    }

    /**
     * Mirror of estimateDigitsRight going left. Windows start one digit width plus 10 px left of
     * currentDigit and move left 10 px per pass while their left edge stays right of the previous
     * digit's right edge, or of 0 for the first digit. Because both windows share x, the wider one
     * is read on every pass, and the narrower one also needs its right end inside the image.
     */
    private ArrayList<LeproSingleDigit> estimateDigitsLeft(ArrayList<LeproSingleDigit> srcDigitsArray, ArrayList<LeproSingleDigit> outDigitsArray, Mat img, int i, LeproSingleDigit currentDigit) {
        Rect currentDigitBoundingRect = currentDigit.boundingRect;
        float stopAtX;
        if(i > 0){ // not first
            LeproSingleDigit prevDigit = srcDigitsArray.get(i - 1);
            stopAtX = prevDigit.boundingRect.x + prevDigit.boundingRect.width;
        }else{ // first
            stopAtX = 0;
        }
        Rect estimated = new Rect(currentDigitBoundingRect.x - currentDigitBoundingRect.width - DIGIT_ESTIMATION_BUFFER_X, currentDigitBoundingRect.y, currentDigitBoundingRect.width, currentDigitBoundingRect.height);
        int estimated2Width;
        if(currentDigit.Digit.equals("1")){
            estimated2Width = estimated.width * HORIZONTAL_RATIO_1_DIGIT_TO_OTHERS;
        }
        else {
            estimated2Width = estimated.width / HORIZONTAL_RATIO_1_DIGIT_TO_OTHERS;
        }
        Rect estimated2 = new Rect(estimated.x, estimated.y, estimated2Width, estimated.height);
        if(currentDigit.Digit.equals("1")){
            Rect temp = estimated;
            estimated = estimated2;
            estimated2 = temp;
            estimated2Width = estimated2.width;
        }
        while(estimated2.x > stopAtX){
            if(estimated.x > stopAtX){
                LeproSingleDigit resultDigit = attemptOcrInRect(img, estimated);
                if(resultDigit.Confidence > MIN_DIGIT_CONFIDENCE){
                    addResultToSortedDigits(resultDigit, outDigitsArray);
                }
            }
            if(estimated2.x > stopAtX && estimated2.x + estimated2.width < img.cols()){
                LeproSingleDigit resultDigit = attemptOcrInRect(img, estimated2);
                if(resultDigit.Confidence > MIN_DIGIT_CONFIDENCE){
                    addResultToSortedDigits(resultDigit, outDigitsArray);
                }
            }
            estimated = new Rect(estimated.x - DIGIT_ESTIMATION_BUFFER_X, estimated.y, estimated.width, estimated.height);
            estimated2 = new Rect(estimated.x, estimated.y, estimated2Width, estimated.height);
        }
        return outDigitsArray;
    }

    /**
     * Reads an arbitrary window, passing -2 as the threshold argument, and tags the result with
     * that window; submat throws if the window leaves the image.
     */
    private LeproSingleDigit attemptOcrInRect(Mat img, Rect boundingRect) {
        Mat croppedOutSingleDigitMat = img.submat(boundingRect);
        LeproSingleDigit digitResult = leproOcrLogic.PerformOcr(croppedOutSingleDigitMat, -2);
        digitResult.boundingRect = boundingRect; // needed for digits with too low confidence
        croppedOutSingleDigitMat.release();
        return digitResult;
    }

    /**
     * Debug view of the digit areas on a plate crop. It applies a 21 px blur and a fixed threshold
     * of 50, keeps and outlines contours between 8000 and 20000 px, and draws one rotated box
     * around all their points together. It only produces display images and returns nothing.
     */
    private void cropOutDigits(Mat src) {
        Mat img = src.clone();
        Mat goodColorMat = src.clone();
        Mat contourMat = goodColorMat.clone();
        Imgproc.cvtColor(contourMat, contourMat, Imgproc.COLOR_RGB2BGR);
        Mat contourMatBeforeFiltering = contourMat.clone();

        Mat grey = new Mat();
        Imgproc.cvtColor(img, grey, Imgproc.COLOR_RGB2GRAY);
        int blurVal = DIGIT_EXTRACTION_BLUR;
        Mat blurredMat = new Mat();
        Imgproc.GaussianBlur(grey, blurredMat, new Size(blurVal, blurVal), 0);
        Mat thresholdMat = new Mat();
        int thresholdVal = DIGIT_THRESHOLD;
        Imgproc.threshold(blurredMat, thresholdMat, thresholdVal, 255, Imgproc.THRESH_BINARY);
        leproMatHolder.displayMat(thresholdMat, "thresh");
        Mat thresholdMatCopy = thresholdMat.clone();
        ArrayList<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat tmpMat = new Mat();
        Imgproc.findContours(thresholdMatCopy, contours, tmpMat, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        leproMatHolder.displayMatNoCopy(contourMatBeforeFiltering, "contours before filtering");
        leproMatHolder.displayMatNoCopy(contourMat, "contours after filtering");
        int contourIndex = -1;
        Mat pepoMat = src.clone();

        Mat maskMat = new Mat(src.rows(), src.cols(), CvType.CV_8UC1, new Scalar(0,0,0,0));
        MatOfPoint2f contourAggregate = new MatOfPoint2f();
        for(MatOfPoint contour : contours){
            contourIndex++;

            Moments m = Imgproc.moments(contour);
            int cX = (int)(m.m10 / m.m00);
            int cY = (int)(m.m01 / m.m00);
            int contourArea = (int) Imgproc.contourArea(contour);
            // Contours above 1000 px are labelled on the before-filtering image, but only those
            // between 8000 and 20000 px go on to the mask and the aggregate.
            if (contourArea > 1000) {
                Imgproc.drawContours(contourMatBeforeFiltering, contours, contourIndex, new Scalar(255, 100, 150, 255), 2);
                Imgproc.putText(contourMatBeforeFiltering, String.valueOf(contourArea), new Point(cX, cY), Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(25, 55, 255, 255), 2);
                if(contourArea > 20000 || contourArea < 8000)
                    continue;
                Imgproc.drawContours(contourMat, contours, contourIndex, new Scalar(255, 100, 150, 255), 2);
                Imgproc.putText(contourMat, String.valueOf(contourArea), new Point(cX, cY), Imgproc.FONT_HERSHEY_SIMPLEX, 1, new Scalar(25, 55, 255, 255), 2);
                Imgproc.drawContours(maskMat, contours, contourIndex, new Scalar(255, 255, 255, 255), Imgproc.FILLED);
                Rect boundingRect = Imgproc.boundingRect(contour);
                Imgproc.rectangle(contourMat, new Point(boundingRect.x, boundingRect.y), new Point(boundingRect.x + boundingRect.width, boundingRect.y + boundingRect.height), new Scalar(255, 0, 0, 255), 3);

                MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                contourAggregate.push_back(contour2f);
            }
        }
        if(!contourAggregate.empty()) {
            drawMinAreaRect(pepoMat, contourAggregate);
            leproMatHolder.displayMat(pepoMat, "minAreaRect of all digits");
        }
    }

    // Draws the minimum-area rectangle enclosing the given points
    private void drawMinAreaRect(Mat outMat, MatOfPoint2f contour2f){
        RotatedRect rotatedRect = Imgproc.minAreaRect(contour2f);
        Point[] rotatedRectPoints = new Point[4];
        rotatedRect.points(rotatedRectPoints);
        List<MatOfPoint> boxContours = new ArrayList<>();
        MatOfPoint bc = new MatOfPoint(rotatedRectPoints);
        leproMatHolder.addMatToBeReleased(bc);
        boxContours.add(bc);
        Imgproc.drawContours(outMat, boxContours, 0, new Scalar(128, 255, 128), 3);
    }

    /**
     * Trims the list in place through removeLeastConfidentDigits, then joins the digits in list
     * order, which is left to right, and averages their confidence. On an empty list the float
     * division 0/0 gives NaN.
     */
    private LeproPlateNumber getPlateNumber(ArrayList<LeproSingleDigit> digitsArray) {
        removeLeastConfidentDigits(digitsArray);
        float sumConfidence = 0;
        StringBuilder plateNumStr = new StringBuilder();
        for (LeproSingleDigit digit : digitsArray){
            plateNumStr.append(digit.Digit);
            sumConfidence += digit.Confidence;
        }
        float avgConfidence = sumConfidence / digitsArray.size();
        return new LeproPlateNumber(plateNumStr.toString(), avgConfidence);
    }

    /**
     * Keeps digitsArray sorted by left x, where i is the index of the first digit that starts
     * right of the new one. If the new box overlaps neither neighbour by more than 10 px it is
     * inserted at i. Otherwise it competes with the neighbour it overlaps more (the previous one
     * on a tie) and replaces it only if more confident; if not, it is dropped. Example: with boxes
     * at 100 and 160, both 40 wide, a box at 150 gets i 1, overlaps 0 and 30 px, and competes with
     * the one at 160.
     */
    private void addResultToSortedDigits(LeproSingleDigit digitToAdd, ArrayList<LeproSingleDigit> digitsArray) {
        float bboxLeftX = digitToAdd.boundingRect.x;
        int i = 0;
        for(LeproSingleDigit digit : digitsArray){
            if(bboxLeftX < digit.boundingRect.x){
                break;
            }
            i++;
        }
        int intersectionWithPrevDigit = 0;
        int intersectionWithNextDigit = 0;
        LeproSingleDigit nextDigit = null;
        LeproSingleDigit prevDigit = null;
        if(i > 0){
            prevDigit = digitsArray.get(i - 1);
            intersectionWithPrevDigit = digitsHorizontalIntersection(prevDigit, digitToAdd);
        }
        if(i < digitsArray.size()){
            nextDigit = digitsArray.get(i);
            intersectionWithNextDigit = digitsHorizontalIntersection(digitToAdd, nextDigit);
        }
        if(intersectionWithPrevDigit <= MIN_DIGIT_INTERSECT_FOR_REPLACEMENT && intersectionWithNextDigit <= MIN_DIGIT_INTERSECT_FOR_REPLACEMENT){
            digitsArray.add(i, digitToAdd);
        }
        else if(intersectionWithNextDigit > intersectionWithPrevDigit && nextDigit != null){
            if(digitToAdd.Confidence > nextDigit.Confidence){
                digitsArray.set(i, digitToAdd);
            }
        }
        else if(intersectionWithNextDigit <= intersectionWithPrevDigit && prevDigit != null) {
            if (digitToAdd.Confidence > prevDigit.Confidence) {
                digitsArray.set(i - 1, digitToAdd);
            }
        }
        else{ // prob never reaches here
            digitsArray.add(i, digitToAdd);
        }
    }

    /**
     * Drops the least confident digits until at most 8 remain; at exactly 8 it may also drop one
     * outlier. With a limit of 100, removeLeastConfidentDigit removes a digit on every call,
     * because its minimum starts at 100 and only falls, so the loop ends.
     */
    private void removeLeastConfidentDigits(ArrayList<LeproSingleDigit> digitsArray) {
        while(digitsArray.size() > MAX_DIGITS_IN_LICENSE){
            removeLeastConfidentDigit(digitsArray, 100);
        }
        if(digitsArray.size() == MAX_DIGITS_IN_LICENSE){
            removeDigitWithMediocreConfidence(digitsArray);
        }
    }

    /**
     * Its one caller passes exactly 8 digits, so the average below divides by 7. Example: others
     * averaging 90 and a minimum of 70 give (90 − 70) / 90 ≈ 0.22, above 0.2, so that digit goes;
     * a minimum of 75 gives 0.17, so it stays.
     */
    private void removeDigitWithMediocreConfidence(ArrayList<LeproSingleDigit> digitsArray) {
        // first find digit with min confidence
        int i = 0;
        float minConfidence = 100;
        int indexToRemove = 0;
        for(LeproSingleDigit digit: digitsArray){
            if(digit.Confidence < minConfidence){
                minConfidence = digit.Confidence;
                indexToRemove = i;
            }
            i++;
        }
        // then get avg confidence of rest of array excluding min-confidence digit
        i = 0;
        float sumConfOfOtherDigits = 0;
        for(LeproSingleDigit digit: digitsArray){
            if(i != indexToRemove){
                sumConfOfOtherDigits += digit.Confidence;
            }
            i++;
        }
        float avgConfOfOtherDigits = sumConfOfOtherDigits / (digitsArray.size() - 1);
        // if min-confidence digit sufficiently different from avg of others, then exclude this digit
        float outlierConfRatio = (avgConfOfOtherDigits - minConfidence) / avgConfOfOtherDigits;
        if(outlierConfRatio > MAX_DIGIT_OUTLIER_CONF_RATIO){
            digitsArray.remove(indexToRemove);
        }
    }

    /**
     * Finds the first digit with the lowest confidence and removes it only if that confidence is
     * at most maxConfForRemoval.
     */
    private void removeLeastConfidentDigit(ArrayList<LeproSingleDigit> digitsArray, float maxConfForRemoval) {
        int i = 0;
        float minConfidence = 100;
        int indexToRemove = 0;
        for(LeproSingleDigit digit: digitsArray){
            if(digit.Confidence < minConfidence){
                minConfidence = digit.Confidence;
                indexToRemove = i;
            }
            i++;
        }
        // minConfidence starts at 100 and the search is strict, so when every digit is at 100 the
        // first one is picked. A digit at or below maxConfForRemoval is removed.
        if(minConfidence <= maxConfForRemoval){
            digitsArray.remove(indexToRemove);
        }
    }

    /**
     * Pixels by which leftDigit's box reaches past rightDigit's left edge, or 0 when they do not
     * overlap. Example: 100 + 40 − 130 = 10.
     */
    private int digitsHorizontalIntersection(LeproSingleDigit leftDigit, LeproSingleDigit rightDigit){
        int intersectionX = leftDigit.boundingRect.x + leftDigit.boundingRect.width - rightDigit.boundingRect.x;
        if(intersectionX <= 0){
            intersectionX = 0;
        }
        return intersectionX;
    }

    private void putTextOnContour(Mat colorMat, int cX, int cY, String text){
        Imgproc.putText(colorMat, text, new Point(cX, cY), Imgproc.FONT_HERSHEY_SIMPLEX, 1.5, new Scalar(25, 255, 255), 2);
    }

    /**
     * Runs the colour-blob search, then the contour search only if the blob run gives no reading
     * or one averaging below 70. When both runs fall short, each is topped up with
     * estimateMissingDigits. A reading of at least 7 characters with the higher confidence then
     * replaces finalResult, the blob one on a tie. imgCopy, cloned before the first run, feeds the
     * second run, which resizes it too, and is used for export and display.
     */
    public LeproPlateNumber doAllPipeline(Mat img) {
        updateProgress(Phase.START);
        Mat imgCopy = img.clone();
        // Each run returns the detector's plateNumber field as its lpPlateNumber, so both runs can
        // hand back the very same object.
        LeproPipelineResult blobPipelineResult = doAllPipeline(img, "yellow_blob");
        LeproPlateNumber finalResult = blobPipelineResult.lpPlateNumber;
        // The caller's Mat, already resized by the run, is released here.
        img.release();
        if(blobPipelineResult.lpPlateNumber == null || blobPipelineResult.lpPlateNumber.AvgConfidence < GOOD_ENOUGH_AVG_CONFIDENCE) {
            LeproPipelineResult contourPipelineResult = doAllPipeline(imgCopy, "contour_search");
            if(contourPipelineResult.lpPlateNumber == null || contourPipelineResult.lpPlateNumber.AvgConfidence < GOOD_ENOUGH_AVG_CONFIDENCE) {
                // estimateMissingDigits needs the aligned threshold image; the reading is then
                // rebuilt from the enlarged list.
                if(blobPipelineResult.perspectiveFixedThresholdMat != null){
                    blobPipelineResult.digitsArray = estimateMissingDigits(blobPipelineResult.digitsArray, blobPipelineResult.perspectiveFixedThresholdMat);
                    blobPipelineResult.lpPlateNumber = getPlateNumber(blobPipelineResult.digitsArray);
                }
                if(contourPipelineResult.perspectiveFixedThresholdMat != null){
                    contourPipelineResult.digitsArray = estimateMissingDigits(contourPipelineResult.digitsArray, contourPipelineResult.perspectiveFixedThresholdMat);
                    contourPipelineResult.lpPlateNumber = getPlateNumber(contourPipelineResult.digitsArray);
                }
            }
            else {
                finalResult = contourPipelineResult.lpPlateNumber;
            }
            // Both aligned threshold images are released once the missing-digit search no longer
            // needs them.
            if(blobPipelineResult.perspectiveFixedThresholdMat != null){
                blobPipelineResult.perspectiveFixedThresholdMat.release();
            }
            if(contourPipelineResult.perspectiveFixedThresholdMat != null){
                contourPipelineResult.perspectiveFixedThresholdMat.release();
            }
            double maxConfid = 0;
            // Only readings of 7 or more characters compete. maxConfid starts at 0, so the contour
            // reading needs a confidence above the blob's, or above 0 when the blob reading does
            // not qualify.
            if(blobPipelineResult.lpPlateNumber != null && blobPipelineResult.lpPlateNumber.PlateNumber.length() >= 7){
                maxConfid = blobPipelineResult.lpPlateNumber.AvgConfidence;
                finalResult = blobPipelineResult.lpPlateNumber;
            }
            if(contourPipelineResult.lpPlateNumber != null && contourPipelineResult.lpPlateNumber.PlateNumber.length() >= 7 && contourPipelineResult.lpPlateNumber.AvgConfidence > maxConfid){
                finalResult = contourPipelineResult.lpPlateNumber;
            }
        }
        else if(blobPipelineResult.perspectiveFixedThresholdMat != null){
            blobPipelineResult.perspectiveFixedThresholdMat.release();
        }
        // When finalResult is null no reading exists; the image is exported if requested, and
        // failure is reported through phase null.
        if(finalResult == null){
            if(exportFailedPlates){
                LeproWorker.lpDetector.exportMatToFile(imgCopy, context.getFilesDir() + "/images/");
            }
            updateProgressFailed();
        }
        else{
            // When finalResult is the very object already stored in plateNumber, the confidence
            // test inside is false, so only the FOUND_PLATE_NUMBER progress step happens.
            updateFoundPlateNumber(imgCopy, finalResult, null);
        }
        return finalResult;
    }

    /**
     * One detection run with the given plate-finding method, 'yellow_blob' or 'contour_search';
     * any other value finds no plate area. img is resized in place to 1000 px wide, and for
     * 'yellow_blob' it is also warped in place by fixPerspective. The result carries the shared
     * digit list, the aligned threshold image, and the plateNumber field as it stands at the end.
     */
    public LeproPipelineResult doAllPipeline(Mat img, String findMainPlateAreaMethod) {
        LeproPipelineResult pipelineResult = new LeproPipelineResult();
        // Example: a 4000 px wide image gives a factor of 0.25, so 4000×3000 becomes 1000×750;
        // INTER_CUBIC handles both shrinking and enlarging.
        double resize_factor = REQUIRED_RESIZED_WIDTH / (float)img.width();
        long startTime = System.currentTimeMillis();
        Imgproc.resize(img, img, new Size(), resize_factor, resize_factor, Imgproc.INTER_CUBIC);
        long endTime = System.currentTimeMillis();
        ArrayList<LeproPlateNumber> foundPlateNumbers = new ArrayList<>();
        Mat mainPlateAreaMat = null;
        // Cloned after resizing but before any in-place warp; this is the image attached to a
        // found plate number.
        Mat imgCopy = img.clone();
        pipelineResult.perspectiveFixedThresholdMat = new Mat();

        if(findMainPlateAreaMethod.equals("yellow_blob")){
            Mat greyMat = new Mat();
            leproMatHolder.addMatToBeReleased(greyMat);
            Mat colorBlobMat = new Mat();
            leproMatHolder.addMatToBeReleased(colorBlobMat);
            startTime = System.currentTimeMillis();
            List<MatOfPoint> mainContours = getBlobContour(img, colorBlobMat, "yellow");
            endTime = System.currentTimeMillis();
            leproMatHolder.displayMat(null, "getBlobContour time: " + (endTime - startTime) + " milliseconds");
            updateProgress(Phase.FINISHED_GET_BLOB);
            if(!mainContours.isEmpty() && !colorBlobMat.empty()){
                Imgproc.cvtColor(colorBlobMat, greyMat, Imgproc.COLOR_RGB2GRAY);
                mainPlateAreaMat = adjustMainPlateContour(img, mainContours, null, pipelineResult.perspectiveFixedThresholdMat);
            }
            else{
                mainPlateAreaMat = null;
            }
            updateProgress(Phase.FOUND_MAIN_BLOB);
        }
        if(findMainPlateAreaMethod.equals("contour_search")){
            int thresholdVal = -1;
            // The contour search works on the unwarped clone and keeps a fresh clone for display,
            // because findMainPlateContour warps its colour input in place.
            img = imgCopy;
            imgCopy = img.clone();
            Mat greyMat = new Mat();
            leproMatHolder.addMatToBeReleased(greyMat);
            Imgproc.cvtColor(img, greyMat, Imgproc.COLOR_RGB2GRAY);
            startTime = System.currentTimeMillis();
            mainPlateAreaMat = findMainPlateContour(greyMat, img, thresholdVal, pipelineResult.perspectiveFixedThresholdMat);
            endTime = System.currentTimeMillis();
            leproMatHolder.displayMat(null, "findMainPlateContour time: " + (endTime - startTime) + " milliseconds");
        }

        // A null or empty plate area skips digit reading, the debug export and the between-runs
        // release.
        if(mainPlateAreaMat != null && !mainPlateAreaMat.empty()){
            leproMatHolder.displayMat(mainPlateAreaMat, "doAllPipeline - mainPlateAreaMat");
            leproMatHolder.displayMat(pipelineResult.perspectiveFixedThresholdMat, "doAllPipeline - perspectiveFixedThresholdMat");
            if (mainPlateAreaMat.rows() > 0) {
                updateProgress(Phase.FOUND_MAIN_PLATE_CONTOUR);
                // Tries thresholds -1, 49, 99 and 149, where -1 reuses the adaptive threshold. All
                // passes add to the same pipelineResult.digitsArray, so later passes refine the
                // list that earlier ones built.
                for(int DEThreshVal = DE_MIN_THRESHOLD_VAL; DEThreshVal <= DE_MAX_THRESHOLD_VAL; DEThreshVal += DE_THRESHOLD_INCREMENTS){
                    startTime = System.currentTimeMillis();
                    LeproPlateNumber plateNumber = extractDigits(mainPlateAreaMat, DEThreshVal, pipelineResult.digitsArray, pipelineResult.perspectiveFixedThresholdMat);
                    endTime = System.currentTimeMillis();
                    leproMatHolder.displayMat(null, "extractDigits time: " + (endTime - startTime) + " milliseconds");
                    // Only readings of at least 7 characters become candidates. The loop stops
                    // early once one of them averages above MIN_AVG_CONFIDENCE.
                    if(plateNumber.PlateNumber.length() >= 7){
                        updateFoundPlateNumber(imgCopy, plateNumber, foundPlateNumbers);
                        if(plateNumber.AvgConfidence > MIN_AVG_CONFIDENCE){
                            break;
                        }
                    }
                }
            }
            if(exportDisplayMats){
                exportDisplayMatsToFiles(context.getFilesDir() + "/ocr/testrun/");
            }
            if(releaseMatsBetweenRuns){
                leproMatHolder.releaseAllMats();
            }
        }
        //release all matrices
        LeproPlateNumber mostConfidentPlateNum = plateNumber;
        if(releaseMatsAtTheEnd){
            leproMatHolder.releaseAllMats();
        }
        pipelineResult.lpPlateNumber = mostConfidentPlateNum;
        return pipelineResult;
    }

    /**
     * Clears phase so the next updateProgress accepts any step, then notifies observers, on the UI
     * thread when a progress bar is attached.
     */
    private void updateProgressFailed(){
        phase = null;
        if(mProgressBar != null){
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyObservers();
                }
            });
        }
        else{
            notifyObservers();
        }
    }

    /**
     * Moves progress forward only. A step at or below the current one is ignored, except START
     * (ordinal 0), which resets progress. The bar update is posted to the UI thread, and at START
     * the bar's drawable is reset as well.
     */
    private void updateProgress(Phase phase){
        int progress = phase.ordinal();
        if(this.phase != null){
            int currentProgress = this.phase.ordinal();
            if(progress > 0 && progress <= currentProgress){
                return;
            }
        }
        this.phase = phase;
        if(mProgressBar != null){
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // phase here is the method parameter captured by the Runnable, not the field.
                    if(phase == Phase.START){
                        mProgressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.my_progressbar));
                    }
                    mProgressBar.setProgress(progress);
                }
            });
        }
    }

    /**
     * Formats the digits with dashes and, if the reading beats the stored plateNumber's average
     * confidence, stores it together with img and notifies observers. Seven digits split 2-3-2
     * ('1234567' becomes '12-345-67'); any other length splits 3-2-rest ('12345678' becomes
     * '123-45-678'). Fewer than 5 characters make substring throw.
     */
    private void updateFoundPlateNumber(Mat img, LeproPlateNumber foundPlateNumber, ArrayList<LeproPlateNumber> foundPlateNumbers){
        updateProgress(Phase.FOUND_PLATE_NUMBER);
        if(foundPlateNumber != null){
            String plateNumDigits = foundPlateNumber.PlateNumber;
            String plateNumberString;
            if(plateNumDigits.length() == 7){
                plateNumberString =  plateNumDigits.substring(0, 2) + "-" + plateNumDigits.substring(2, 5) + "-" + plateNumDigits.substring(5);
            }
            else{
                plateNumberString = plateNumDigits.substring(0, 3) + "-" + plateNumDigits.substring(3, 5) + "-" + plateNumDigits.substring(5);
            }
            // A reading with the same confidence as the stored one does not replace it; when
            // stored, the caller's object itself gets the formatted text and the image.
            if(plateNumber == null || foundPlateNumber.AvgConfidence > plateNumber.AvgConfidence){
                plateNumber = foundPlateNumber;
                plateNumber.PlateNumber = plateNumberString;
                plateNumber.mat = img;
                updateProgress(Phase.FOUND_TEMP_PLATE_NUMBER);
                notifyObservers();
            }
        }
    }

    /**
     * Returns the reading with the highest average confidence, the earliest one on ties; returns
     * null for an empty list or when no reading is above 0.
     */
    private LeproPlateNumber getMaxConfidenceNum(ArrayList<LeproPlateNumber> foundPlateNumbers) {
        float maxConfidence = 0;
        LeproPlateNumber mostConfident = null;
        for(LeproPlateNumber plateNum : foundPlateNumbers){
            if(plateNum.AvgConfidence > maxConfidence){
                maxConfidence = plateNum.AvgConfidence;
                mostConfident = plateNum;
            }
        }
        return mostConfident;
    }

    /**
     * Releases the held Mats and clears the stored reading; setting phase to START lets progress
     * move forward from the beginning again.
     */
    public void resetAllData() {
        leproMatHolder.releaseAllMats();
        plateNumber = null;
        phase = Phase.START;
    }

    // reads the asset bytes and decodes them into a Mat with imdecode
    public static Mat loadAsset(AssetManager assetManager, String path, String filename) throws IOException {
        int flags = Imgcodecs.IMREAD_UNCHANGED;

        InputStream is = assetManager.open(path + "/" + filename);

        // available() only sets the buffer's starting capacity; the loop reads 4 KB chunks until
        // the end of the stream.
        ByteArrayOutputStream os = new ByteArrayOutputStream(is.available());
        byte[] buffer = new byte[4096];
        while (true) {
            int read = is.read(buffer);
            if (read == -1) {
                break;
            }
            os.write(buffer, 0, read);
        }
        is.close();

        // The encoded bytes become a 1×N single-byte row, the form that imdecode takes.
        Mat encoded = new Mat(1, os.size(), CvType.CV_8U);
        encoded.put(0,0,os.toByteArray());
        os.close();

        // IMREAD_UNCHANGED keeps the file's channels, including alpha, and its depth; imdecode
        // returns an empty Mat when it cannot decode the data.
        Mat decoded = Imgcodecs.imdecode(encoded, flags);
        encoded.release();
        return decoded;
    }
}
