/*
 * Drives LeproLPDetector in two ways: read cuts the plate region out of a TestApp scene and runs
 * doAllPipeline on it, while putSample builds a plate from training samples and extractDigits
 * reads that plate directly. All tests share the detector made in setUp, whose progress bar only
 * records the values set on it. resetAllData between readings stops a reading kept from earlier
 * from deciding a later result.
 */
package com.priratec.app.logic;

import android.app.Activity;
import android.widget.ProgressBar;

import com.priratec.app.R;
import com.priratec.app.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The detector's rules, through doAllPipeline as LeproWorker calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class LeproLPDetectorTest {

    /**
     * Each value set on the progress bar, in order.
     */
    private final List<Integer> progress = new ArrayList<>();
    private LeproLPDetector detector;
    private Activity activity;
    private Mat plate;
    private Mat plateThreshold;

    @Before
    public void setUp() {
        OpenCVLoader.initDebug();
        // A 600x160 white plate; its binary image is white except for a 2 px black border, and
        // putSample cuts one black hole per digit into that white area.
        plate = new Mat(160, 600, CvType.CV_8UC3, new Scalar(255, 255, 255));
        plateThreshold = new Mat(160, 600, CvType.CV_8UC1, new Scalar(0));
        Imgproc.rectangle(plateThreshold, new Point(2, 2), new Point(597, 157), new Scalar(255), -1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBar progressBar = new ProgressBar(activity) {
            @Override
            public synchronized void setProgress(int value) {
                progress.add(value);
            }
        };
        detector = new LeproLPDetector(activity, R.raw.classifications, R.drawable.reshaped_images, progressBar);
        detector.initialize();
        // Drops anything initialize may have recorded, so each test sees only its own readings.
        progress.clear();
    }

    /**
     * Reads a region of interest around the plate of TestApp's scene, as the app cuts it from a
     * frame.
     */
    private LeproPlateNumber read(String number, int blur) {
        Mat scene = TestApp.scene(number);
        if (blur > 0) {
            // GaussianBlur needs an odd kernel size, as 9 is.
            Imgproc.GaussianBlur(scene, scene, new Size(blur, blur), 0);
        }
        Mat rgba = new Mat();
        Imgproc.cvtColor(scene, rgba, Imgproc.COLOR_BGR2RGBA);
        // The 640x200 cut leaves 60 px to the left, 59 px to the right and 42 px above and below
        // the plate drawn at (100,422)-(620,537); clone gives the cut a buffer of its own.
        return detector.doAllPipeline(rgba.submat(new Rect(40, 380, 640, 200)).clone());
    }

    @Test
    public void numberIsGroupedByItsLength() {
        assertEquals("12-345-67", read("1234567", 0).PlateNumber);
        detector.resetAllData();
        assertEquals("123-45-678", read("12345678", 0).PlateNumber);
    }

    @Test
    public void onlyAMoreConfidentReadingReplacesTheKeptOne() {
        // Each reading is first measured alone, so the test knows which one is more confident
        // without fixing their values.
        float blurredConfidence = read("2222222", 9).AvgConfidence;
        detector.resetAllData();
        float sharpConfidence = read("5555555", 0).AvgConfidence;
        assertNotEquals(blurredConfidence, sharpConfidence);
        String moreConfident = sharpConfidence > blurredConfidence ? "55-555-55" : "22-222-22";

        detector.resetAllData();
        // Both orders are run, so the winner depends on confidence and not on which reading came
        // first or last.
        read("2222222", 9);
        assertEquals(moreConfident, read("5555555", 0).PlateNumber);
        detector.resetAllData();
        read("5555555", 0);
        assertEquals(moreConfident, read("2222222", 9).PlateNumber);
    }

    @Test
    public void progressNeverStepsBackAndStartResetsIt() {
        read("1234567", 0);
        assertAdvancesFromStartToFoundPlateNumber();
        progress.clear();
        // The second reading must begin at START again, even after a finished reading.
        read("1234567", 0);
        assertAdvancesFromStartToFoundPlateNumber();
    }

    private void assertAdvancesFromStartToFoundPlateNumber() {
        assertEquals(LeproLPDetector.Phase.START.ordinal(), (int) progress.get(0));
        for (int i = 1; i < progress.size(); i++) {
            // Strictly greater, so a repeated value fails just as a step back does.
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertEquals(LeproLPDetector.Phase.FOUND_PLATE_NUMBER.ordinal(), (int) progress.get(progress.size() - 1));
    }

    /**
     * Puts the first training sample of digit, black on white as a digit is before PerformOcr
     * thresholds it, into the top-left corner of box on the plate, and cuts box out of the white
     * area of the plate's binary image, so that extractDigits finds box as a digit of the plate.
     */
    private void putSample(int digit, Rect box) throws Exception {
        // Samples lie six per digit, each 60 rows by 40 columns: the first sample of 3 is sample
        // 18, rows 1080 to 1139.
        int index = 6 * digit;
        Mat sample = Utils.loadResource(activity, R.drawable.reshaped_images).submat(index * 60, index * 60 + 60, 0, 40);
        Core.bitwise_not(sample, sample);
        // Only the top-left 40x60 of box is painted; any larger box stays white around it.
        Imgproc.cvtColor(sample, plate.submat(new Rect(box.x, box.y, 40, 60)), Imgproc.COLOR_GRAY2BGR);
        // The hole is inset 1 px on each side: box (20,50,40,60) gives a hole from (21,51) to
        // (58,108).
        Imgproc.rectangle(plateThreshold, new Point(box.x + 1, box.y + 1), new Point(box.x + box.width - 2, box.y + box.height - 2), new Scalar(0), -1);
    }

    /**
     * Runs extractDigits on the plate on a thread of its own, so that a reading that never ends
     * fails the test instead of hanging it.
     */
    private LeproPlateNumber extractDigits() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(new Callable<LeproPlateNumber>() {
                @Override
                public LeproPlateNumber call() {
                    return detector.extractDigits(plate, -1, new ArrayList<LeproSingleDigit>(), plateThreshold);
                }
            }).get(30, TimeUnit.SECONDS);
        } finally {
            // Interrupts a worker that is still running after a timeout.
            executor.shutdownNow();
        }
    }

    @Test
    public void moreThanEightCertainDigitsAreCutToEight() throws Exception {
        for (int i = 0; i < 9; i++) {
            putSample(i + 1, new Rect(20 + 60 * i, 50, 40, 60));
        }
        // Of the nine digits, the leftmost 1 is the one left out here.
        assertEquals("23456789", extractDigits().PlateNumber);
    }

    @Test
    public void aWideUncertainDigitAtThePlateEndIsReadAgainAtTheAverageSize() throws Exception {
        for (int i = 0; i < 6; i++) {
            putSample(i + 4, new Rect(20 + 60 * i, 50, 40, 60));
        }
        // Alone in a box 70 px wide, this "3" reads as a "7" with low confidence.
        putSample(3, new Rect(527, 50, 70, 64));
        // The 70x64 box at x 527 reaches x 596, inside the white area that ends at 597, and sits
        // at the plate's right end after six 40x60 boxes.
        LeproPlateNumber number = extractDigits();
        assertEquals("4567893", number.PlateNumber);
        // An average of exactly 100 means every digit, the last one too, was read at full
        // confidence, so the 3 did not keep the low confidence it gets alone.
        assertEquals(100f, number.AvgConfidence, 0f);
    }
}
