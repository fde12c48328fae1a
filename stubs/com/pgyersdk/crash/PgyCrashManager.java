/*
 * Stand-in for the crash-report service's SDK: the real service is not available to this build,
 * so registering does nothing and no crash is ever reported or remembered.
 */
package com.pgyersdk.crash;

import android.content.Context;

/** No-op crash manager. */
public class PgyCrashManager {

    private PgyCrashManager() {
    }

    /** Does nothing; crash reporting is disabled in this build. */
    public static void register(Context context) {
    }
}
