package com.priratec.app;

import android.support.v4.content.FileProvider;

import com.priratec.stubs.AppStart;
import com.priratec.stubs.CameraStandIn;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Starts the app as its host does, and draws camera scenes.
 */
public class TestApp {

    private static final String BOLD_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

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
     * A portrait scene, 720x960 BGR, with a yellow plate in its middle showing number in DejaVu
     * Sans Bold, a plate's heavy sans-serif that the training data holds only in other faces; a
     * null number draws no plate.
     */
    public static Mat scene(String number) {
        Mat scene = new Mat(960, 720, CvType.CV_8UC3, new Scalar(90, 95, 100));
        if (number != null) {
            Imgproc.rectangle(scene, new Point(100, 422), new Point(620, 537), new Scalar(0, 210, 255), -1);
            Imgproc.rectangle(scene, new Point(100, 422), new Point(620, 537), new Scalar(0, 0, 0), 4);
            BufferedImage image = new BufferedImage(720, 960, BufferedImage.TYPE_3BYTE_BGR);
            byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            scene.get(0, 0, pixels);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            try {
                graphics.setFont(Font.createFont(Font.TRUETYPE_FONT, new File(BOLD_FONT)).deriveFont(80f));
            } catch (FontFormatException | IOException e) {
                throw new IllegalStateException(e);
            }
            Rectangle ink = graphics.getFont().createGlyphVector(graphics.getFontRenderContext(), number).getPixelBounds(null, 0, 0);
            graphics.setColor(Color.BLACK);
            graphics.drawString(number, 360 - ink.x - ink.width / 2, 480 - ink.y - ink.height / 2);
            scene.put(0, 0, pixels);
        }
        return scene;
    }
}
