/*
 * An input dialog with a text field and an optional checkbox; the text and the checkbox state go
 * to a callback when a button is pressed.
 */
package com.garvira.comm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SPPopupInputBox {

    public interface SPInputBoxCallback {
        // an empty text means the user cancelled
        void OnInputBoxText(String text, boolean remember);
    }

    public static void inputBox(Context ctx, String title, int inputType, String checkboxLabel, String text, String hint,
                                final SPInputBoxCallback cb) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText edit = new EditText(ctx);
        // Takes InputType flags, e.g. a password variation to mask the text.
        edit.setInputType(inputType);
        edit.setText(text);
        edit.setHint(hint);
        layout.addView(edit);
        final CheckBox check = new CheckBox(ctx);
        check.setText(checkboxLabel);
        // A null or empty label hides the checkbox, so remember stays false.
        check.setVisibility(TextUtils.isEmpty(checkboxLabel) ? CheckBox.GONE : CheckBox.VISIBLE);
        layout.addView(check);

        new AlertDialog.Builder(ctx, SPPopup.theme()).setTitle(title).setView(layout).setCancelable(true)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK with an empty field also sends "", which the callback cannot tell
                        // apart from a cancel.
                        cb.OnInputBoxText(edit.getText().toString(), check.isChecked());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by back or an outside touch (the dialog is cancelable) calls
                        // nothing, so the callback may never be reached.
                        cb.OnInputBoxText("", false);
                    }
                }).show();
    }
}
