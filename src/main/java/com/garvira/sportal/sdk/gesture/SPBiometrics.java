/*
 * Keeps a static registry from biometric type name to a provider, filled by registMetric and read
 * by the start and validated methods. startFaceID and startVoiceFingerprint look up the provider
 * for their type and pass it the activity, the type name, that type's fixed request code and the
 * caller's reqID. They return false without calling anything when no provider is registered, so
 * registMetric must run before they can start a check.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class SPBiometrics {

    public static final String TYPE_FACE_ID = "FaceID";
    public static final String TYPE_VOICE_FINGERPRINT = "VoiceFingerprint";


    public static final int REQ_CODE_FACE_ID = 36031;

    public static final int REQ_CODE_VOICE_FINGERPRINT = 36032;

    /**是否开启人脸识别功能*/
    public static boolean hasFaceID = false;   //启用刷脸

    /**
     * Created on the first registration and null until then, which is why both validated checks
     * test it before the lookup.
     */
    private static Map<String, SPBiometricsInf> metrics = null;

    /**
     * True only when a non-null provider is stored under the face type; registering null under a
     * type therefore still reads as not validated.
     */
    public static boolean isFaceIDValidated() {
        return null != metrics && null != metrics.get(SPBiometrics.TYPE_FACE_ID);
    }

    public static boolean isVoiceFingerprintValidated() {
        return null != metrics && null != metrics.get(SPBiometrics.TYPE_VOICE_FINGERPRINT);
    }

    public static boolean startFaceID(Activity activity, long reqID) {
        if (isFaceIDValidated()) {
            return metrics.get(SPBiometrics.TYPE_FACE_ID).startMetric(activity, SPBiometrics.TYPE_FACE_ID, REQ_CODE_FACE_ID, reqID);
        }
        return false;
    }

    public static boolean startVoiceFingerprint(Activity activity, long reqID) {
        if (isVoiceFingerprintValidated()) {
            return metrics.get(SPBiometrics.TYPE_VOICE_FINGERPRINT).startMetric(activity, SPBiometrics.TYPE_VOICE_FINGERPRINT, REQ_CODE_VOICE_FINGERPRINT, reqID);
        }
        return false;
    }

    /**
     * A later registration under the same type replaces the earlier provider.
     */
    public synchronized static void registMetric(SPBiometricsInf metric, String type) {
        if (null == metrics) {
            metrics = new HashMap<>();
        }
        metrics.put(type, metric);
    }
}
