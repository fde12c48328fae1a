/*
 * Replacement for the image cropper library: picks an image through the system chooser and
 * crops it without UI in {@link CropImageActivity} (largest centred region, scaled to size).
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

/** Entry points for picking and cropping an image. */
public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final int CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE = 2011;

    static final String EXTRA_SOURCE = "crop_source";
    static final String EXTRA_MIN_WIDTH = "crop_min_width";
    static final String EXTRA_MIN_HEIGHT = "crop_min_height";
    static final String EXTRA_MAX_WIDTH = "crop_max_width";
    static final String EXTRA_MAX_HEIGHT = "crop_max_height";
    static final String EXTRA_ERROR = "crop_error";

    private CropImage() {
    }

    /** The pick intent never offers the camera, so no camera permission is ever required. */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        return false;
    }

    /** Opens the system chooser for an image; the result comes with PICK_IMAGE_CHOOSER_REQUEST_CODE. */
    public static void startPickImageActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, "Select source"),
                PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    /** Returns the picked image's Uri, or null when there is no data. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        // Unlike the library, which returns the camera capture Uri when the data or its Uri is
        // missing, this stub gives null or the plain data Uri.
        return data != null ? data.getData() : null;
    }

    /** True only for a file Uri when READ_EXTERNAL_STORAGE is not granted. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        return uri != null && "file".equals(uri.getScheme())
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    /** Starts building a crop request for the given image. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** Reads the crop result from the returned data, or null when there is no data. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult(data.getData(), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    /** Crop request options. */
    public static final class ActivityBuilder {
        private final Uri mSource;
        private int mMinWidth;
        private int mMinHeight;
        private int mMaxWidth;
        private int mMaxHeight;

        ActivityBuilder(Uri source) {
            mSource = source;
        }

        public ActivityBuilder setMinCropResultSize(int width, int height) {
            mMinWidth = width;
            mMinHeight = height;
            return this;
        }

        public ActivityBuilder setMaxCropResultSize(int width, int height) {
            mMaxWidth = width;
            mMaxHeight = height;
            return this;
        }

        /** Starts {@link CropImageActivity} with CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, mSource);
            intent.putExtra(EXTRA_MIN_WIDTH, mMinWidth);
            intent.putExtra(EXTRA_MIN_HEIGHT, mMinHeight);
            intent.putExtra(EXTRA_MAX_WIDTH, mMaxWidth);
            intent.putExtra(EXTRA_MAX_HEIGHT, mMaxHeight);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** Outcome of a crop: the cropped file's Uri, or an error. */
    public static final class ActivityResult {
        private final Uri mUri;
        private final Exception mError;

        ActivityResult(Uri uri, Exception error) {
            mUri = uri;
            mError = error;
        }

        public Uri getUri() {
            return mUri;
        }

        public Exception getError() {
            return mError;
        }
    }
}
