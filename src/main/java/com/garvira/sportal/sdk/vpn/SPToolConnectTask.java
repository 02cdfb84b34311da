/*
 * Probes one URL through the native bridge and reports the measured delay to a callback; one task
 * is created per URL, and the tasks share a countdown counter. Each instance runs twice. The first
 * run, while mResult is still null, performs the probe, formats the text and reposts itself
 * through SPIntentUtil.runOnMainThread. The second run delivers the result and, when the shared
 * counter reaches zero, sends a final callback with two empty strings.
 */
package com.garvira.sportal.sdk.vpn;

import android.text.TextUtils;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SPToolConnectTask implements Runnable {

    private AtomicInteger mCounter;
    private String mUrl;
    private SPMessageCallbackEx mCallback;
    /**
     * Null until the probe finishes; once it is set, run takes the delivery branch.
     */
    private String mResult;

    public SPToolConnectTask(AtomicInteger cnt, String url, SPMessageCallbackEx callback) {
        this.mCounter = cnt;
        this.mUrl = url;
        this.mCallback = callback;
        this.mResult = null;
    }

    @Override
    public void run() {
        String strSecond = " 秒";
        String strFail = "失败";
        if (SPApplication.isLocale_En()) {
            strSecond = " s";
            strFail = "Error";
        }

        if (null == mResult) {
            JSONObject paramsJson = new JSONObject();
            SPJSONUtil.put(paramsJson, "url", mUrl);

            SPMsgRspEmpty rsp = SPLibBridge.exeCmdEx("tools_probe_connect", paramsJson);
            if (0 == rsp.errcode) {
                long delay = rsp.json.optLong("delay");
                // The delay is split into whole thousands and a three-digit remainder: 1500 gives
                // "1.500 秒", 2000 gives "2 秒", and 0 or less gives the failure text.
                if (delay > 0L) {
                    mResult = "" + (delay / 1000);
                    delay %= 1000;
                    if (delay > 0) {
                        mResult += String.format(Locale.ENGLISH, ".%03d", delay);
                    }
                    mResult += strSecond;
                } else {
                    mResult = strFail;
                }
            } else {
                // A failing call shows the bridge's message, or the failure text when that message
                // is empty.
                mResult = TextUtils.isEmpty(rsp.errmsg) ? strFail : rsp.errmsg;
            }

            mResult = SPStringUtil.opt(mResult);
            SPIntentUtil.runOnMainThread(this, 1L);
        } else {
            try {
                // Callback exceptions are swallowed so the counter is still decremented.
                mCallback.onMessageCallback(mUrl, mResult);
            } catch (Exception ex) {
            }

            if (0 ==  mCounter.decrementAndGet()) {
                try {
                    mCallback.onMessageCallback("", "");
                } catch (Exception ex) {
                }
            }
        }
    }
}
