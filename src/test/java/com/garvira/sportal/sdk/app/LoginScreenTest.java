/*
 * Drives the multi-step login activity under Robolectric against a local gateway started on the
 * port that the app's configuration gives, with the "sportal" preferences wiped before each test.
 * The helpers treat the activity's content view as a ViewFlipper with page 0 for connecting, page
 * 1 for credentials and page 2 for the verify code. They look views up by resource name within one
 * page and poll until a page, an alert message or finishing ends a step. Tests chain open, submit
 * and validate, or click mode and server controls directly, then check the result intent, message
 * text, notifications and the requests sent to the ID app.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;
import java.util.concurrent.Callable;

import stubs.idapp.IdAppActivity;
import stubs.nativelib.Totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the multi-step login screen (SPLoginActivity and its pages) against the gateway sportal.conf names
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    /**
     * The Robolectric application, shared by the configuration load, the preferences, the
     * notification manager and the system-service shadows the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by open() or by a test's own build; every view helper reads through it, so it must
     * be set before any of them runs.
     */
    private SPLoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // The gateway listens on the same port the configuration names, so open() reaches page 1
        // without a host ever being typed.
        Gateway.start(SPortalConf.load(app).vpn_port);
        // Stops a login remembered by an earlier test from making the screen log in by itself;
        // commit writes at once, before any activity is built.
        app.getSharedPreferences("sportal", 0).edit().clear().commit();
    }

    private ViewFlipper pages() {
        // The first child of the window's content frame is taken as the page flipper, so a change
        // in the screen's layout root breaks every helper.
        android.view.ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return (ViewFlipper) content.getChildAt(0);
    }

    private <T> T view(int page, String name) {
        // The cast is unchecked and resolves to whatever type the caller assigns, so a wrong type
        // shows up as a ClassCastException at the call site. The lookup is limited to the given
        // page.
        return (T) SPResourseKit.findViewByName(pages().getChildAt(page), name);
    }

    private int shown() {
        // The index of the displayed page, which is 0, 1 or 2 in these tests.
        return pages().getDisplayedChild();
    }

    private boolean waitFor(Callable<Boolean> done) throws Exception {
        return Worker.until(done);
    }

    // the page shown once the screen settles on it, or a message box
    private void settleOn(final int page) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Finishing or a message box also ends the wait, so a login that completes or
                // fails early does not hang waiting for a page that never comes.
                return shown() == page || activity.isFinishing() || null != message();
            }
        });
        Worker.settle();
    }

    // the text of the message box on top, if one shows
    private static String message() {
        // Walks the shown dialogs from newest to oldest so the box on top wins. ProgressDialog is
        // an AlertDialog subclass and is skipped, so a busy indicator is never read as a result.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                // String.valueOf turns a missing message into the text "null" rather than a null
                // return, so a box without a message still counts as shown.
                return String.valueOf(shadowOf((AlertDialog) d).getMessage());
            }
        }
        // Null means no alert box is showing; the wait conditions test for exactly this.
        return null;
    }

    private static void dismissAll() {
        // Dismissed dialogs stay in the shadow's list, but message() skips any dialog that is no
        // longer showing, so an old message is not read again.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    private void open() throws Exception {
        // Clears earlier boxes first, so the wait below cannot stop on a stale message.
        dismissAll();
        activity = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        // Page 1 is the credentials page, shown once the screen has connected to the configured
        // gateway.
        settleOn(1);
    }

    private void submit(String user, String password) throws Exception {
        ((EditText) view(1, "sportal_login_edit_username")).setText(user);
        ((EditText) view(1, "sportal_login_edit_password")).setText(password);
        ((Button) view(1, "sportal_login_btn_login")).performClick();
        // Finishing or a message also ends this wait, so each caller checks which of the three
        // happened.
        settleOn(2);
    }

    private void validate(String code) throws Exception {
        // Old boxes are dismissed so the wait below ends only on a message raised by this code.
        dismissAll();
        ((EditText) view(2, "sportal_login_edit_code")).setText(code);
        ((Button) view(2, "sportal_login_btn_validate")).performClick();
        // No page is awaited here: success finishes the activity and refusal shows a box while the
        // screen stays on page 2.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() || null != message();
            }
        });
    }

    @Test
    public void passwordLoginRememberedForTheNextStart() throws Exception {
        open();
        // The label page 1 shows before any server has been picked from the list.
        assertEquals("本地认证", ((TextView) view(1, "sportal_login_txt_authsvr")).getText().toString());
        ((CheckBox) view(1, "sportal_login_chk_autologin")).setChecked(true);
        submit("alice", "alice123");
        // A password-only account finishes straight from page 1 without a verify step, even though
        // submit waited for page 2.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The caller gets the VPN user name in the result intent under "vpn_username".
        assertEquals("alice", shadowOf(activity).getResultIntent().getStringExtra("vpn_username"));

        // the next start shows the record and logs in by itself
        activity = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        // Nothing is submitted here: the stored auto-login alone has to finish the new activity.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Page 1 is read after finishing; the checkbox state and the user name were restored into
        // it from the preferences.
        assertTrue(((CheckBox) view(1, "sportal_login_chk_autologin")).isChecked());
        assertEquals("alice", ((EditText) view(1, "sportal_login_edit_username")).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tunnelStartedByTheLoginShowsOnInThePanel() throws Exception {
        SPortalConf conf = SPortalConf.load(app);
        // Enables the tunnel and the notification through the policy JSON on the object load
        // returns. The change is undone in finally, so later tests see an empty policy again.
        conf.app_policy = "{\"nc_enable\":1,\"notify_enable\":1}";
        try {
            open();
            submit("alice", "alice123");
            assertTrue(activity.isFinishing());
            android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            // Recovers the Intent inside the first notification's content PendingIntent and builds
            // the panel from it, as a tap on the notification would.
            android.content.Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
            SPNotificationActivity panel = Robolectric.buildActivity(SPNotificationActivity.class, open).setup().get();
            View root = panel.getWindow().getDecorView();
            // The selected state of the tunnel image shows the tunnel as running.
            assertTrue(SPResourseKit.findViewByName(root, "sportal_notify_tunnel_img").isSelected());
            // A click on the tunnel row turns it off: the image is deselected and the VPN service
            // is the next service stopped.
            SPResourseKit.findViewByName(root, "sportal_notify_tunnel").performClick();
            assertFalse(SPResourseKit.findViewByName(root, "sportal_notify_tunnel_img").isSelected());
            assertEquals(com.garvira.sportal.sdk.vpn.SPNCService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            conf.app_policy = "";
        }
    }

    @Test
    public void smsCodeRefusedThenAccepted() throws Exception {
        open();
        submit("bob", "bob123");
        // This account needs a second factor, so the screen stays on page 2 rather than finishing.
        assertEquals(2, shown());
        // The target field is filled in by the screen, not typed by the test.
        assertEquals("13800000001", ((EditText) view(2, "sportal_login_edit_target")).getText().toString());
        // The code is taken from the gateway before the wrong try, and the final assert shows that
        // the wrong try does not spoil it.
        String code = Gateway.code("13800000001");
        // This value cannot match the issued code; the refusal's text is checked next.
        validate("000000x");
        assertEquals("验证码错误或失效", message());
        validate(code);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otpStep() throws Exception {
        open();
        submit("olga", "olga123");
        // Counts 30-second steps since the epoch for the HOTP counter, which gives a time-based
        // code with six digits and HMAC-SHA1. For example, 90,000 ms gives 90000 / 30000 = step 3.
        validate(Totp.hotp(Totp.base32("KRSXG5CTMVRXEZLUKN2XAZLSKNSWG4TF"), System.currentTimeMillis() / 30000, 6, "SHA1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsLeaveTheScreenUsable() throws Exception {
        open();
        submit("alice", "nope");
        // A wrong password shows a box while page 1 stays, with the login button enabled again.
        assertEquals("用户名或密码错误", message());
        assertTrue(((Button) view(1, "sportal_login_btn_login")).isEnabled());

        // back to the connect page, which connects again to the stored gateway
        activity.onBackPressed();
        // Back from page 1 shows page 0 at once; the reconnect then moves the screen back to page
        // 1.
        assertEquals(0, shown());
        settleOn(1);
        assertEquals(1, shown());
        // an empty host, then a gateway that does not answer
        dismissAll();
        ((EditText) view(0, "sportal_login_edit_vpnhost")).setText("");
        ((Button) view(0, "sportal_login_btn_connect")).performClick();
        // The empty host is refused before the click returns, so the message is read without any
        // wait.
        assertEquals("请输入正确的服务器地址和端口", message());
        ((EditText) view(0, "sportal_login_edit_vpnhost")).setText("127.0.0.1");
        ((EditText) view(0, "sportal_login_edit_vpnport")).setText("1");
        ((Button) view(0, "sportal_login_btn_connect")).performClick();
        // Port 1 on loopback is not expected to answer. The earlier box was never dismissed, so a
        // message counts only if it lacks that box's prefix, and the connect button must be
        // enabled again.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Button) view(0, "sportal_login_btn_connect")).isEnabled() && null != message()
                        && !message().startsWith("请输入");
            }
        });
        assertTrue(((Button) view(0, "sportal_login_btn_connect")).isEnabled());
    }

    // the ID app, installed and logged in as ivy
    private void installIdApp() throws Exception {
        // Installs the ID app for the activity and logs it into the gateway as ivy through
        // Worker.call; the expected errcode is 0.
        IdAppActivity.install(activity);
        final Properties ivy = new Properties();
        ivy.setProperty("username", "ivy");
        ivy.setProperty("password", "ivy123");
        assertEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                // The same loopback port as the gateway started in setUp.
                return SPSecID.loginServer(app, "127.0.0.1", SPortalConf.load(app).vpn_port, ivy).errcode;
            }
        }).intValue());
    }

    @Test
    public void qrLoginConfirmedThroughTheIdApp() throws Exception {
        open();
        // the ID app, installed and logged in as ivy, whose VPN account is alice
        installIdApp();
        ((View) view(1, "sportal_login_img_mode_qrcode")).performClick();
        // QR mode hands off to the ID app. peek leaves the request queued, so the requestCode
        // check below reads the same one.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != shadowOf(activity).peekNextStartedActivityForResult();
            }
        });
        assertEquals(LibSecIDSDKLite.REQUEST_CODE_AUTH_APP, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // IdAppActivity answers the pending request, and the screen then finishes with the login.
        IdAppActivity.answer(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("alice", shadowOf(activity).getResultIntent().getStringExtra("vpn_username"));
    }

    // the ID app came back before the code was confirmed; a new code is asked for while the old
    // one is polled
    @Test
    public void newQrCodeAskedWhileTheOldOneIsPolled() throws Exception {
        open();
        installIdApp();
        final View qr = view(1, "sportal_login_img_mode_qrcode");
        // Uses peek so the same check can run again for the second start.
        Callable<Boolean> idAppStarted = new Callable<Boolean>() {
            public Boolean call() {
                return null != shadowOf(activity).peekNextStartedActivityForResult();
            }
        };
        qr.performClick();
        waitFor(idAppStarted);
        // getNext removes the first request, so idAppStarted stays false until the screen starts
        // the app again. The empty OK intent is the app coming back with nothing confirmed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new android.content.Intent());
        Worker.settle();
        qr.performClick();
        // Advances the main looper two seconds so any delayed polling of the old code runs
        // alongside the new request.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS);
        // The wait's boolean is asserted, so a second start that never comes fails here.
        assertTrue(waitFor(idAppStarted));
    }

    @Test
    public void certificateFileLogin() throws Exception {
        java.io.File p12 = new java.io.File(app.getFilesDir(), "certuser.p12");
        // keytool from the running JDK writes a PKCS12 key pair under alias u. The store and the
        // key share one password, which is later typed into the password field.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "u",
                "-keyalg", "RSA", "-dname", "CN=certuser", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "certpass", "-keypass", "certpass").start();
        // Exit code 0 means the keystore file exists before the screen reads it.
        assertEquals(0, keytool.waitFor());
        open();
        // the server chosen from the list
        ((TextView) view(1, "sportal_login_txt_authsvr")).performClick();
        // List item 1 is picked, and the label check below confirms that this choice gives
        // certificate login.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Worker.settle();
        assertEquals("证书认证", ((TextView) view(1, "sportal_login_txt_authsvr")).getText().toString());
        ((TextView) view(1, "sportal_login_txt_certfile")).setText(p12.getPath());
        ((EditText) view(1, "sportal_login_edit_password")).setText("certpass");
        ((Button) view(1, "sportal_login_btn_login")).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() || null != message();
            }
        });
        // Any message is shown as the failure text.
        assertTrue(message(), activity.isFinishing());
    }

    @Test
    public void tokenStepFilledByTheIdApp() throws Exception {
        open();
        installIdApp();
        submit("tina", "tina123");
        // the verify page asks the ID app for its token by itself
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return null != shadowOf(activity).peekNextStartedActivityForResult();
            }
        });
        // REQUEST_CODE_GEN_TOKEN, rather than the auth request code, shows that a token fetch was
        // started and not a QR confirmation.
        assertEquals(LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        IdAppActivity.answer(activity);
        // The answer has filled six characters into the code field with nothing typed.
        assertEquals(6, ((EditText) view(2, "sportal_login_edit_code")).getText().length());
        ((Button) view(2, "sportal_login_btn_validate")).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing() || null != message();
            }
        });
        assertTrue(message(), activity.isFinishing());
    }

    @Test
    public void tfCardPinLogin() throws Exception {
        // a removable SD card holds the TF crypto card (the native stand-in's software card)
        shadowOf((android.os.storage.StorageManager) app.getSystemService(android.content.Context.STORAGE_SERVICE)).addStorageVolume(
                new org.robolectric.shadows.StorageVolumeBuilder("tf", app.getFilesDir(), "TF卡", android.os.UserHandle.SYSTEM, android.os.Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        // Turns on the gateway's card-certificate flag for this test only; finally sets it back to
        // 0 for the other tests.
        stubs.gateway.GatewayServer.data.optJSONObject("portal").put("sslsmx_cert_enable", 1);
        try {
            open();
            ((TextView) view(1, "sportal_login_txt_authsvr")).performClick();
            // The same list item as in the certificate-file test.
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Worker.settle();
            // no certificate file: the card's PIN is asked for
            ((Button) view(1, "sportal_login_btn_login")).performClick();
            // Waits on the newest alert's title, because the PIN box is a prompt with an input
            // view and not a message.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                    return null != d && d.isShowing() && "请输入国密卡PIN码".equals(String.valueOf(shadowOf(d).getTitle()));
                }
            });
            AlertDialog pinBox = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((android.view.ViewGroup) shadowOf(pinBox).getView()).getChildAt(0)).setText("123456");
            // The positive button submits the PIN typed into the first child of the box's view.
            pinBox.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // An empty message does not end this wait.
                    return activity.isFinishing() || null != message() && !message().isEmpty();
                }
            });
            assertTrue(message(), activity.isFinishing());
            // No user name was typed, so the name in the result comes from the card.
            assertEquals("TFCard", shadowOf(activity).getResultIntent().getStringExtra("vpn_username"));
        } finally {
            stubs.gateway.GatewayServer.data.optJSONObject("portal").put("sslsmx_cert_enable", 0);
        }
    }
}
