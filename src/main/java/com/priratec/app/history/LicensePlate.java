/*
 * Mutable record of one recognized plate: its text, confidence score, image Uri and identifier.
 */
package com.priratec.app.history;

import android.net.Uri;

public class LicensePlate {
    public String PlateNumber;
    public float Confidence;
    public Uri PlateImage;
    public String id;
}
