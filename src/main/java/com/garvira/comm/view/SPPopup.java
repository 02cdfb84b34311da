package com.garvira.comm.view;

import android.R;
import android.app.AlertDialog;
import android.content.Context;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPResourseKit;

/**
 * The dialog themes the SDK's popups are built with: the app's own SPortal.Dialog styles, or the
 * platform's when the app has none.
 */
public class SPPopup {

    private static int style(String name, int fallback) {
        Context context = SPApplication.appContext();
        int id = null != context ? SPResourseKit.getStyleId(context, name) : 0;
        return 0 != id ? id : fallback;
    }

    public static int theme() {
        return style("SPortal.Dialog", AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    // full screen, no title
    public static int themeFS() {
        return style("SPortal.Dialog.FullScreen", R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }
}
