/*
 * Receives fingerprint results: a failed try, success, or a blocking error.
 */
package com.garvira.comm.utils;

public interface SPFingerprintCallback {
    void onFPAuthFailed(CharSequence helpString);
    void onFPAuthSucceeded();
    void onFPAuthBlocked(int errMsgId, CharSequence errString);
}
