/*
 * Turns activity start and stop callbacks into app-level hooks by counting started activities. The
 * first start (0 to 1) calls applicationDidEnterForeground, and the last stop (1 to 0) calls
 * applicationDidEnterBackground, which subclasses override.
 */
package cn.dalmelin.cute;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base that tells when the app goes to the background and comes back: the last of
 * its started activities stopping, and the first one starting again.
 */
public class AppContent extends Application {

    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment tests the old value, so only the move from 0 to 1 fires,
                // including the first activity at launch. Moving between activities keeps the
                // count above 0, because the new one starts before the old one stops.
                if (startedActivities++ == 0) {
                    applicationDidEnterForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    applicationDidEnterBackground();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    protected void applicationDidEnterBackground() {
    }

    protected void applicationDidEnterForeground() {
    }
}
