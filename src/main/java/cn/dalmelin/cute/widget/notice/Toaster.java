/*
 * Shows short toasts through one shared Toast object that is built on first use from the context
 * saved by init, so init must be called before any show or inflate. Each show call reuses that
 * object. It swaps in either the system's default toast view for text or the view the caller
 * supplies.
 */
package cn.dalmelin.cute.widget.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

/**
 * Toast Utils
 */
public final class Toaster {


    private static Context sApplication;

    private static Toast mToast;

    public static void init(Context application){
        // Only the first non-null context is kept, and later calls leave it unchanged.
        if (sApplication==null){
            sApplication = application;
        }
    }

    public static void show(String msg){
        mToast = toast();
        mToast.setView(defaultView());
        mToast.setText(msg);
        mToast.show();
    }

    public static void show(int str){
        mToast = toast();
        mToast.setView(defaultView());
        mToast.setText(str);
        mToast.show();
    }

    public static void show(View view){
        mToast = toast();
        mToast.setView(view);
        mToast.show();
    }

    public static View inflate(int layout){
        LayoutInflater inflate = (LayoutInflater) sApplication
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflate.inflate(layout, null);
    }

    private static Toast toast() {
        if (mToast == null){
            mToast = Toast.makeText(sApplication,"",Toast.LENGTH_SHORT);
        }
        return mToast;
    }

    private static View defaultView() {
        // A throwaway toast is built only to borrow its standard view, so text shows in the
        // default style even after a custom view was set.
        return Toast.makeText(sApplication,"",Toast.LENGTH_SHORT).getView();
    }
}
