package com.priratec.app;

import android.support.v4.content.FileProvider;

import com.priratec.stubs.AppStart;
import com.priratec.stubs.CameraStandIn;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app as its host does, and draws camera scenes.
 */
public class TestApp {

    /**
     * MainActivity with the CAMERA permission granted and the camera stand-in connected.
     */
    public static CameraStandIn startMain(ActivityController<MainActivity> controller) {
        forgetFileProviderPaths();
        return AppStart.launch(controller);
    }

    /**
     * FileProvider keeps its paths in a static cache, while each test has a data folder of its own.
     */
    public static void forgetFileProviderPaths() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * A portrait scene, 720x960 BGR, with a yellow plate in its middle showing number in the
     * Hershey font that the training data was made from; a null number draws no plate.
     */
    public static Mat scene(String number) {
        Mat scene = new Mat(960, 720, CvType.CV_8UC3, new Scalar(90, 95, 100));
        if (number != null) {
            Imgproc.rectangle(scene, new Point(100, 422), new Point(620, 537), new Scalar(0, 210, 255), -1);
            Imgproc.rectangle(scene, new Point(100, 422), new Point(620, 537), new Scalar(0, 0, 0), 4);
            Size size = Imgproc.getTextSize(number, Imgproc.FONT_HERSHEY_SIMPLEX, 1, 4, new int[1]);
            double scale = Math.min(2.6, 470 / size.width);
            Imgproc.putText(scene, number, new Point(360 - size.width * scale / 2, 480 + size.height * scale / 2),
                    Imgproc.FONT_HERSHEY_SIMPLEX, scale, new Scalar(0, 0, 0), 9);
        }
        return scene;
    }
}
