package com.priratec.app.history;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The saved plates that the history lists, read from the images folder.
 */
public class LicensePlateContent {

    public static final List<LicensePlate> ITEMS = new ArrayList<>();

    /**
     * ITEMS becomes one plate per .jpg file in dir, oldest first. A file is named by
     * LeproLPDetector.exportMatToFileWithPlateNum: the export_file_format date, which ends with
     * '_', then the plate number. A missing folder gives an empty list.
     */
    public static void loadSavedImages(File dir) {
        ITEMS.clear();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".jpg")) {
                continue;
            }
            LicensePlate plate = new LicensePlate();
            plate.id = String.valueOf(ITEMS.size() + 1);
            plate.PlateNumber = name.substring(name.lastIndexOf('_') + 1, name.length() - ".jpg".length());
            plate.PlateImage = Uri.fromFile(file);
            ITEMS.add(plate);
        }
    }
}
