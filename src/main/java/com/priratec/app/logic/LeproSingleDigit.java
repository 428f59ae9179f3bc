/*
 * One recognized character with its confidence, plus an optional bounding box and export image.
 */
package com.priratec.app.logic;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class LeproSingleDigit {
    public String Digit;
    public Rect boundingRect;
    public Mat digitForExport;
    public float Confidence;

    public LeproSingleDigit(String recognizedDigit, float confidence) {
        Digit = recognizedDigit;
        Confidence = confidence;
    }

    /**
     * Takes over all four fields; this object's own export Mat is released first, then the other's
     * Mat is shared by reference, so both objects point at the same Mat.
     */
    public void copyFrom(LeproSingleDigit newDigit) {
        Digit = newDigit.Digit;
        Confidence = newDigit.Confidence;
        boundingRect = newDigit.boundingRect;
        if(digitForExport != null)
            digitForExport.release();
        digitForExport = newDigit.digitForExport;
    }
}
