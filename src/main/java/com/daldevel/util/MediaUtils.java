package com.daldevel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Image helpers for the profile photo upload.
 */
public class MediaUtils {

    /**
     * Longest side of an uploaded photo, in pixels.
     */
    private static final int MAX_IMAGE_SIZE = 512;
    private static final int JPEG_QUALITY = 85;

    /**
     * The image file scaled down to at most MAX_IMAGE_SIZE on its longest side, as JPEG bytes, or
     * null when the file cannot be decoded.
     */
    public static byte[] getResizedBitmap(File file, Context context) {
        if (file == null || !file.exists()) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // Decode at the largest power-of-two reduction that still covers the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (decoded == null) {
            return null;
        }

        Bitmap resized = getResizedBitmap(decoded, MAX_IMAGE_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        if (resized != decoded) {
            resized.recycle();
        }
        decoded.recycle();
        return out.toByteArray();
    }

    /**
     * The bitmap scaled so its longest side is at most maxSize, keeping the aspect ratio; a
     * smaller bitmap is returned as it is.
     */
    private static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return image;
        }
        float ratio = (float) width / (float) height;
        if (ratio > 1) {
            width = maxSize;
            height = Math.max(1, Math.round(maxSize / ratio));
        } else {
            height = maxSize;
            width = Math.max(1, Math.round(maxSize * ratio));
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
