/*
 * Wraps FingerprintManagerCompat to check for a sensor and enrolled fingerprints, start an
 * authentication and cancel it. All state is static: the authenticating flag gates every
 * FPAuthCallback method, so once cancel clears it, results that arrive later are dropped.
 * cancellationSignal holds the signal of the running authentication, so a new authenticate call or
 * cancel can stop it. Results reach the caller through SPFingerprintCallback.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.garvira.PLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class SPFingerprintUtil {
    private static final String USE_FINGERPRINT = "android.permission.USE_FINGERPRINT";
    /**
     * Passed along with the permission request to SPIntentUtil.requestPermission.
     */
    private static final int FINGERPRINT_PERMISSION_REQUEST_CODE = 0;

    private static CancellationSignal cancellationSignal = null;
    /**
     * Shared by every FPAuthCallback; set by authenticate and cleared by cancel.
     */
    private static AtomicBoolean authenticating = new AtomicBoolean(false);

    public static void requestPermission(Activity activity) {
        SPIntentUtil.requestPermission(activity, new String[]{USE_FINGERPRINT}, FINGERPRINT_PERMISSION_REQUEST_CODE);
    }

    public static boolean isAvailable(Context context) {
        FingerprintManagerCompat fpm = FingerprintManagerCompat.from(context);
        return fpm.isHardwareDetected() && fpm.hasEnrolledFingerprints();
    }

    public static boolean isHardwareDetected(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    public static void authenticate(Context context, SPFingerprintCallback callback) {
        FingerprintManagerCompat fpm = FingerprintManagerCompat.from(context);
        FPAuthCallback cb = new FPAuthCallback(callback);
        // Set before the checks, so a missing sensor or fingerprint reaches the callback too.
        authenticating.set(true);
        if (!fpm.isHardwareDetected()) {
            // Code 0 is not the cancel code, so these messages reach onFPAuthBlocked as they are.
            cb.onAuthenticationError(0, "您的手机没有指纹设备");
        } else if (!fpm.hasEnrolledFingerprints()) {
            cb.onAuthenticationError(0, "您的手机内还没有录入没有指纹，无法进行验证");
        } else {
            if (null != cancellationSignal) {
                // Cancelling the previous signal before replacing it keeps one authentication
                // running; the old request's cancel error is dropped by the cancel check in
                // FPAuthCallback.
                cancellationSignal.cancel();
            }
            cancellationSignal = new CancellationSignal();
            // No CryptoObject is passed, so a success carries no unlocked key, only the match.
            fpm.authenticate(null, 0, cancellationSignal, cb, null);
        }
    }

    public static void cancel() {
        // The flag is cleared before cancelling, so the error the cancel triggers and any later
        // result are ignored.
        authenticating.set(false);
        if (null != cancellationSignal) {
            cancellationSignal.cancel();
        }
        cancellationSignal = null;
    }

    private static class FPAuthCallback extends FingerprintManagerCompat.AuthenticationCallback {

        /**
         * May be null; each forward checks it first.
         */
        private SPFingerprintCallback mCallback = null;

        public FPAuthCallback(SPFingerprintCallback callback) {
            mCallback = callback;
        }

        @Override // Callback from FingerprintManager error
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Every forward in this class requires the flag, so nothing reaches the caller after
            // cancel.
            if (authenticating.get()) {
                PLog.v("onAuthenticationError errMsgId=%d, errString=%s", errMsgId, errString);
                // A cancelled authentication is logged but never forwarded as blocked.
                if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    if (null != mCallback) {
                        mCallback.onFPAuthBlocked(errMsgId, errString);
                    }
                }
            }
        }

        @Override // Callback from FingerprintManager help
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help messages are not forwarded to SPFingerprintCallback.
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override // Callback from FingerprintManager success
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            if (authenticating.get()) {
                if (null != mCallback) {
                    mCallback.onFPAuthSucceeded();
                }
            }
        }

        @Override // Callback from FingerprintManager failed
        public void onAuthenticationFailed() {
            if (authenticating.get()) {
                if (null != mCallback) {
                    mCallback.onFPAuthFailed("指纹验证失败");
                }
            }
        }

    }
}
