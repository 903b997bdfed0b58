package com.lorlerex.otetvgrhd.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtilities {

    /**
     * Decodes the file sampled down by the largest power of two that still leaves the image at
     * least width x height. For example 1600x1200 asked at 300x300 decodes at 400x300 (sample 4).
     * Null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int width, int height) {
        String path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while ((options.outWidth / (inSampleSize * 2)) >= width
                && (options.outHeight / (inSampleSize * 2)) >= height) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
