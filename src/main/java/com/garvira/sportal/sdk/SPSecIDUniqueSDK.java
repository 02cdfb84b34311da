/*
 * Static helpers around SPUniqueID: initialize registers the device with a host and port, and the
 * string pair encrypts UTF-8 text to single-line Base64 and reverses it.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.util.Base64;

import com.garvira.sportal.secid.uniq.SPUniqueID;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class SPSecIDUniqueSDK {

    public static void initialize(Context context, String host, int port) {
        SPUniqueID.authDevice(context, host, port, new Properties(), null);
    }

    public static String stringEncrypt(String plainText) {
        return Base64.encodeToString(SPUniqueID.bufferEncrypt(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Expects Base64 as produced by stringEncrypt; the decrypted bytes are read back as UTF-8.
     */
    public static String stringDecrypt(String cipherText) {
        return new String(SPUniqueID.bufferDecrypt(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
