package com.garvira.comm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the log upload: to the gateway's /rest/log/ and to the log host, which stubs/hosts maps to the
// gateway stand-in on this machine, its certificate trusted by this run (on the JVM's TLS, which
// Robolectric's Conscrypt provider would break): by the default socket factory for the log host,
// and by the platform's trust store for the VPN server
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LogUploadTest {

    // whether a message box with that title and text start shows
    private static boolean box(final String title, final String text) throws Exception {
        return Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return null != d && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))
                        && String.valueOf(shadowOf(d).getMessage()).startsWith(text);
            }
        });
    }

    @Test
    public void logUploadedAfterARetry() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(Gateway.certificate());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SPLibBridge.initLibrary(activity);
        com.garvira.PLog.i("a line for the log");
        String log = SPVPNTool.setLogFlush();

        // the log host is not up yet: the retry box
        SPLogUtil.uploadLog(activity, log, "127.0.0.1", 8443, "alice", "T1");
        assertTrue(box("提示", "收集或上传日志失败"));
        Gateway.start(8443);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(box("提示", "日志已上传"));
        assertTrue(new String(GatewayServer.uploads.get("/upload.php")).contains("a line for the log"));
        // the VPN server's certificate is not one the platform trusts: nothing goes to it
        assertFalse(GatewayServer.uploads.containsKey("/rest/log/"));

        // once the platform trusts it, the log goes to the VPN server too
        Gateway.trustedByThePlatform(activity.getFilesDir());
        GatewayServer.uploads.clear();
        SPLogUtil.uploadLog(activity, log, "127.0.0.1", 8443, "alice", "T1");
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return GatewayServer.uploads.containsKey("/upload.php");
            }
        }));
        assertTrue(GatewayServer.uploads.containsKey("/rest/log/"));
    }
}
