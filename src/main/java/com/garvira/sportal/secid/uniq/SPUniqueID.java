/*
 * Static entry point for device unique-ID registration, built around one shared SPUniqueIDTerm.
 * authDevice creates that term on first use and loads its cache. On later calls it returns the
 * cached access token if the term is validated; otherwise it sends a registration request carrying
 * the stored token, the GUID, a device fingerprint and the caller's properties. A successful reply
 * updates the term, records the server address, stores the cache and reports the token. The term's
 * key also drives the SM4 buffer encryption helpers.
 */
package com.garvira.sportal.secid.uniq;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Properties;

public class SPUniqueID {

    /**
     * Null until the first authDevice call, so isValidated, resetSession and the buffer helpers do
     * nothing useful before it.
     */
    private static SPUniqueIDTerm   mUniqIDTerm = null;

    public static void requestPermissions(Activity activity, int requestCode) {
        SPIntentUtil.requestPermission(activity, new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }, requestCode);
    }
    
    public static boolean isValidated() {
        return null != mUniqIDTerm && mUniqIDTerm.isValidated();
    }
    
    public static void dumpSession() {
        if (null != mUniqIDTerm) {
            PLog.v("[UNIQ_ID] server=%s:%d,\nguid=%s",
                mUniqIDTerm.svr_host, mUniqIDTerm.svr_port,
                mUniqIDTerm.dev_guid);
        }
    }
    
    public static void resetSession(Context context) {
        if (isValidated()) {
            // The cleaned state is stored straight away so that the cached copy matches the state
            // in memory.
            mUniqIDTerm.cleanup(false);
            mUniqIDTerm.storeCache(context);
        }
    }
    
    public static void authDevice(
            Context context,
            String host, int port,
            Properties props,
            Callback callback) {
        SPLibBridge.initLibrary(context);
        SPApplication.setAppContext(context);

        // The first call in a process always goes to the server, even when the cache it has just
        // loaded is valid. Only later calls can take the cached-token shortcut.
        if (null == mUniqIDTerm) {
            mUniqIDTerm = new SPUniqueIDTerm();
            mUniqIDTerm.loadCache(context);
        } else if (mUniqIDTerm.isValidated()) {
            // On success the errmsg argument carries the access token.
            fireResponse(callback, 0, mUniqIDTerm.access_token, "");
            return;
        }
        
        AuthRequest authReq = new AuthRequest();
        authReq.context = context;
        authReq.host = host;
        authReq.port = port;
        authReq.params = props;
        authReq.callback = callback;
        performAuthRequest(authReq);
    }
    
    public static byte[] bufferEncrypt(byte[] plain) {
        return bufferEncryptOrDecrypt(true, plain);
    }
    
    public static byte[] bufferDecrypt(byte[] crypto) {
        return bufferEncryptOrDecrypt(false, crypto);
    }
    
    private static class AuthRequest {
        public Context context;
        public String host;
        public int port;
        public Properties params;
        public Callback callback;
    }
    
    private static void performAuthRequest(final AuthRequest authReq) {
        GatewayReq msgreq = new GatewayReq(0);
        
        msgreq.msgid = GatewayBroker.SP_MSGID_SECID_UNIQ_REGIST;
        msgreq.data.put("access_token", SPStringUtil.opt(mUniqIDTerm.access_token));
        msgreq.data.put("dev_guid", SPStringUtil.opt(mUniqIDTerm.dev_guid));
        
        // device signature
        msgreq.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(authReq.context));
        
        // client device information
        msgreq.data.putProperties(authReq.params);
        
        GatewayBroker.request(msgreq, authReq.host, authReq.port, authReq.host,
            new GatewayBroker.BrokerCallback() {
                @Override
                public void onGatewayBrokerRsp(GatewayRsp msgrsp) {
                    if (0 == msgrsp.errcode) {
                        // The host and port are set after fromBrokerJSON, so the values the caller
                        // requested with are the ones stored.
                        mUniqIDTerm.fromBrokerJSON(msgrsp.json);
                        mUniqIDTerm.svr_host = authReq.host;
                        mUniqIDTerm.svr_port = authReq.port;
                        
                        mUniqIDTerm.storeCache(authReq.context);
                        // On success errcode is 0, errmsg holds the access token and hintText
                        // holds the server's hint. On failure the server's errcode and errmsg are
                        // passed with an empty hint.
                        fireResponse(authReq.callback, 0, mUniqIDTerm.access_token, 
                            mUniqIDTerm.hint_text);
                    } else {
                        fireResponse(authReq.callback, msgrsp.errcode, msgrsp.errmsg, "");
                    }
                }
            });
    }
    
    private static byte[] bufferEncryptOrDecrypt(boolean enc, byte[] inbuf) {
        // Returns an empty array rather than null when no term or key exists.
        if (null == mUniqIDTerm || TextUtils.isEmpty(mUniqIDTerm.key)) {
            return new byte[0];
        }
        
        return SPUniqueIDUtil.sm4ecbEncrypt(enc, inbuf, mUniqIDTerm.key);
    }
    
    /**
     * Receives both outcomes despite its name: errcode 0 means success.
     */
    public static interface Callback {
        void onSecIDUniqueAuthError(int errcode, String errmsg, String hintText);
    }
    
    private static void fireResponse(final Callback callback,
            final int errcode, final String errmsg, final String hintText) 
    {
        // A null callback is ignored. Otherwise the callback is handed to
        // SPIntentUtil.runOnMainThread, on both the cached and the network paths.
        if (null != callback) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSecIDUniqueAuthError(errcode, errmsg, hintText);
                }
            }, 10);
        }
    }
    
}
