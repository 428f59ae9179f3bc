/*
 * Recognizes one character image at a time with a one-nearest-neighbour classifier. train loads
 * the labels and training images from two raw resources and must finish before PerformOcr, which
 * otherwise finds kNearest null. PerformOcr resizes and thresholds the image through
 * DigitPreprocessing, flattens it into one float row and asks the classifier for the nearest
 * sample, turning its label into a character and its distance into a confidence percentage.
 * Intermediate Mats are queued on the shared holder in LeproLPDetector for later release, and each
 * training step's duration is logged.
 */
package com.priratec.app.logic;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.KNearest;
import org.opencv.ml.Ml;

public class LeproOcrLogic {
    private KNearest kNearest;

    // constants
    private static final int MAX_SHORT = 32767;
    private static final int RESIZED_IMAGE_WIDTH = 40;
    private static final int RESIZED_IMAGE_HEIGHT = 60;
    private static final int RESIZED_DIGIT_MAT_SIZE = RESIZED_IMAGE_WIDTH * RESIZED_IMAGE_HEIGHT;
    /**
     * 2400 pixels times 32767 gives 78,640,800, which still fits in an int; confidence is measured
     * against this distance.
     */
    private static final int MAX_SAMPLE_DISTANCE = RESIZED_DIGIT_MAT_SIZE * MAX_SHORT;
    private static final int EXPORTING_IMAGE_WIDTH = 40;
    private static final int EXPORTING_IMAGE_HEIGHT = 60;
    private static final int EXPORTING_DIGIT_MAT_SIZE = EXPORTING_IMAGE_WIDTH * EXPORTING_IMAGE_HEIGHT;

    /**
     * Static, so one setting applies to every instance; when true, PerformOcr attaches a
     * preprocessed copy of each digit to its result.
     */
    public static boolean exportDigits = false;

    private Context context;
    private boolean displayOcrMats = false;
    private int classificationsResId;
    private int flattenedImagesResId;
    /**
     * Shared timer state: each startTimer must be followed by its endTimer before the next start,
     * as train does.
     */
    private long endTime;
    private long startTime;
    private long runningTime;


    LeproOcrLogic(Context newContext, int newClassificationsResId, int newFlattenedImagesResId) {
        context = newContext;
        classificationsResId = newClassificationsResId;
        flattenedImagesResId = newFlattenedImagesResId;
    }

    private void startTimer() {
        startTime = System.currentTimeMillis();
    }

    private void endTimer(String measurementName) {
        endTime = System.currentTimeMillis();
        runningTime = endTime - startTime;
        Log.d("PEPO", measurementName + " took " + runningTime + " ms");
    }

    /**
     * Reads one float per line and stacks each as a row, giving an N-by-1 float column of labels.
     * An IOException yields null, a line that is not a number throws NumberFormatException out of
     * the method, and the reader is closed in every case.
     */
    Mat loadClassifications(int numberOfClassificationsResId) {
        Mat classifications = new Mat();
        String line;
        InputStream input = context.getResources().openRawResource(numberOfClassificationsResId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        try {
            line = reader.readLine();
            while(line != null) {
                float lineFloat = Float.parseFloat(line);
                Mat row = new MatOfFloat(lineFloat);
                classifications.push_back(row);
                line = reader.readLine();
            }
        } catch (IOException e) {
            classifications = null;
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        return classifications;
    }


    // read in the flattened image data file
    Mat loadFlattenedImages(int numberOfFlattenedImagesResId) {
        // Utils.loadResource decodes the resource as an image into a Mat; on IOException the trace
        // is printed and null is returned.
        Mat flatImages = null;
        try {
            flatImages = Utils.loadResource(context, flattenedImagesResId);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return flatImages;
    }

    /**
     * If either loader returns null, the steps that follow throw a NullPointerException.
     */
    public void train() {
        startTimer();
        Mat npaClassifications = loadClassifications(classificationsResId);
        endTimer("loadClassifications");

        startTimer();
        Mat npaFlattenedImages = loadFlattenedImages(flattenedImagesResId);
        endTimer("loadFlattenedImages");

        startTimer();
        // KNearest works on float samples, so the decoded 8-bit pixels are converted first.
        npaFlattenedImages.convertTo(npaFlattenedImages, CvType.CV_32F);
        // Using the label count as the row count gives one training sample per label, so the image
        // must hold exactly that many samples' worth of values; 100 labels of 2400-value samples
        // need 240,000 values.
        npaFlattenedImages = npaFlattenedImages.reshape(0, npaClassifications.rows());
        endTimer("convert and reshape");

        kNearest = KNearest.create();
        startTimer();
        // ROW_SAMPLE makes each row one sample, paired with the label row at the same index.
        kNearest.train(npaFlattenedImages, Ml.ROW_SAMPLE, npaClassifications);
        endTimer("knn.train");
    }

    /**
     * Resizes digitMat to matWidth by matHeight and binarizes it unless threshold is -2. Every Mat
     * created here is queued on the holder, so the returned Mat stays valid until releaseAllMats
     * runs. -1 and any value other than -2 take the same adaptive threshold, and the number only
     * changes the debug title.
     */
    private Mat DigitPreprocessing(Mat digitMat, int threshold, int matWidth, int matHeight) {
        Mat output = new Mat();
        LeproLPDetector.leproMatHolder.addMatToBeReleased(output);
        Imgproc.resize(digitMat, output, new Size(matWidth, matHeight));
        if (displayOcrMats)
            LeproLPDetector.leproMatHolder.displayMat(output, "resized digit");
        Mat imgGray = null;
        // Grayscale is skipped for -2 because that mode returns the resized image without
        // thresholding.
        if (threshold != -2) {
            imgGray = new Mat();
            LeproLPDetector.leproMatHolder.addMatToBeReleased(imgGray);
            Imgproc.cvtColor(output, imgGray, Imgproc.COLOR_BGR2GRAY);
        }
        Mat imgThreshold = new Mat();
        LeproLPDetector.leproMatHolder.addMatToBeReleased(imgThreshold);
        if (displayOcrMats)
            LeproLPDetector.leproMatHolder.displayMat(imgThreshold, "digit thresholded");
        if (threshold == -1) {
            int blockSize = 45;
            // Pixels no brighter than their 45x45 neighbourhood mean minus 5 become 255 and the
            // rest 0, so dark strokes on a light background turn white.
            Imgproc.adaptiveThreshold(imgGray, imgThreshold, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, blockSize, 5);
            if (displayOcrMats)
                LeproLPDetector.leproMatHolder.displayMat(imgThreshold, "digit - adaptive threshold: " + blockSize);
        } else if (threshold == -2) {
            // The resized colour image becomes the sample directly, so its flattened length counts
            // every channel and must match the training rows.
            imgThreshold = output;
            if (displayOcrMats)
                LeproLPDetector.leproMatHolder.displayMat(imgThreshold, "digit - guesstimation finding");
        } else {
            int blockSize = 45;
            Imgproc.adaptiveThreshold(imgGray, imgThreshold, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, blockSize, 5);
            if (displayOcrMats)
                LeproLPDetector.leproMatHolder.displayMat(imgThreshold, "digit - threshold: " + threshold);
        }
        return imgThreshold;
    }

    /**
     * The two preprocessing calls use the same 40x60 size, so the export copy matches the OCR
     * input unless the export constants change.
     */
    public LeproSingleDigit PerformOcr(Mat digitMat, int threshold) {
        // for OCR
        Mat imgThreshold = DigitPreprocessing(digitMat, threshold, RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT);
        Mat exportDigit = DigitPreprocessing(digitMat, threshold, EXPORTING_IMAGE_WIDTH, EXPORTING_IMAGE_HEIGHT);

        // flatten image into one-dimensional matrix
        Mat flattenedDigitMat = imgThreshold.reshape(0, 1);
        // convert from unsigned byte to float
        flattenedDigitMat.convertTo(flattenedDigitMat, CvType.CV_32F);

        // finally we can call find_nearest !!!
        Mat results = new Mat();
        LeproLPDetector.leproMatHolder.addMatToBeReleased(results);
        Mat neigh_res = new Mat();
        LeproLPDetector.leproMatHolder.addMatToBeReleased(neigh_res);
        Mat dists = new Mat();
        LeproLPDetector.leproMatHolder.addMatToBeReleased(dists);
        // With k of 1 the returned value is the label of the single closest training sample, and
        // dists holds its distance.
        float currentChar = kNearest.findNearest(flattenedDigitMat, 1, results, neigh_res, dists);

        // Labels are character codes, so a stored 65.0 becomes 'A' and 48.0 becomes '0'.
        char ret = (char) currentChar;
        String digitString = Character.toString(ret);
        // Confidence falls linearly from 100 at distance 0 to 0 at MAX_SAMPLE_DISTANCE and goes
        // negative beyond it; a distance of 7,864,080 gives 90.
        float confidence = (MAX_SAMPLE_DISTANCE - (float) dists.get(0, 0)[0]) / MAX_SAMPLE_DISTANCE * 100f;
        if (confidence > 50 && displayOcrMats) {
            LeproLPDetector.leproMatHolder.displayMat(digitMat, "recognized: " + ret + ", confidence: " + confidence);
        }
        LeproSingleDigit result = new LeproSingleDigit(digitString, confidence);
        // The export Mat is created and queued for release either way; it is only attached when
        // the flag is set.
        if (exportDigits)
            result.digitForExport = exportDigit;

        return result;
    }

}
