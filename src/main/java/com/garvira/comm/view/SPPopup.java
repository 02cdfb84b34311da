package com.garvira.comm.view;

import android.R;
import android.app.AlertDialog;

/**
 * The dialog themes the SDK's popups are built with.
 */
public class SPPopup {

    public static int theme() {
        return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    // full screen, no title
    public static int themeFS() {
        return R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
    }
}
