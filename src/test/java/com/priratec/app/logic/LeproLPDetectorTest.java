package com.priratec.app.logic;

import android.app.Activity;
import android.widget.ProgressBar;

import com.priratec.app.R;
import com.priratec.app.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The detector's rules, through doAllPipeline as LeproWorker calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class LeproLPDetectorTest {

    private final List<Integer> progress = new ArrayList<>();
    private LeproLPDetector detector;

    @Before
    public void setUp() {
        OpenCVLoader.initDebug();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBar progressBar = new ProgressBar(activity) {
            @Override
            public synchronized void setProgress(int value) {
                progress.add(value);
            }
        };
        detector = new LeproLPDetector(activity, R.raw.classifications, R.drawable.reshaped_images, progressBar);
        detector.initialize();
        progress.clear();
    }

    /**
     * Reads a region of interest around the plate of TestApp's scene, as the app cuts it from a
     * frame.
     */
    private LeproPlateNumber read(String number, int blur) {
        Mat scene = TestApp.scene(number);
        if (blur > 0) {
            Imgproc.GaussianBlur(scene, scene, new Size(blur, blur), 0);
        }
        Mat rgba = new Mat();
        Imgproc.cvtColor(scene, rgba, Imgproc.COLOR_BGR2RGBA);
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
        float blurredConfidence = read("2222222", 9).AvgConfidence;
        detector.resetAllData();
        float sharpConfidence = read("5555555", 0).AvgConfidence;
        assertNotEquals(blurredConfidence, sharpConfidence);
        String moreConfident = sharpConfidence > blurredConfidence ? "55-555-55" : "22-222-22";

        detector.resetAllData();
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
        read("1234567", 0);
        assertAdvancesFromStartToFoundPlateNumber();
    }

    private void assertAdvancesFromStartToFoundPlateNumber() {
        assertEquals(LeproLPDetector.Phase.START.ordinal(), (int) progress.get(0));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertEquals(LeproLPDetector.Phase.FOUND_PLATE_NUMBER.ordinal(), (int) progress.get(progress.size() - 1));
    }
}
