/*
 * Message dialogs with up to three buttons, each routed to one method of an SPPopupClosedListener.
 * The dialog is built and shown inside a Runnable handed to SPIntentUtil.runOnMainThread.
 */
package com.garvira.comm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;

import com.garvira.comm.utils.SPIntentUtil;

public class SPPopupMsgBox {

    public static void popup(Context ctx, String title, String msg) {
        // One OK button and no listener, so the tap only closes the dialog.
        msgbox(ctx, title, msg, null, "确定", null, null);
    }

    /**
     * btn1 reaches onDismissPositive, btn2 onDismissNegative, btn3 onDismissNeutral; an empty label
     * adds no button. A back or cancel dismissal reaches onDismissNeutral. Safe from any thread.
     */
    public static void msgbox(final Context ctx, final String title, final String msg, final SPPopupClosedListener l,
                              final String btn1, final String btn2, final String btn3) {
        SPIntentUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null listener is replaced by the base class, whose methods do nothing, so the
                // button handlers need no null check.
                final SPPopupClosedListener listener = null != l ? l : new SPPopupClosedListener();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, SPPopup.theme());
                // The message is parsed as HTML after newlines become <br>, so "<", ">" and "&" in
                // plain text are read as markup; a null message shows empty.
                builder.setTitle(title).setMessage(Html.fromHtml(null == msg ? "" : msg.replace("\n", "<br>")));
                if (!TextUtils.isEmpty(btn1)) {
                    builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDismissPositive(dialog);
                        }
                    });
                }
                if (!TextUtils.isEmpty(btn2)) {
                    builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDismissNegative(dialog);
                        }
                    });
                }
                if (!TextUtils.isEmpty(btn3)) {
                    builder.setNeutralButton(btn3, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDismissNeutral(dialog);
                        }
                    });
                }
                // Back or an outside touch cancels the dialog and reaches onDismissNeutral even
                // when no btn3 was given.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        listener.onDismissNeutral(dialog);
                    }
                });
                builder.show();
            }
        }, 0);
    }
}
