/*
 * View and display helpers: screen size, keyboard and read-only control for an EditText, dp
 * conversion, orientation and status bar height, each read from the context's resources or window
 * service.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;

public class SPViewUtil {

    // the full display in pixels, status bar included
    public static Point screenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static void disableAutoKB(Activity activity, EditText edit) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        edit.clearFocus();
    }

    public static void setTextReadonly(EditText edit, boolean readonly) {
        // Read-only here only stops focus and hides the cursor; setText still changes the content.
        edit.setFocusable(!readonly);
        edit.setFocusableInTouchMode(!readonly);
        edit.setCursorVisible(!readonly);
    }

    public static float dp2px(Context context, float dp) {
        // E.g. density 2.0 turns 16 dp into 32.0 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform defines no status_bar_height dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
