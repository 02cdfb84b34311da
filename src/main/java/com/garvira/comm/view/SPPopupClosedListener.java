package com.garvira.comm.view;

import android.content.DialogInterface;

/**
 * Told which button closed an SPPopupMsgBox.msgbox: btn1 positive, btn2 negative, btn3 (or back) neutral.
 */
public class SPPopupClosedListener {

    public void onDismissPositive(DialogInterface dialog) {
    }

    public void onDismissNegative(DialogInterface dialog) {
    }

    public void onDismissNeutral(DialogInterface dialog) {
    }
}
