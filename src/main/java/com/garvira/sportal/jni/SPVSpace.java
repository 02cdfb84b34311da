/*
 * Static init, start, stop and erase entry points, each with an empty body, so calls have no
 * effect.
 */
package com.garvira.sportal.jni;

import android.content.Context;

public class SPVSpace {

    public static void init(Context context, String passkey) {
    }

    public static void start(String enc_vspace, String dec_vspace) {
    }

    public static void stop() {
    }

    public static void erase() {
    }

}
