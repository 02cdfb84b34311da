/*
 * Drives gesture-lock verification through static state (uid, expireMills, callback) that
 * startVerify sets and the lifecycle trigger reads. While an expiry is set, GestureTrigger listens
 * for app foreground and background events. Going to the background stamps SPGestureData's last
 * time. Returning to the foreground pops the gesture prompt through SPGestureHolder once more than
 * expireMills has passed since that stamp. stopVerify zeroes uid and expiry so the trigger's
 * checks fail, but it leaves the listener registered.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.sdk.app.SPGestureActivity;

public class SPGestureControl {
    //0：普通点，1：该点被选中，2：划动错误
    public static final int POINT_STATE_NORMAL = 0;
    public static final int POINT_STATE_SELECTED = 1;
    public static final int POINT_STATE_WRONG = 2;

    private static int uid = 0;
    private static long expireMills = 0;
    private static SPGestureHolder.OnSPGestureCallback callback = null;

    public static void configGesture(Context context) {
        try {
            Intent intent = new Intent(context, SPGestureActivity.class);
            context.startActivity(intent);
        } catch (Exception ex) {
            if (ex instanceof ActivityNotFoundException) {
                SPPopupMsgBox.popup(context, "错误",
                        "无法显示手势设置界面:\n请在 AndroidManifest.xml 中注册\n com.garvira.sportal.sdk.app.SPGestureActivity");
            }
        }
    }

    public static void startVerify(Activity activity, int uid, int expires, boolean force, SPGestureHolder.OnSPGestureCallback listener) {
        SPGestureControl.uid = uid;
        // expires is in seconds and is multiplied as a long, so large values do not overflow int;
        // for example 300 gives 300000 ms, and any negative value clamps to 0, which disables.
        SPGestureControl.expireMills = Math.max(0L, 1000L * expires);
        SPGestureControl.callback = listener;
        if (expireMills > 0) {
            SPAppLifecycleHandler.addActivateListener(GestureTrigger.instance());

            // A forced start backdates the stamp by exactly expireMills, so the stamp is non-zero
            // and already expired: onAppDeactive will not overwrite it, and replaceVerify's
            // elapsed check passes.
            if (uid > 0 && force) {
                SPGestureData.setLastTime(System.currentTimeMillis() - expireMills);
                SPGestureHolder.build(activity, true, listener).popup(activity);
            } else {
                if (null != listener) {
                    try {
                        // When no prompt is forced, the listener still gets RESULT_SUCC so the
                        // caller is not left waiting. Its exceptions are swallowed.
                        listener.OnGestureClose(SPGestureHolder.RESULT_SUCC);
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            // Disabling clears the stamp, detaches the trigger and deletes the stored password.
            SPGestureData.setLastTime(0);
            SPAppLifecycleHandler.removeActivateListener(GestureTrigger.instance());
            SPGestureData.setPassword(activity, null);
        }
    }

    public static void replaceVerify(Activity activity, final boolean force, final SPGestureHolder.OnSPGestureCallback listener) {
        // Runs on the main thread after 100 ms, with the activity carried by the runnable.
        SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(activity) {
            @Override
            public void run() {
                // For example, with expireMills 300000 and 400000 ms elapsed since the stamp, the
                // prompt is forced. A stamp of 0 means no background was recorded, so the prompt
                // is never forced on time alone.
                boolean _force = force || (uid > 0 && expireMills > 0 && SPGestureData.getLastTime() > 0
                        && (System.currentTimeMillis() - SPGestureData.getLastTime()) > expireMills);
                SPGestureHolder.replacePopup(mUserObject, _force, listener);
            }
        }, 100);
    }

    public static void closePopup() {
        SPIntentUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SPGestureHolder.clearPopup();
            }
        }, 0);
    }

    public static boolean isPopuping() {
        return SPGestureHolder.isPopuping();
    }

    public static void stopVerify() {
        uid = 0;
        expireMills = 0;
    }

    public static boolean isEnabled() {
        return uid > 0 && expireMills > 0;
    }

    public static long getExpireMills() {
        return expireMills;
    }

    /**
     * Resets only the stored data; uid and expiry stay as they are, so verification remains
     * enabled.
     */
    public static void clearData(Context context) {
        SPGestureData.setLastTime(0);
        SPGestureData.setPassword(context, null);
    }

    private static void onAppActive(Activity activity, final SPGestureHolder.OnSPGestureCallback listener) {
        Intent intent = activity.getIntent();
        // One-shot skip: an intent carrying this flag bypasses a single foreground check. The flag
        // is then reset so the next return is checked.
        if (null != intent && intent.getBooleanExtra("sp_gesture_disable", false)) {
            intent.putExtra("sp_gesture_disable", false);
            return;
        }

        if (uid > 0) {
            // On this manufacturer's devices any shown popup is dropped before the isPopuping
            // check below.
            if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
                SPGestureHolder.clearPopup();
            }
            // With a prompt already showing, it only reopens fingerprint input after 200 ms
            // instead of building a second prompt.
            if (isPopuping()) {
                SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(activity) {
                    @Override
                    public void run() {
                        SPGestureHolder.openFingerPrint(mUserObject);
                    }
                }, 200);
            } else {
                // Same expiry rule as replaceVerify but without a force flag; a zero stamp never
                // triggers.
                if (expireMills > 0 && (SPGestureData.getLastTime() > 0) && (System.currentTimeMillis() - SPGestureData.getLastTime()) > expireMills) {
                    SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(activity) {
                        @Override
                        public void run() {
                            SPGestureHolder.build(mUserObject, true, listener).popup(mUserObject);
                        }
                    }, 1);
                }
            }
        }
    }

    private static void onAppDeactive(Context context) {
        // Only the first background after a reset records the time; later background events keep
        // it, so elapsed time counts from the first departure. When verification is disabled it
        // stores 0, so no later expiry check fires.
        if (SPGestureData.getLastTime() == 0) {
            SPGestureData.setLastTime((uid > 0 && expireMills > 0) ? System.currentTimeMillis() : 0);
        }
    }

    /**
     * Lazily created singleton bridging lifecycle events to the static handlers; leaving cancels
     * any fingerprint scan before stamping the time.
     */
    public static class GestureTrigger implements SPAppLifecycleHandler.OnAppActivateListener {
        private static GestureTrigger _instance = null;

        private static synchronized GestureTrigger instance() {
            return (null == _instance) ? (_instance = new GestureTrigger()) : _instance;
        }

        private GestureTrigger() {
        }

        @Override
        public void onAppEnterForeround(Activity activity) {
            // Uses the callback stored by the most recent startVerify.
            onAppActive(activity, callback);
        }

        @Override
        public void onAppEnterBackground(Context context) {
            SPGestureHolder.fpCancel();
            onAppDeactive(context);
        }
    }

}
