/*
 * Exercises the single-page V1 login activity and the static V1 SDK client under Robolectric
 * against the gateway started on the configured port. open() waits until the auth server label is
 * filled, or until the login button is enabled again with an alert. loginAs types the credentials
 * and returns the newest alert's message, or null if none was ever shown. The SDK tests go through
 * SPSDKClientV1's listener callbacks, the app updater's dialog and the install intent, then log
 * out and wait for the session to end. Tests that change PortalSession's address or
 * GatewayServer's portal data restore them in finally.
 */
package com.garvira.sportal.sdk.deprecated;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.sdk.app.SPSecAppUpdater;
import com.garvira.sportal.service.PortalSession;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the legacy V1 login screen and static SDK against the gateway that sportal.conf names (on the
// JVM's TLS, which Robolectric's Conscrypt provider would break)
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LegacyLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SPLoginActivityV1 activity;

    @Before
    public void setUp() throws Exception {
        // The gateway listens on the port sportal.conf names, so the screen reaches it with no
        // host typed.
        Gateway.start(SPortalConf.load(app).vpn_port);
    }

    private <T> T view(String name) {
        // Searches the whole window, since the V1 screen has a single page.
        return (T) SPResourseKit.findViewByName(activity.getWindow().getDecorView(), name);
    }

    // the screen, once it shows the gateway's auth servers (or its failure)
    private void open() throws Exception {
        activity = Robolectric.buildActivity(SPLoginActivityV1.class).setup().get();
        Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                // && binds before ||, so either branch ends the wait. An enabled button with an
                // alert is the failed portal fetch, and a non-empty server label is the successful
                // one.
                return ((Button) view("sportal_login_btn_login")).isEnabled() && null != ShadowAlertDialog.getLatestAlertDialog()
                        || ((TextView) view("sportal_login_txt_authsvr")).getText().length() > 0;
            }
        });
        Worker.settle();
    }

    private String loginAs(String user, String password) throws Exception {
        ((EditText) view("sportal_login_edit_username")).setText(user);
        ((EditText) view("sportal_login_edit_password")).setText(password);
        ((Button) view("sportal_login_btn_login")).performClick();
        // The latest alert is whatever was created last in the run, so a box left over from open()
        // would be returned as if the login had failed.
        Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() || null != ShadowAlertDialog.getLatestAlertDialog();
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getMessage() is turned into a string without a null check, so the box must carry a
        // message.
        return null != dialog ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void loginThroughTheScreen() throws Exception {
        open();
        assertEquals("本地认证", ((TextView) view("sportal_login_txt_authsvr")).getText().toString());
        ((android.widget.CheckBox) view("sportal_login_chk_remmeber")).performClick();
        // Null here means the login finished without any alert.
        assertEquals(null, loginAs("hank", "hank123"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("hank", shadowOf(activity).getResultIntent().getStringExtra("vpn_username"));
        // The session singleton reports logged in once the screen finishes.
        assertTrue(PortalSession.instance(app).isLogin());
        // remembered for the next start
        assertEquals("hank", app.getSharedPreferences("sportal", 0).getString("username", ""));
    }

    @Test
    public void certificateFileLogin() throws Exception {
        // The key store is written under the SD card path, and only its bare file name is typed
        // into the certificate field below.
        File p12 = new File(SPFileUtil.getSdCardPath(), "certuser.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "u",
                "-keyalg", "RSA", "-dname", "CN=certuser", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "certpass", "-keypass", "certpass").start();
        assertEquals(0, keytool.waitFor());
        open();
        ((TextView) view("sportal_login_txt_authsvr")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The chooser is dismissed and the shadow's record is reset, so loginAs cannot take the
        // list dialog for a login result.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        ((TextView) view("sportal_login_txt_certfile")).setText("certuser.p12");
        // The user name is left empty; the session check below shows it is taken from the
        // certificate's CN.
        assertEquals(null, loginAs("", "certpass"));
        assertEquals("certuser", PortalSession.instance(app).me().username);
    }

    @Test
    public void wrongPasswordLeavesTheFormUsable() throws Exception {
        open();
        // A wrong password returns the gateway's refusal text, and the button is enabled again for
        // another try.
        assertEquals("用户名或密码错误", loginAs("alice", "nope"));
        assertTrue(((Button) view("sportal_login_btn_login")).isEnabled());
    }

    @Test
    public void portalFetchFailureEndsTheBusyState() throws Exception {
        Robolectric.buildActivity(SPLoginActivityV1.class).setup();
        int port = SPortalConf.load(app).vpn_port;
        // Points the session at the next port, where nothing is expected to listen, so open() ends
        // through the failed-fetch branch.
        PortalSession.setVpnAddress("127.0.0.1", port + 1, "");
        try {
            open();
        } finally {
            // The address goes back even if open() throws, so the later tests reach the gateway.
            PortalSession.setVpnAddress("127.0.0.1", port, "");
        }
        assertTrue(null != ShadowAlertDialog.getLatestAlertDialog());
        // The form is usable again after the failure.
        assertTrue(((EditText) view("sportal_login_edit_username")).isEnabled());
    }

    @Test
    public void carrierRestrictionRefusesTheLogin() throws Exception {
        open();
        // Set after open(), so only the login task's own fetch sees the restriction.
        GatewayServer.data.optJSONObject("portal").put("terminal_line_type", 0x01);
        try {
            // the portal is fetched again with the login
            String msg = Worker.call(new Callable<String>() {
                public String call() {
                    // Runs the task directly with no activity; its return value is the error text.
                    return new SPLoginTaskV1(app, null, "", "", "alice", "alice123", "", null, null).login();
                }
            });
            // Only the bracketed code at the start of the text is checked.
            assertTrue(msg, msg.startsWith("[0F000011]"));
        } finally {
            GatewayServer.data.optJSONObject("portal").put("terminal_line_type", 0);
        }
    }

    // no settings given: the login takes sportal.conf's, which name the gateway but no account
    @Test
    public void sdkLoginWithoutSettingsTakesSportalConf() throws Exception {
        // The one-slot array lets the anonymous listener hand the text back to the test.
        final String[] text = new String[1];
        SPSDKClientV1.login(app, (Properties) null, new SPSDKClientV1.OnSPortalListener() {
            public void onSPortalMessage(int msgid, String msg) {
                text[0] = msg;
            }
        });
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return null != text[0];
            }
        }));
        // Passes whenever that code is absent from the text, whatever else the text holds.
        assertFalse(text[0], text[0].contains("0F000009"));
    }

    @Test
    public void sdkLoginThenLogout() throws Exception {
        final Object[] result = new Object[1];
        Properties p = new Properties();
        // Settings name the host, port and account explicitly, in contrast to the null settings in
        // the test above.
        p.setProperty("vpn_host", "127.0.0.1");
        p.setProperty("vpn_port", String.valueOf(SPortalConf.load(app).vpn_port));
        p.setProperty("auth_username", "alice");
        p.setProperty("auth_password", "alice123");
        SPSDKClientV1.login(app, p, new SPSDKClientV1.OnSPortalListener() {
            public void onSPortalMessage(int msgid, String msg) {
                result[0] = msgid;
            }
        });
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return null != result[0];
            }
        }));
        // 0 is the msgid expected for a successful login.
        assertEquals(0, result[0]);
        // The login left two entries in the service list.
        assertEquals(2, SPSDKClientV1.getServiceList().size());

        // the gateway's app list has a newer build: offered in a dialog
        SPSecAppUpdater.check(Robolectric.buildActivity(Activity.class).setup().get(), "sportal");
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return null != dialog && "发现更新 SPortal".equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        }));
        assertEquals("新版本：修复若干问题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // downloaded over https from the gateway (its certificate trusted by this run), then installed
        Gateway.trustedByThePlatform(app.getFilesDir());
        // The positive button accepts the update; the download then has to end in an install
        // intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(app).peekNextStartedActivity();
                return null != next && Intent.ACTION_INSTALL_PACKAGE.equals(next.getAction());
            }
        }));

        // Logout ends asynchronously, so it is awaited through the session flag.
        SPSDKClientV1.logout();
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return !PortalSession.instance(app).isLogin();
            }
        }));
    }
}
