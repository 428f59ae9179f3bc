/*
 * Collects Mats for debug display and Mats queued for release, so a processing pass can hand them
 * over and free them together afterwards. Display calls do nothing unless displayMatsNeeded is
 * true, while addMatToBeReleased queues in every case. releaseAllMats frees both groups and
 * empties every list.
 */
package com.priratec.app.logic;

import java.util.ArrayList;
import java.util.HashMap;

import org.opencv.core.Mat;

public class LeproMatHolder {
    public boolean displayMatsNeeded = false;
    /**
     * Keyed by title, so a repeated title replaces the map entry while the list below keeps both
     * Mats.
     */
    public HashMap<String, Mat> matsToDisplay = new HashMap<String, Mat>();
    public ArrayList<Mat> matsToDisplayList = new ArrayList<Mat>();
    public ArrayList<String> titlesToDisplay = new ArrayList<String>();

    public ArrayList<Mat> matsToBeReleased = new ArrayList<Mat>();

    public void addMatToBeReleased(Mat mat) {
        matsToBeReleased.add(mat);
    }

    /**
     * Stores the caller's Mat itself, so releaseAllDisplayMats releases that Mat as well.
     */
    public void displayMatNoCopy(Mat matToDisplay, String imageTitle) {
        if (!displayMatsNeeded)
            return;
        matsToDisplay.put(imageTitle, matToDisplay);
        matsToDisplayList.add(matToDisplay);
        titlesToDisplay.add(imageTitle);
    }

    /**
     * Stores a copy instead; a null input is recorded as an empty Mat.
     */
    public void displayMat(Mat matToDisplay, String imageTitle) {
        if (!displayMatsNeeded)
            return;
        Mat matCopy = new Mat();
        if(matToDisplay != null)
            matToDisplay.copyTo(matCopy);
        matsToDisplay.put(imageTitle, matCopy);
        matsToDisplayList.add(matCopy);
        titlesToDisplay.add(imageTitle);
    }

    public void releaseAllDisplayMats() {
        for (Mat mat: matsToDisplayList) {
            if(mat != null)
                mat.release();
        }
        matsToDisplayList.clear();
        matsToDisplay.clear();
        titlesToDisplay.clear();
    }

    public void releaseAllMats() {
        releaseAllDisplayMats();
        for (Mat mat: matsToBeReleased) {
            if(mat != null)
                mat.release();
        }
        matsToBeReleased.clear();
    }
}
