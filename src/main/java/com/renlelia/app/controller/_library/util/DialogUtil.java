/*
 * Both public methods build the same dialog with one button and differ only in the title string
 * resource.
 */
package com.renlelia.app.controller._library.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.renlelia.app.R;

/**
 * Simple message dialogs with one OK button; the caller shows them.
 */
public class DialogUtil {

    public static AlertDialog alertDialog_ERROR(Context context, String message) {
        return messageDialog(context, R.string.dialog_title_error, message);
    }

    public static AlertDialog alertDialog_INFO(Context context, String message) {
        return messageDialog(context, R.string.dialog_title_info, message);
    }

    private static AlertDialog messageDialog(Context context, int title, String message) {
        // A null click listener still closes the dialog when OK is pressed, and create() builds
        // the dialog without showing it.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
