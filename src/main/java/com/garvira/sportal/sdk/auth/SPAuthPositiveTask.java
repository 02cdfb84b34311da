/*
 * Pairs a button label with the action that clicking it runs.
 */
package com.garvira.sportal.sdk.auth;

public abstract class SPAuthPositiveTask implements Runnable {
    public CharSequence mText = null;

    public SPAuthPositiveTask(CharSequence text) {
        mText = text;
    }
}
