/*
 * Robolectric tests that drive the SDK's tool calls, its loopback proxy, the download popup, the
 * crash handler, the SSO robot, the connection list and the app-change listeners against a local
 * gateway server and small throwaway HTTP servers. Before each test, setUp starts that gateway on
 * the configured VPN port and keeps the port it reports, and the tests build their URLs from it.
 * Blocking SDK calls go through Worker.call, so they run off the main thread while the main looper
 * keeps delivering what the SDK posts. Results that arrive later are polled with Worker.until
 * rather than awaited.
 */
package com.garvira.sportal.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.garvira.comm.app.SPAppReceiver;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.net.SPHttpDownloadPopup;
import com.garvira.comm.utils.SPErrorHandler;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.deprecated.SPLoginActivityV1;
import com.garvira.sportal.sdk.robot.SPSSOItem;
import com.garvira.sportal.sdk.robot.SPSSORobot;
import com.garvira.sportal.service.PortalSession;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the tool calls and helpers a host app uses, against the stand-ins and HTTP servers on this machine
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The port Gateway.start reports as bound; every URL aimed at the local gateway is built from
     * it, not from the configured vpn_port.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        // Gateway.start also initialises the SDK's native bridge and waits until its proxy
        // answers, so each test starts with a reachable proxy.
        port = Gateway.start(SPortalConf.load(app).vpn_port);
    }

    // an HTTP server on this machine answering every request with body, announcing length bytes
    private static int httpServer(final String body, final int length) throws Exception {
        // Port 0 lets the system pick a free port, so several of these servers can run in one test
        // without clashing.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The announced length need not match the body: httpServer("short", 1000) promises
            // 1000 bytes but sends 5, so the exchange closes early and the client sees a truncated
            // transfer.
            exchange.sendResponseHeaders(200, length);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * Reads byte by byte until end of stream and decodes the bytes as UTF-8; it is meant only for
     * the short bodies these servers send.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void vpnToolCalls() throws Exception {
        // Level 3 is Android's Log.DEBUG, which the diagnose report is expected to name "debug".
        SPVPNTool.setLogcatLevel(3);
        assertTrue(SPVPNClient.diagnose(app, true).contains("\"log_level_name\":\"debug\""));
        PortalSession.setVpnAddress("127.0.0.1", port, "", true);
        // The new address is not readable at once, so the check polls until getVpnAddress returns
        // host:port.
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return ("127.0.0.1:" + port).equals(SPVPNTool.getVpnAddress());
            }
        }));

        // Run on a worker because the SDK refuses network calls on the main thread; the assert
        // expects the card certificate's subject CN to be TFCard.
        SPX509Info card = Worker.call(new Callable<SPX509Info>() {
            public SPX509Info call() {
                return SPVPNTool.getTFCertInfo("123456", "app", "container");
            }
        });
        assertEquals("TFCard", card.subject_cn);
        assertTrue(Worker.call(new Callable<Boolean>() {
            public Boolean call() {
                return SPVPNTool.getTFKeyCertSign("123456", "app", "container", "", new JSONObject());
            }
        }));

        final HashMap<String, String> delays = new HashMap<>();
        // up points at the local gateway, which listens; down points at loopback port 1, where
        // nothing listens, so its probe must fail.
        final String up = "http://127.0.0.1:" + port, down = "http://127.0.0.1:1";
        SPVPNTool.probeConnectivity(Arrays.asList(up, down), new SPMessageCallbackEx() {
            public void onMessageCallback(String url, String result) {
                delays.put(url, result);
            }
        });
        // each URL's result, then the batch's end ("", "")
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return delays.containsKey("");
            }
        }));
        // A reachable URL reports seconds with an optional three-digit fraction, e.g. "0.012 秒" or
        // "1 秒"; the result itself is the failure message.
        assertTrue(delays.get(up), delays.get(up).matches("\\d+(\\.\\d{3})? 秒"));
        assertTrue(delays.get(down), delays.get(down).startsWith("无法连接"));
    }

    @Test
    public void trafficThroughTheLoopbackProxy() throws Exception {
        // The announced length equals the body's, so this server always completes its response.
        final int web = httpServer("hello", 5);
        assertEquals(SPLibBridge.getProxyPort(), SPVPNClient.getProxyPort());
        assertFalse(SPVPNClient.isNetHooking());
        String viaProxy = Worker.call(new Callable<String>() {
            public String call() throws Exception {
                // getPage on a localhost URL is expected to go through the SDK's loopback proxy
                // and return the body unchanged.
                return SPHttpClient.getPage("http://localhost:" + web + "/a");
            }
        });
        assertEquals("hello", viaProxy);
        String viaProxyUrl = Worker.call(new Callable<String>() {
            public String call() throws Exception {
                // The URL that getProxyUrl returns is opened with the plain JDK client and must
                // yield the same body.
                return read(new URL(SPHttpClient.getProxyUrl("http://127.0.0.1:" + web + "/b")).openStream());
            }
        });
        assertEquals("hello", viaProxyUrl);
        // a page whose connection breaks off midway comes back empty, not cut short
        final java.net.ServerSocket broken = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (java.net.Socket s = broken.accept()) {
                // One read consumes the request before the reply, so the client is not still
                // writing when the reply arrives.
                s.getInputStream().read(new byte[4096]);
                // One 5-byte chunk and no terminating zero-length chunk; the socket then closes,
                // leaving the chunked body incomplete.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        // The expected result is "" rather than "hello": a body that ends early is dropped, not
        // returned in part.
        assertEquals("", Worker.call(new Callable<String>() {
            public String call() throws Exception {
                return SPHttpClient.getPage("http://localhost:" + broken.getLocalPort() + "/c");
            }
        }));
        // the proxy refuses a CONNECT it cannot make
        try {
            SPVPNClient.sconnect("127.0.0.1", 1, 2000);
            // Reached only if sconnect returns normally; only an IOException lets the test pass.
            assertTrue("connected", false);
        } catch (java.io.IOException expected) {
        }
    }

    /**
     * Waits until the latest dialog is either closed (download done) or shows the failure text,
     * then returns it. The result of until is ignored, so after 30 s the latest dialog is returned
     * whatever its state, and it may be null.
     */
    private AlertDialog progress() throws Exception {
        Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return null != d && (!d.isShowing() || String.valueOf(shadowOf(d).getMessage()).equals("下载失败"));
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void downloadWithProgressThenInstall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String apk = SPFileUtil.getSdCardPath() + "/secdownloads/app.apk";
        // The failure callback is null, so a failure here would only show in the dialog.
        SPHttpDownloadPopup.download(activity, "http://127.0.0.1:" + port + "/apps/sportal.apk", apk, true, null);
        assertFalse(progress().isShowing());
        // 4096 bytes is the size the test expects for the gateway's sportal.apk.
        assertEquals(4096, new File(apk).length());
        // getNextStartedActivity removes the intent from the shadow's queue, so a later check in
        // this test would not see it again.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // the task alone, with no one listening
        final File quiet = new File(SPFileUtil.getSdCardPath() + "/secdownloads/quiet.apk");
        // No listener is given, so completion can only be seen by polling the file's length.
        com.garvira.comm.net.SPHttpDownloadTask.execute("http://127.0.0.1:" + port + "/apps/sportal.apk", quiet.getPath(), null);
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return 4096 == quiet.length();
            }
        }));

        // a download cut short
        final boolean[] failed = {false};
        // The server announces 1000 bytes but sends 5, so the download breaks off, and the
        // Runnable records that the failure callback ran.
        SPHttpDownloadPopup.download(activity, "http://127.0.0.1:" + httpServer("short", 1000) + "/x.apk", apk, true, new Runnable() {
            public void run() {
                failed[0] = true;
            }
        });
        AlertDialog dialog = progress();
        assertEquals("下载失败", String.valueOf(shadowOf(dialog).getMessage()));
        dialog.dismiss();
        // failed is checked only after the dialog is dismissed and the main looper has run
        // everything posted to it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(failed[0]);
    }

    @Test
    public void crashDumpWrittenAndSent() throws Exception {
        // the handler the app had before still ends the process
        final List<Throwable> before = new ArrayList<>();
        // A recording handler is installed first so that SPErrorHandler captures it as the prior
        // handler; the recording stands in for the process ending.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.add(e));
        Thread.setDefaultUncaughtExceptionHandler(SPErrorHandler.instance());
        // Called directly on the test thread, so nothing actually crashes; before.get(0) below
        // throws if the call did not reach the prior handler.
        SPErrorHandler.instance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals("boom", before.get(0).getMessage());
        assertTrue(new String(SPFileUtil.readFile(SPFileUtil.getSdCardPath() + "/sp_error.txt")).contains("boom"));
        // The gateway records uploads by request path, which is why the poll below looks for
        // /rest/log/crash.
        SPErrorHandler.commitError(app, "http://127.0.0.1:" + port + "/rest/log/crash", "t1");
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return GatewayServer.uploads.containsKey("/rest/log/crash");
            }
        }));
        assertTrue(new String(GatewayServer.uploads.get("/rest/log/crash")).contains("boom"));
    }

    @Test
    public void ssoRobotFillsTheFormAndPresses() throws Exception {
        SPSSOItem item = new SPSSOItem();
        item.activityClsName = SPLoginActivityV1.class.getName();
        item.inputs = new HashMap<>();
        // inputs maps view resource names to the text the robot types; button names the view it
        // presses.
        item.inputs.put("sportal_login_edit_username", "alice");
        item.inputs.put("sportal_login_edit_password", "alice123");
        item.button = "sportal_login_btn_login";
        SPSSORobot.instance().start(Arrays.asList(item));
        // The activity is built after start, so the robot sees it come up and fills the form.
        final SPLoginActivityV1 screen = Robolectric.buildActivity(SPLoginActivityV1.class).setup().get();
        assertEquals("alice", ((EditText) SPResourseKit.findViewByName(screen.getWindow().getDecorView(), "sportal_login_edit_username")).getText().toString());
        // The press is observed only as the login screen finishing.
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        }));
        // instance() is shared across tests, so it is started again with null once this test is
        // done.
        SPSSORobot.instance().start(null);
    }

    @Test
    public void openConnectionsListed() throws Exception {
        java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // Opening a real loopback TCP pair guarantees that at least one established connection
        // exists to be listed.
        java.net.Socket client = new java.net.Socket("127.0.0.1", server.getLocalPort());
        boolean listed = false;
        for (com.garvira.sportal.entry.SPNetItemInfo item : com.garvira.sportal.entry.SPNetItemInfo.loadNetConnList(app, false)) {
            // The client side's remote port is the server's port; |= keeps the flag true once any
            // entry matches.
            listed |= item.rem_port == server.getLocalPort() && item.state == com.garvira.sportal.entry.SPNetItemInfo.STATE_TCP_ESTABLISHED;
        }
        assertTrue(listed);
        client.close();
        server.close();
    }

    @Test
    public void appInstallsReachTheListeners() {
        final List<String> seen = new ArrayList<>();
        // the misc service watches installs while it runs
        Robolectric.buildService(com.garvira.comm.app.SPMiscService.class).create();
        // a listener that is told once and then removes itself
        SPAppReceiver.addListener(new SPAppReceiver.OnAppChangedListener() {
            public int getAction() {
                return SPAppReceiver.ACTION_APP_ADDED;
            }

            public void onAppChanged(int action, String pkgname) {
                SPAppReceiver.removeListener(this);
            }
        });
        SPAppReceiver.addListener(new SPAppReceiver.OnAppChangedListener() {
            public int getAction() {
                return SPAppReceiver.ACTION_APP_ADDED;
            }

            public void onAppChanged(int action, String pkgname) {
                seen.add(action + " " + pkgname);
            }
        });
        // The package name travels in the package: URI, and the second listener should receive it
        // as pkgname.
        app.sendBroadcast(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.example.oa")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A single entry proves exactly one delivery; the leading 1 is the action value that
        // listener received for ACTION_APP_ADDED.
        assertEquals("[1 com.example.oa]", seen.toString());
    }
}
