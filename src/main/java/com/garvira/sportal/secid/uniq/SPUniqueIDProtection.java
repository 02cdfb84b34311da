/*
 * Tracks the local protection methods for the unique ID: it reports which are configured, resets
 * them, and launches the verification activity. It also keeps a single pending callback matched by
 * request id, which onProtectResult uses to deliver the outcome. The biometrics implementation is
 * reached by reflection, and any failure there is swallowed, so without that class only gesture
 * handling has effect.
 */
package com.garvira.sportal.secid.uniq;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.sdk.app.SPSecIDUniqueActvity;
import com.garvira.sportal.sdk.gesture.SPBiometrics;
import com.garvira.sportal.sdk.gesture.SPGestureData;

import java.lang.reflect.Method;

public class SPUniqueIDProtection {
    
    public final static int FLAG_NONE = 0;
    public final static int FLAG_GESTURE = 0x1;
    public final static int FLAG_FACE_ID = 0x2;
    public final static int FLAG_VOICE_FP = 0x4;
    /**
     * Reported together with RESULT_FAIL when the verification screen cannot be started.
     */
    public final static int FLAG_ALL = 0xFF;

    public final static int RESULT_CREATE  = 1;
    public final static int RESULT_SUCC    = 2;
    public final static int RESULT_FAIL    = 3;
    public final static int RESULT_CANCEL  = 4;
    public final static int RESULT_SWITCH  = 5;
    
    /**
     * Only one request can be pending at a time: each start call replaces the previous id and
     * callback.
     */
    private static long mReqID = 0;
    private static ProtectionCallback   mCallback = null;
    
    /**
     * Any Throwable, including a missing class, is ignored, so the call does nothing when the
     * implementation is absent.
     */
    private static void initialize(Context context) {
        try {
            Class<?> clazz = Class.forName("com.garvira.biometrics.SPBiometricsImpl");
            Method m = clazz.getMethod("initialize", Context.class);
            m.invoke(null, context);
        } catch (Throwable e) {}
    }
    
    public static void reset(Context context, int flags) {
        if ((flags & FLAG_GESTURE) > 0) {
            SPGestureData.setPassword(context, "");
        }
        // For example, flags FLAG_FACE_ID clear "spbm.conf" and call the reflective reset, but
        // leave the gesture password as it is.
        if ((flags & (FLAG_FACE_ID | FLAG_VOICE_FP)) > 0) {
            SPFileUtil.writeObject(context, "spbm.conf", "{}");
            try {
                Class<?> clazz = Class.forName("com.garvira.biometrics.SPBiometricsImpl");
                Method m = clazz.getMethod("reset", Context.class);
                m.invoke(null, context);
            } catch (Throwable e) {}
        }
    }
    
    public static int getConfigFlags(Context context) {
        initialize(context);
        int flags = FLAG_NONE;
        if (SPGestureData.hasPassword(context)) {
            flags |= FLAG_GESTURE;
        }
        if (SPBiometrics.hasFaceID) {
            flags |= FLAG_FACE_ID;
        }
        return flags;
    }
    
    public static void start(Context context, int flags, ProtectionCallback callback) {
        
        initialize(context);
        
        try {
            // The state is cleared before launching and set only after startActivity returns. A
            // failed launch therefore leaves nothing pending, and the callback is called directly
            // instead. The request id is the current time in milliseconds.
            mReqID = 0;
            mCallback = null;
            Intent intent = new Intent(context, SPSecIDUniqueActvity.class);
            intent.putExtra(SPUniqueIDPassActvity.KEY_AUTHREQ_FLAGS, flags);
            long reqid = System.currentTimeMillis();
            intent.putExtra(SPUniqueIDPassActvity.KEY_AUTHREQ_ID, reqid);
            context.startActivity(intent);
            
            mReqID = reqid;
            mCallback = callback;
        } catch (Exception ex) {
            if (ex instanceof ActivityNotFoundException) {
            }
            callback.onProtectionCallback(FLAG_ALL, RESULT_FAIL);
        }
    }
    
    /**
     * Returns false when the id does not match the pending request or nothing is pending. If the
     * callback returns false or throws, it stays pending and can still take a later result. After
     * it accepts one, mCallback is cleared, so any repeat report returns false.
     */
    public static boolean onProtectResult(long reqid, int flag, int result) {
        if (reqid != mReqID || null == mCallback) {
            return false;
        }
        
        try {
            if (!mCallback.onProtectionCallback(flag, result)) {
                return false;
            }
            
            reqid = 0;
            mCallback = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public interface ProtectionCallback {
        boolean onProtectionCallback(int flag, int result);
    }
}
