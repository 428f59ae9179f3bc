/*
 * Groups a plate result, one Mat and the per-digit results; the digit list starts empty rather
 * than null.
 */
package com.priratec.app.logic;

import java.util.ArrayList;

import org.opencv.core.Mat;

public class LeproPipelineResult {
    LeproPlateNumber lpPlateNumber;
    Mat perspectiveFixedThresholdMat;
    ArrayList<LeproSingleDigit> digitsArray = new ArrayList<>();
}
