/*
 * Fills in and submits screens automatically. start stores a list of items and registers for
 * activity-resume events. On each resume, the first item whose activityClsName equals the
 * activity's class name has its inputs written into views found by name under the content view,
 * and then its named button is clicked. Calling start with a null or empty list unregisters and
 * stops this.
 */
package com.garvira.sportal.sdk.robot;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.app.SPResourseKit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SPSSORobot implements SPAppLifecycleHandler.OnActivityResumeListener {
    private List<SPSSOItem> ssoList = new ArrayList<SPSSOItem>();

    private static SPSSORobot _instance = null;

    public static synchronized SPSSORobot instance() {
        // A lazy single instance; synchronized so that concurrent first calls share one object.
        return null != _instance ? _instance : (_instance = new SPSSORobot());
    }

    public void start(List<SPSSOItem> items) {
        // Removing first means repeated start calls never register twice.
        SPAppLifecycleHandler.removeResumeListener(this);
        ssoList.clear();
        if (null != items && items.size() > 0) {
            ssoList.addAll(items);
            SPAppLifecycleHandler.addResumeListener(this);
        }
    }

    @Override
    public void onActivityResume(final Activity activity) {
        for (SPSSOItem sso : ssoList) {
            // Only the first matching item acts on each resume.
            if (activity.getClass().getName().equals(sso.activityClsName)) {
                performSSOClick(activity, sso);
                break;
            }
        }
    }

    private boolean performSSOClick(final Activity activity, final SPSSOItem sso) {
        View rootView = activity.findViewById(Window.ID_ANDROID_CONTENT);
        // set inputs
        Iterator<String> iter = sso.inputs.keySet().iterator();
        // inputs must be non-null. A missing view aborts before the click and leaves the fields
        // set so far as they are.
        while (iter.hasNext()) {
            String name = iter.next();
            View view = SPResourseKit.findViewByName(rootView, name);
            if (null != view) {
                if (view instanceof TextView) {
                    ((TextView) view).setText(sso.inputs.get(name));
                } else if (view instanceof Spinner) {

                }
            } else {
                return false;
            }
        }
        // click
        View btn = SPResourseKit.findViewByName(rootView, sso.button);
        // False if the button is not found; otherwise the result of performClick, which is true
        // when a click listener ran.
        return null != btn && btn.performClick();
    }
}
