/*
 * Replacement for the image cropper library: a screenless activity that crops the largest
 * centred region with the requested aspect ratio, scales it and saves it as a JPEG in the cache.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Crops the source image from the intent extras and finishes at once with the result. */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        int minW = in.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0);
        int minH = in.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0);
        int maxW = in.getIntExtra(CropImage.EXTRA_MAX_WIDTH, 0);
        int maxH = in.getIntExtra(CropImage.EXTRA_MAX_HEIGHT, 0);
        // When min and max differ the max size is the target; the result stays within both.
        int width = maxW > 0 ? maxW : minW;
        int height = maxH > 0 ? maxH : minH;
        Intent result = new Intent();
        try {
            Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            crop(source, width, height, file);
            result.setData(Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private void crop(Uri source, int width, int height, File out) throws IOException {
        if (source == null) {
            throw new IOException("No image to crop");
        }
        Bitmap bitmap;
        InputStream input = getContentResolver().openInputStream(source);
        if (input == null) {
            throw new IOException("Cannot open " + source);
        }
        try {
            bitmap = BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }
        int srcW = bitmap.getWidth();
        int srcH = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            width = srcW;
            height = srcH;
        }
        int cropW = srcW;
        int cropH = srcH;
        if ((long) srcW * height > (long) srcH * width) {
            cropW = Math.max(1, Math.round((float) srcH * width / height));
        } else {
            cropH = Math.max(1, Math.round((float) srcW * height / width));
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (srcW - cropW) / 2, (srcH - cropH) / 2, cropW, cropH);
        // The library keeps the chosen region at its own pixel size unless a requested size is
        // set; here the crop is always scaled, up or down, to the target.
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
        OutputStream output = new FileOutputStream(out);
        try {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                throw new IOException("Cannot write " + out);
            }
        } finally {
            output.close();
        }
    }
}
