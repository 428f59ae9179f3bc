/*
 * Result for one whole plate: the constructor fills only the text and average confidence, leaving
 * mat, outputFilePath and Digits null until a caller sets them.
 */
package com.priratec.app.logic;

import java.io.File;
import java.util.ArrayList;

import org.opencv.core.Mat;

public class LeproPlateNumber {
    public String PlateNumber;
    public float AvgConfidence;
    public Mat mat;
    public File outputFilePath;
    public ArrayList<LeproSingleDigit> Digits;

    public LeproPlateNumber(String licensePlateNumber, float avgConfidence) {
        PlateNumber = licensePlateNumber;
        AvgConfidence = avgConfidence;
    }
}
