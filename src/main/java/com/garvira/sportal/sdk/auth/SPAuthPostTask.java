/*
 * Chains steps: when execute returns true, the next step, if set, is posted to the main thread.
 */
package com.garvira.sportal.sdk.auth;

import com.garvira.comm.utils.SPIntentUtil;

public abstract class SPAuthPostTask implements Runnable {
    public SPAuthPostTask next = null;

    @Override
    public void run() {
        if (execute() && null != next) {
            SPIntentUtil.runOnMainThread(next, 1L);
        }
    }

    protected abstract boolean execute();
}
