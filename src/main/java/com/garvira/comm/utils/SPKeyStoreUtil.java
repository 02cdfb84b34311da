/*
 * Both methods ignore their arguments and return null for any input.
 */
package com.garvira.comm.utils;

public class SPKeyStoreUtil {

    public static String encryptString(String alias, String initialText) {
        return null;
    }

    public static String decryptString(String alias, String cipherText) {
        return null;
    }

}
