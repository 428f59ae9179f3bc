/*
 * Checks LeproOcrLogic.PerformOcr on digits drawn with OpenCV's Hershey font: a thin 7 reads as 7
 * at about full confidence, while a much bolder 3 still reads as 3 but scores between 50 and 100.
 */
package com.priratec.app.logic;

import com.priratec.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeproOcrLogicTest {

    /**
     * A digit as the training data was drawn: black on yellow, tightly cropped.
     */
    private static Mat digit(String digit, int thickness) {
        Mat canvas = new Mat(400, 400, CvType.CV_8UC3, new Scalar(0, 210, 255));
        Imgproc.putText(canvas, digit, new Point(80, 320), Imgproc.FONT_HERSHEY_SIMPLEX, 8, new Scalar(0, 0, 0), thickness);
        Mat dark = new Mat();
        Imgproc.cvtColor(canvas, dark, Imgproc.COLOR_BGR2GRAY);
        // The inverted threshold turns the black strokes white, so boundingRect returns the box of
        // the ink and the crop is tight; the crop shares the canvas's memory.
        Imgproc.threshold(dark, dark, 100, 255, Imgproc.THRESH_BINARY_INV);
        return canvas.submat(Imgproc.boundingRect(dark));
    }

    @Test
    public void labelBecomesItsCharacterAndDistanceLowersConfidence() {
        OpenCVLoader.initDebug();
        LeproLPDetector detector = new LeproLPDetector(RuntimeEnvironment.getApplication(), R.raw.classifications, R.drawable.reshaped_images, null);
        detector.initialize();

        LeproSingleDigit trainingSample = detector.leproOcrLogic.PerformOcr(digit("7", 20), -1);
        assertEquals("7", trainingSample.Digit);
        // A delta of 1 lets the score lie anywhere from 99 to 101.
        assertEquals(100f, trainingSample.Confidence, 1f);

        LeproSingleDigit bolder = detector.leproOcrLogic.PerformOcr(digit("3", 36), -1);
        assertEquals("3", bolder.Digit);
        // The confidence is printed as the failure message.
        assertTrue(String.valueOf(bolder.Confidence), bolder.Confidence > 50 && bolder.Confidence < 100);
    }
}
