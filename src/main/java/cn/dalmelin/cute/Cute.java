package cn.dalmelin.cute;

import android.app.Application;

import cn.dalmelin.cute.kits.Storage;
import cn.dalmelin.cute.widget.notice.Toaster;

/**
 * Sets the library up; call once from the Application's onCreate.
 */
public final class Cute {

    /**
     * Storage.instance() returns null until this has run.
     */
    public static void create(Application application) {
        Toaster.init(application);
        Storage.init(application);
    }
}
