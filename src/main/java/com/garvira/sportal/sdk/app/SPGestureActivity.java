package com.garvira.sportal.sdk.app;

import android.app.Activity;

import com.garvira.sportal.sdk.gesture.SPGestureHolder;

/**
 * The gesture set-up screen: sets a new pattern, or changes the one set. Finishes when the holder
 * closes, by success or by its back arrow.
 */
public class SPGestureActivity extends Activity implements SPGestureHolder.OnSPGestureCallback {

    @Override
    protected void onResume() {
        super.onResume();
        // built once this activity is the top one, which the holder takes as its context
        if (null == getWindow().getDecorView().findViewWithTag(this)) {
            SPGestureHolder holder = SPGestureHolder.build(this, false, this);
            holder.rootView().setTag(this);
            setContentView(holder.rootView());
        }
    }

    @Override
    public void OnGestureClose(int reason) {
        finish();
    }
}
