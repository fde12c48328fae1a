/*
 * Stateless helpers that query storage through Environment, StatFs, Context and PackageManager:
 * the mount state, standard directory paths, the free space under a path, the app's private
 * directories, and whether the app is installed on external storage.
 */
package com.valletor.thermostat.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class SDCardUtils {

    public static boolean checkSDCardStatus() {
        try {
            // Any exception from the state query is reported as not mounted.
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean checkSDCardReadStatus() {
        // Returns true only for a read-only mount, so a normal writable card gives false here.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getRootDirectory() {
        return Environment.getRootDirectory().getAbsolutePath();
    }

    public static long getAvailableSpace(String path) {
        StatFs stat = new StatFs(path);
        @SuppressWarnings("deprecation") int blockSize = stat.getBlockSize();
        // For example, 4096-byte blocks with 100 available give 4096 * 96 = 393216; the 4L makes
        // the product a long, and fewer than four free blocks give a negative result.
        @SuppressWarnings("deprecation") int availableBlocks = stat.getAvailableBlocks();
        // keep four blocks in reserve
        return blockSize * (availableBlocks - 4L);
    }

    public static String getPrivateFileDir(Context context) {
        // Returns the parent of the files directory, which is the app's data directory; if
        // getFilesDir returns null, the path is built from the package name instead.
        return context.getFilesDir() != null ? context.getFilesDir().getParent() : "/data/data/" + context.getPackageName() + "/";
    }

    public static String getFilesDir(Context context) {
        // Uses the same fallback as getPrivateFileDir, with "/files" appended.
        return context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() : "/data/data/" + context.getPackageName() + "/files";
    }



    // This should really check if it's currently set to sdcard
    public static boolean checkInstallSdcard(Context ctx) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An app whose own package can't be found is reported as not installed on external
            // storage.
            return false;
        }

        // there should be a better way to check
        // FLAG_EXTERNAL_STORAGE exists from platform SDK level 8 on.
        if (Build.VERSION.SDK_INT >= 8) {
            return (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
        } else {
            // Older platforms are judged by the APK location: any source directory outside
            // /data/app/ counts as external, and a null one counts as internal.
            return appInfo.sourceDir != null
                    && !appInfo.sourceDir.startsWith("/data/app/");
        }
    }
}
