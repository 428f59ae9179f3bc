/*
 * Checks LeproMatHolder's two release stages: display mats are kept only while displayMatsNeeded
 * is set and are freed by releaseAllDisplayMats, while mats added with addMatToBeReleased outlive
 * that step and are freed by releaseAllMats.
 */
package com.priratec.app.logic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LeproMatHolderTest {

    @Test
    public void releasesDisplayMatsThenKeptOnes() {
        OpenCVLoader.initDebug();
        LeproMatHolder holder = new LeproMatHolder();
        Mat source = Mat.ones(2, 2, CvType.CV_8UC1);
        // A new holder keeps nothing to display.
        holder.displayMat(source, "skipped");
        assertTrue(holder.matsToDisplayList.isEmpty());

        holder.displayMatsNeeded = true;
        holder.displayMat(source, "copy");
        holder.displayMat(source, "copy");
        Mat own = Mat.ones(2, 2, CvType.CV_8UC1);
        holder.displayMatNoCopy(own, "own");
        Mat kept = Mat.ones(2, 2, CvType.CV_8UC1);
        holder.addMatToBeReleased(kept);
        // A snapshot is taken before the release, so the mats can still be checked afterwards.
        List<Mat> displayed = new ArrayList<>(holder.matsToDisplayList);
        assertEquals(3, displayed.size());

        holder.releaseAllDisplayMats();
        for (Mat mat : displayed) {
            assertTrue(mat.empty());
        }
        // source stays filled, so displayMat kept copies and released only those, while own was
        // itself released.
        assertFalse(source.empty());
        assertFalse(kept.empty());
        assertTrue(holder.matsToDisplay.isEmpty() && holder.titlesToDisplay.isEmpty());

        holder.releaseAllMats();
        assertTrue(kept.empty());
        assertTrue(holder.matsToBeReleased.isEmpty());
    }
}
