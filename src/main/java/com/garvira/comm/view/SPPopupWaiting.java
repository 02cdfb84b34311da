/*
 * A spinner dialog wrapped so that later message updates and the close are posted through
 * SPIntentUtil.runOnMainThread.
 */
package com.garvira.comm.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.garvira.comm.utils.SPIntentUtil;

/**
 * A waiting dialog with a spinner; message and close may come from any thread.
 */
public class SPPopupWaiting {
    private final ProgressDialog mDialog;

    private SPPopupWaiting(ProgressDialog dialog) {
        mDialog = dialog;
    }

    public static SPPopupWaiting popup(Context ctx, String title, String message, String button) {
        // popup builds and shows the dialog on the calling thread, unlike setMessage and close, so
        // it is called from a thread that may show dialogs.
        ProgressDialog dialog = new ProgressDialog(ctx, SPPopup.theme());
        dialog.setTitle(title);
        dialog.setMessage(null != message ? message : "");
        dialog.setIndeterminate(true);
        // Back and outside touches do not dismiss it, so close is the way to remove it.
        dialog.setCancelable(false);
        dialog.show();
        return new SPPopupWaiting(dialog);
    }

    public AlertDialog dialog() {
        return mDialog;
    }

    public void setMessage(final String message) {
        SPIntentUtil.runOnMainThread(new Runnable() {
            public void run() {
                mDialog.setMessage(message);
            }
        }, 0);
    }

    /**
     * result is unused; the isShowing check makes a second close do nothing.
     */
    public void close(final int result) {
        SPIntentUtil.runOnMainThread(new Runnable() {
            public void run() {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        }, 0);
    }
}
