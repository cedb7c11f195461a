/*
 * Shows one-button alerts and short toasts on the given context. Each alert overload builds an
 * AlertDialog with a title, a message and a positive button, and shows it straight away; they
 * differ only in the button label and in which listeners they attach.
 */
package com.cydenia.vue.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Static helpers for the app's simple alerts with one button, and its short toasts.
 */
public class DialogUtil {

    public static void showSimpleAlert(Context context, String title, String message) {
        // Takes the platform's "OK" string from the context's resources as the label, then hands
        // off to the overload that takes button text.
        showSimpleAlert(context, title, message, context.getString(android.R.string.ok));
    }

    public static void showSimpleAlert(Context context, String title, String message, String buttonText) {
        // With a null click listener, tapping the button only dismisses the alert.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(buttonText, null).show();
    }

    /**
     * Going back cancels the alert, which also dismisses it, so then both listeners are called.
     */
    public static void showSimpleAlert(Context context, String title, String message,
                                       DialogInterface.OnDismissListener dismissListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        // create() rather than show(), so both listeners are set before the alert appears.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.setOnCancelListener(cancelListener);
        alertDialog.show();
    }

    /**
     * okListener runs only on a tap on OK; going back cancels the alert without calling it.
     */
    public static void showSimpleAlertWithOk(Context context, String title, String message,
                                             DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener).show();
    }

    public static void showSimpleToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
