/*
 * Builds simple drawables in code: a filled circle of a given diameter, and a level list that
 * shows one of several drawables by level range.
 */
package com.garvira.comm.utils;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class SPDrawableUtil {

    public static Drawable ovalSolid(int fillColor, int width) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // width sets both intrinsic dimensions, so the oval is a circle of that diameter.
        drawable.setIntrinsicHeight(width);
        drawable.setIntrinsicWidth(width);
        drawable.getPaint().setColor(fillColor);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        return drawable;
    }

    public static Drawable levelList(Drawable[] drawables, int[] lows, int[] highs) {
        LevelListDrawable drawable = new LevelListDrawable();
        for (int i = 0; i < drawables.length; i++) {
            // The three arrays are indexed together, so lows and highs must be at least as long as
            // drawables or an ArrayIndexOutOfBoundsException is thrown.
            drawable.addLevel(lows[i], highs[i], drawables[i]);
        }
        return drawable;
    }
}
