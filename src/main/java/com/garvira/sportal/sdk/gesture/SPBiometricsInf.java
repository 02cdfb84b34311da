/*
 * Contract for a biometric provider that starts its check and reports whether it began.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;

public interface SPBiometricsInf {
    public boolean startMetric(Activity activity, String type, int reqCode, long reqID);
}
