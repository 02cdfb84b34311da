/*
 * Tests the SecID SDKs a host app calls directly, and the Messenger service other apps bind to,
 * against a gateway started per test. Client SDK logins run on a worker through login(), with the
 * credential properties built by auth(). Covered are plain login and token generation, the extra
 * SMS step in both SDKs, a Tianji call sequence whose answers are checked by index, and
 * unique-device encryption across a re-registration. The last test binds SPSecIDService's own
 * binder and sends a fixed list of operations through SPSecIDClient.
 */
package com.garvira.sportal.secid;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.SPSecIDClientSDK;
import com.garvira.sportal.sdk.SPSecIDTianjiSDK;
import com.garvira.sportal.sdk.SPSecIDUniqueSDK;
import com.garvira.sportal.secid.uniq.SPUniqueID;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the SecID SDKs a host app uses, and the Messenger service other apps reach
@RunWith(RobolectricTestRunner.class)
public class SecIDSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set from the gateway each test starts, and used by every login and request below.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        port = Gateway.start();
    }

    /**
     * Builds the username and password properties the login calls read; callers add host, port or
     * SMS-code keys to the result.
     */
    private Properties auth(String user, String password) {
        Properties p = new Properties();
        p.setProperty(SPSecIDClientSDK.PROPERTIES_USERNAME, user);
        p.setProperty(SPSecIDClientSDK.PROPERTIES_USERPASS, password);
        return p;
    }

    /**
     * Runs SPSecIDClientSDK.login through Worker.call, off the test thread, and returns its
     * Result.
     */
    private SPSecIDClientSDK.Result login(final Properties p) throws Exception {
        return Worker.call(new Callable<SPSecIDClientSDK.Result>() {
            public SPSecIDClientSDK.Result call() {
                return SPSecIDClientSDK.login("127.0.0.1", port, p);
            }
        });
    }

    @Test
    public void clientSdkLoginTokenLogout() throws Exception {
        // Before any login, initialize reports RESULT_NEED_LOGIN; after one, the second initialize
        // below returns 0.
        assertEquals(SPSecIDClientSDK.RESULT_NEED_LOGIN, Worker.call(new Callable<Integer>() {
            public Integer call() {
                return SPSecIDClientSDK.initialize(app).errorCode;
            }
        }).intValue());
        assertEquals(0, login(auth("ivy", "ivy123")).errorCode);
        // generateToken's data map carries the one-time password under RESPONSE_OTP.
        SecIDTest.assertTotp("JBSWY3DPEHPK3PXP", 0, (String) SPSecIDClientSDK.generateToken().data.get(SPSecIDClientSDK.RESPONSE_OTP));
        // the next start refreshes the saved account
        assertEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                return SPSecIDClientSDK.initialize(app).errorCode;
            }
        }).intValue());
        SPSecIDClientSDK.logout();
    }

    // the SMS step answered with its code alone, through each SDK
    @Test
    public void smsStepAnsweredWithItsCode() throws Exception {
        // Initialize runs first so the client SDK is set up; its result is not checked.
        Worker.call(new Callable<Object>() {
            public Object call() {
                return SPSecIDClientSDK.initialize(app);
            }
        });
        // The password alone gives RESULT_NEED_SMS. The retry adds a code, first a wrong one that
        // must fail and then the code the gateway issued for the account's phone.
        assertEquals(SPSecIDClientSDK.RESULT_NEED_SMS, login(auth("sam", "sam123")).errorCode);
        Properties step = auth("sam", "sam123");
        step.setProperty(SPSecIDClientSDK.PROPERTIES_SMS_CODE, "000000x");
        assertNotEquals(0, login(step).errorCode);
        step.setProperty(SPSecIDClientSDK.PROPERTIES_SMS_CODE, Gateway.code("13900000002"));
        assertEquals(0, login(step).errorCode);

        final Properties p = auth("sam", "sam123");
        p.setProperty("server_host", "127.0.0.1");
        p.setProperty("server_port", String.valueOf(port));
        // The Tianji SDK takes the server from server_host and server_port in the same properties
        // and answers in JSON, going through the same SMS step with its own code key.
        Callable<JSONObject> tianji = new Callable<JSONObject>() {
            public JSONObject call() {
                return SPSecIDTianjiSDK.login(app, p);
            }
        };
        assertEquals(SPSecIDTianjiSDK.RESULT_NEED_SMS, Worker.call(tianji).optInt("errcode"));
        p.setProperty(SPSecIDTianjiSDK.PROPERTIES_SMS_CODE, Gateway.code("13900000002"));
        assertEquals(0, Worker.call(tianji).optInt("errcode"));
    }

    @Test
    public void tianjiLoginRequestsAndLogout() throws Exception {
        final Properties p = auth("ivy", "ivy123");
        p.setProperty("server_host", "127.0.0.1");
        p.setProperty("server_port", String.valueOf(port));
        final Properties wrong = auth("ivy", "wrong");
        wrong.setProperty("server_host", "127.0.0.1");
        wrong.setProperty("server_port", String.valueOf(port));
        // Every call runs in order inside one worker call, so each sees the state the previous one
        // left; r[i] is the answer of the i-th call.
        JSONObject[] r = Worker.call(new Callable<JSONObject[]>() {
            public JSONObject[] call() throws Exception {
                Properties code = new Properties();
                code.setProperty("package_name", "com.example.oa");
                Properties noApp = new Properties();
                noApp.setProperty("package_name", "com.example.none");
                // An auth code is requested for a package the gateway knows and then for one it
                // doesn't; the second request must fail.
                return new JSONObject[]{SPSecIDTianjiSDK.login(app, p), SPSecIDTianjiSDK.request(app, "get_otp", new Properties()),
                        SPSecIDTianjiSDK.request(app, "get_authcode", code), SPSecIDTianjiSDK.request(app, "get_authcode", noApp),
                        SPSecIDTianjiSDK.resetPassword(app, "ivy789", "ivy123"),
                        SPSecIDTianjiSDK.resetPassword(app, "ivy123", "ivy789"), SPSecIDTianjiSDK.logout(app),
                        // after the logout, and after a refused login, a request asks for a login
                        SPSecIDTianjiSDK.request(app, "get_otp", new Properties()), SPSecIDTianjiSDK.login(app, wrong),
                        SPSecIDTianjiSDK.request(app, "get_otp", new Properties())};
            }
        });
        assertEquals(0, r[0].optInt("errcode"));
        SecIDTest.assertTotp("JBSWY3DPEHPK3PXP", 0, r[1].optString("otp"));
        assertEquals(16, r[2].optString("authcode").length());
        assertNotEquals(0, r[3].optInt("errcode"));
        // The password is changed and then changed back, so the account keeps its starting
        // password, and the logout follows.
        assertEquals(0, r[4].optInt("errcode") + r[5].optInt("errcode") + r[6].optInt("errcode"));
        // After the logout, and again after the wrong-password login, get_otp reports
        // RESULT_NEED_LOGIN.
        assertEquals(SPSecIDTianjiSDK.RESULT_NEED_LOGIN, r[7].optInt("errcode"));
        assertNotEquals(0, r[8].optInt("errcode"));
        assertEquals(SPSecIDTianjiSDK.RESULT_NEED_LOGIN, r[9].optInt("errcode"));
    }

    @Test
    public void uniqueDeviceEncryptsAfterRegistration() throws Exception {
        Callable<Boolean> validated = new Callable<Boolean>() {
            public Boolean call() {
                return SPUniqueID.isValidated();
            }
        };
        // initialize registers the device in the background, so SPUniqueID.isValidated is polled
        // until it holds.
        SPSecIDUniqueSDK.initialize(app, "127.0.0.1", port);
        assertTrue(Worker.until(validated));
        String sealed = Worker.call(new Callable<String>() {
            public String call() {
                return SPSecIDUniqueSDK.stringEncrypt("机密 text");
            }
        });
        // The sealed form must differ from the text, and decryption must restore it, including the
        // non-ASCII characters.
        assertNotEquals("机密 text", sealed);
        assertEquals("机密 text", SPSecIDUniqueSDK.stringDecrypt(sealed));
        // a sealed text whose last byte is zero opens whole
        int zeroEnded = Worker.call(new Callable<Integer>() {
            public Integer call() {
                // Seals up to 5000 texts until one whose Base64-decoded bytes end in zero turns
                // up. If none does, zeroEnded is -1 and the round trip of "text -1" is checked
                // instead.
                for (int i = 0; i < 5000; i++) {
                    byte[] b = android.util.Base64.decode(SPSecIDUniqueSDK.stringEncrypt("text " + i), android.util.Base64.NO_WRAP);
                    if (0 == b[b.length - 1]) return i;
                }
                return -1;
            }
        });
        assertEquals("text " + zeroEnded, SPSecIDUniqueSDK.stringDecrypt(SPSecIDUniqueSDK.stringEncrypt("text " + zeroEnded)));

        // a new process registers the stored device again and gets its key back
        java.lang.reflect.Field term = SPUniqueID.class.getDeclaredField("mUniqIDTerm");
        term.setAccessible(true);
        term.set(null, null);
        SPSecIDUniqueSDK.initialize(app, "127.0.0.1", port);
        assertTrue(Worker.until(validated));
        assertEquals("机密 text", SPSecIDUniqueSDK.stringDecrypt(sealed));
    }

    @Test
    public void messengerServiceServesOtherApps() throws Exception {
        SPSecIDService service = Robolectric.buildService(SPSecIDService.class).create().get();
        // Registers this service's binder for that component name, so a bindService from
        // SPSecIDClient connects straight to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.esg360.id", SPSecIDService.class.getName()), service.onBind(new Intent()));
        final Object[] last = new Object[2];
        // the mail app binds the SecID password
        String[][] calls = {{"login", "secid_password", "ivy123"}, {"generate_token", "", ""}, {"authorize_app", "secid_app_qrcode", "https://127.0.0.1/secid?d=MAIL-2024"},
                {"get_authcode", "secid_app_pkgname", "com.example.oa"}, {"disconnect", "", ""},
                {"generate_token", "", ""}, {"logout", "", ""}};
        // Each row holds an operation, one extra key and its value, and each operation is sent
        // with the host, port and username added.
        for (String[] call : calls) {
            if ("disconnect".equals(call[0])) {
                // the service goes away; the next request binds again
                for (android.content.ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
                    c.onServiceDisconnected(new ComponentName("com.esg360.id", SPSecIDService.class.getName()));
                }
                continue;
            }
            Bundle req = new Bundle();
            req.putString(LibSecIDSDKLite.KEY_SECID_HOST, "127.0.0.1");
            req.putString(LibSecIDSDKLite.KEY_SECID_PORT, String.valueOf(port));
            req.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, "ivy");
            req.putString(call[1], call[2]);
            // last[0] is cleared before each request and set by the callback after last[1], so
            // once it is non-null the response bundle is already stored.
            last[0] = null;
            SPSecIDClient.request(app, call[0], req, new LibSecIDSDKLite.OnLibSecIDSDKCallback() {
                public void onLibSecIDSDKResponse(int errcode, String errmsg, Bundle rspdata) {
                    last[1] = rspdata;
                    last[0] = errcode;
                }
            });
            assertTrue(Worker.until(new Callable<Boolean>() {
                public Boolean call() {
                    return null != last[0];
                }
            }));
            // Every operation must answer 0, with the operation name as the failure message.
            assertEquals(call[0], 0, last[0]);
            if ("generate_token".equals(call[0])) {
                // generate_token answers carry a TOTP under totp_token, checked against the same
                // secret as the other token tests.
                SecIDTest.assertTotp("JBSWY3DPEHPK3PXP", 0, ((Bundle) last[1]).getString("totp_token"));
            }
        }
    }
}
