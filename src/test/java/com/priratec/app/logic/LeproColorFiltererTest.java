/*
 * Checks LeproColorFilterer set to yellow on an RGBA frame with three yellow rectangles and one
 * blue one: exactly two contours must remain, and the smaller of them must be the 60 px yellow
 * square.
 */
package com.priratec.app.logic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LeproColorFiltererTest {

    @Test
    public void keepsYellowContoursAboveATenthOfTheLargest() {
        OpenCVLoader.initDebug();
        LeproLPDetector.leproMatHolder = new LeproMatHolder();
        Mat rgba = new Mat(400, 600, CvType.CV_8UC4, new Scalar(100, 100, 100, 255));
        Scalar yellow = new Scalar(255, 210, 0, 255);
        // Yellow fills of 200x100, 60x60 and 30x30 px; contours run through the centres of the
        // edge pixels, which gives areas of 199*99=19701, 59*59=3481 and 29*29=841.
        Imgproc.rectangle(rgba, new Point(20, 20), new Point(219, 119), yellow, -1);
        Imgproc.rectangle(rgba, new Point(300, 20), new Point(359, 79), yellow, -1);
        Imgproc.rectangle(rgba, new Point(300, 200), new Point(329, 229), yellow, -1);
        Imgproc.rectangle(rgba, new Point(20, 250), new Point(219, 349), new Scalar(0, 0, 255, 255), -1);

        LeproColorFilterer filterer = new LeproColorFilterer();
        filterer.setHsvColorYellow();
        filterer.process(rgba);

        assertEquals(2, filterer.getContours().size());
        double smallest = Double.MAX_VALUE;
        for (MatOfPoint contour : filterer.getContours()) {
            smallest = Math.min(smallest, Imgproc.contourArea(contour));
        }
        // 3481 is the 60 px square, about 18% of the largest yellow area; the 30 px square, at
        // about 4%, is not among the contours kept.
        assertEquals(59 * 59, smallest, 0);
    }
}
