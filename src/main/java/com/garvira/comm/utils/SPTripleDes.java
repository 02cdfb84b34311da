package com.garvira.comm.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (ECB, PKCS5 padding) with the SDK's fixed key; the cipher text is Base64. Neither
 * method returns null: a failure gives "".
 */
public class SPTripleDes {
    private static final byte[] KEY = "SPortal#3DES@Key!2017-v1".getBytes();

    private static byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
        return cipher.doFinal(data);
    }

    public static String encrypt(String plain) {
        try {
            return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, SPStringUtil.opt(plain).getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    public static String decrypt(String cipher) {
        try {
            return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(SPStringUtil.opt(cipher), Base64.NO_WRAP)), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }
}
