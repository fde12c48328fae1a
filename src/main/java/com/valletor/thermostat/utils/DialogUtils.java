/*
 * Static helper that builds a one-button dialog but does not show it, so the caller must call
 * show. The listener is tied to the positive button.
 */
package com.valletor.thermostat.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * A dialog with a title, a message and one button.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message,
                                                DialogInterface.OnClickListener listener, String button) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .create();
    }
}
