/*
 * Persists gesture-lock data in a private SharedPreferences file: a hashed password, a face-auth
 * flag and a face id. It also holds an in-memory face id cache and the lasttime stamp that
 * SPGestureControl uses for expiry. lasttime is not persisted, so it is 0 in each new process. The
 * ARG and DATA constants are argument keys and page modes for callers.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvira.comm.utils.SPStringUtil;

public class SPGestureData {

    private final static String DATA_NAME = "sportal_gesture";
    private final static String KEY_PASSW = "password";
    private final static String KEY_FACE_AUTH = "face_auth_on";
    public final static String KEY_FACE_ID = "face_id";

    public final static String ARG_PAGE = "arg_page";
    public final static String ARG_METHOD = "method";
    public final static String ARG_FACE_ID = "face_id";
    public final static String ARG_IS_REGISTER = "is_register";

    public final static int DATA_GUIDE = 0;       //引导页，不要求
    public final static int DATA_COMPARE = 1;     //手势比较
    public final static int DATA_REGISTER = 2;    //手势注册

    public volatile static String face_id = "";


    /**
     * Milliseconds of the last background stamp, where 0 means none; held in memory only.
     */
    private static long lasttime = 0;

    /**
     * Wipes every stored key, including the password and face id, but leaves the in-memory face_id
     * and lasttime untouched.
     */
    public static void cleanSp(Context context) {
        SharedPreferences sp = context.getSharedPreferences(DATA_NAME,
                Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }

    public static boolean hasPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences(DATA_NAME,
                Context.MODE_PRIVATE);
        // Any non-empty stored value counts as a set password, whichever hash scheme wrote it.
        return SPStringUtil.opt(sp.getString(KEY_PASSW, "")).length() > 0;
    }


    public static boolean hasFaceAuth(Context context) {
        SharedPreferences sp = context.getSharedPreferences(DATA_NAME,
                Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_FACE_AUTH, false);
    }

    public static void setFaceAuth(Context context, boolean isFaceAuth) {
        SharedPreferences sp = context.getSharedPreferences(DATA_NAME,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_FACE_AUTH, isFaceAuth).apply();
    }

    /**
     * When not registering it reuses the memory cache, then the stored value, and only if both are
     * empty generates and stores a new one. Registering always generates a new id and overwrites
     * the stored one. A generated id looks like face_id@12345 when the clock reads 12345 ms.
     */
    public static String getFaceId(Context context, boolean isRegister) {
        String face_id = "";
        if (!isRegister) {
            face_id = SPGestureData.face_id;
            if (TextUtils.isEmpty(face_id)) {
                face_id = context.getSharedPreferences(DATA_NAME,
                        Context.MODE_PRIVATE).getString(KEY_FACE_ID, "");
                if (TextUtils.isEmpty(face_id)) {
                    face_id = KEY_FACE_ID + '@' + System.currentTimeMillis();
                    context.getSharedPreferences(DATA_NAME,
                            Context.MODE_PRIVATE).edit().putString(KEY_FACE_ID, face_id).apply();
                }
            }
        } else {
            face_id = KEY_FACE_ID + '@' + System.currentTimeMillis();
            context.getSharedPreferences(DATA_NAME,
                    Context.MODE_PRIVATE).edit().putString(KEY_FACE_ID, face_id).apply();
        }
        SPGestureData.face_id = face_id;
        return face_id;
    }

    /**
     * Empty or null input returns false without reading preferences. Otherwise it compares against
     * the current gestureEncrypt form first, then against double MD5 for values stored by the
     * older scheme. A match on the older form does not rewrite the stored value.
     */
    public static boolean validatePassword(Context context, String passw) {
        String passDatabase = "";
        String pass2Md5 = "";
        String passSha256Md5 = "";
        if (!TextUtils.isEmpty(passw)) {
            SharedPreferences sp = context.getSharedPreferences(DATA_NAME,
                    Context.MODE_PRIVATE);
            //匹配新算法
            passDatabase = sp.getString(KEY_PASSW, "");
            passSha256Md5 = SPStringUtil.gestureEncrypt(passw);
            if (passDatabase.equals(passSha256Md5)) return true;

            //匹配老算法
            pass2Md5 = SPStringUtil.md5(SPStringUtil.md5(passw));
            if (passDatabase.equals(pass2Md5)) return true;
        }
        return false;
    }

    /**
     * Null or empty input removes the key, so hasPassword turns false; otherwise only the
     * gestureEncrypt form is stored. apply writes asynchronously.
     */
    public static void setPassword(Context context, String passw) {
        SharedPreferences.Editor sp = context.getSharedPreferences(DATA_NAME,
                Context.MODE_PRIVATE).edit();
        passw = SPStringUtil.opt(passw);
        if (!TextUtils.isEmpty(passw)) {
            //新算法加密储存
            sp.putString(KEY_PASSW, SPStringUtil.gestureEncrypt(passw));
        } else {
            sp.remove(KEY_PASSW);
        }
        sp.apply();
    }

    public static void setLastTime(long time) {
        lasttime = time;
    }

    public static long getLastTime() {
        return lasttime;
    }

}
