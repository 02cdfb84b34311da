package com.garvira.sportal.secid;

import android.app.Application;
import android.os.Bundle;

import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubs.gateway.SecId;
import stubs.nativelib.Totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// SPSecID's public calls, its session store and provider, against the stand-ins
@RunWith(RobolectricTestRunner.class)
public class SecIDTest {
    /**
     * Robolectric's application, passed as the Context to every SDK call.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew in each setUp from Gateway.start, and shared by the login call and by every
     * SPSecIDUID the tests build.
     */
    private int port;
    /**
     * ivy's UID, logged in by setUp; a test that needs another user builds and logs in its own, as
     * tokenFollowsTheUsersOtpSettings does with nora.
     */
    private SPSecIDUID ivy;

    /**
     * Uses a 30 s step, 6 digits and SHA1.
     */
    static void assertTotp(String key, long offset, String token) throws Exception {
        assertTotp(key, offset, 30, 6, "SHA1", token);
    }

    // the token of now, or of the step just before when a step boundary passed in between
    static void assertTotp(String key, long offset, long step, int digits, String algo, String token) throws Exception {
        // The counter is whole steps since the epoch after the offset: at 1000000 s with offset 60
        // and step 30 it is 1000060 / 30 = 33335, and 33334 is also accepted.
        long now = (System.currentTimeMillis() / 1000 + offset) / step;
        // The token itself is the failure message, so a mismatch shows what the SDK returned.
        assertTrue(token, Totp.hotp(Totp.base32(key), now, digits, algo).equals(token)
                || Totp.hotp(Totp.base32(key), now - 1, digits, algo).equals(token));
    }

    @Before
    public void setUp() throws Exception {
        // Also initialises the SDK and waits for the native proxy, so the login below can reach
        // the gateway.
        port = Gateway.start();
        ivy = new SPSecIDUID("ivy", "127.0.0.1", port);
        final Properties auth = new Properties();
        auth.setProperty("username", "ivy");
        auth.setProperty("password", "ivy123");
        // Run off the main thread, where the SDK refuses network calls; a nonzero errcode fails
        // every test here at setup.
        assertEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                return SPSecID.loginServer(app, "127.0.0.1", port, auth).errcode;
            }
        }).intValue());
    }

    @Test
    public void onlineAndOfflineTokensFollowRfc6238() throws Exception {
        // ivy's online token is expected to come from this key with the default 30 s, 6-digit SHA1
        // settings.
        assertTotp("JBSWY3DPEHPK3PXP", 0, SPSecID.totpGenerateToken(ivy).token);
        // The offline call gets the same 60 s offset as the check, which moves the counter two 30
        // s steps ahead; the lowercase algorithm name must give the same code as SHA1.
        assertTotp("JBSWY3DPEHPK3PXP", 60, SPSecID.totpGenerateTokenOffline("JBSWY3DPEHPK3PXP", 60, 30, "sha1").token);
        // an imported otpauth URI, and the URI built from it again
        SPTOtpTokenInfo imported = SPSecID.otpAuth("otpauth://totp/Acme%20Co:ivy?secret=NBYRY1PRA0PHK9UD&algorithm=SHA256&digits=8&period=60");
        // The expected code uses the URI's parameters (SHA256, 8 digits, 60 s period), so dropping
        // any of them on import fails here.
        assertTotp("NBYRY1PRA0PHK9UD", 0, 60, 8, "SHA256", imported.token);
        // The URI rebuilt from the imported entry must carry the same secret and parameters, or
        // the second token would differ.
        assertTotp("NBYRY1PRA0PHK9UD", 0, 60, 8, "SHA256", SPSecID.otpAuth(imported.buildOtpURI()).token);
    }

    @Test
    public void tokenFollowsTheUsersOtpSettings() throws Exception {
        final Properties auth = new Properties();
        auth.setProperty("username", "nora");
        auth.setProperty("password", "nora123");
        final SPSecIDUID nora = new SPSecIDUID("nora", "127.0.0.1", port);
        String token = Worker.call(new Callable<String>() {
            public String call() {
                // A failed login yields an empty token, which then fails the assertTotp below
                // instead of an error inside the worker.
                return 0 == SPSecID.loginServer(app, "127.0.0.1", port, auth).errcode ? SPSecID.totpGenerateToken(nora).token : "";
            }
        });
        // nora's settings are expected to give 8-digit SHA256 codes on a 60 s step, shifted 120 s
        // ahead, which is two steps.
        assertTotp("NBYRY1PRA0PHK9UD", 120, 60, 8, "SHA256", token);
    }

    @Test
    public void backupRoundTripAfterTheTokenExpired() throws Exception {
        final List<SPSecIDBindInfo> binds = new ArrayList<>();
        SPSecIDBindInfo bind = new SPSecIDBindInfo();
        bind.appid = "oa";
        bind.account_name = "ivy.oa";
        bind.bind_data = "sealed-oa";
        binds.add(bind);
        assertEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                return SPSecID.secidPutBackup(app, ivy, "backup-pw", binds).errcode;
            }
        }).intValue());
        SecId.expireAccessTokens();
        SPMsgRsp<List<SPSecIDBindInfo>> back = Worker.call(new Callable<SPMsgRsp<List<SPSecIDBindInfo>>>() {
            public SPMsgRsp<List<SPSecIDBindInfo>> call() {
                return SPSecID.secidGetBackup(app, ivy, "backup-pw");
            }
        });
        assertEquals(0, back.errcode);
        assertEquals("ivy.oa", back.data().get(0).account_name);
        assertEquals("sealed-oa", back.data().get(0).bind_data);
        // The same call with a wrong backup password must fail with this decryption-failure
        // message.
        assertEquals("解密数据失败", Worker.call(new Callable<String>() {
            public String call() {
                return SPSecID.secidGetBackup(app, ivy, "wrong").errmsg;
            }
        }));
    }

    @Test
    public void qrAuthorisationConfirmsTheVpnLogin() throws Exception {
        final SPAuthQRCodeInfo qr = Worker.call(new Callable<SPAuthQRCodeInfo>() {
            public SPAuthQRCodeInfo call() {
                // Asks for a QR code for authentication server 1, as the VPN login side would.
                return GatewayBrokerSAC.qrcodeGet("127.0.0.1", port, 1, "").data();
            }
        });
        assertEquals(405, Worker.call(new Callable<Integer>() {
            public Integer call() {
                return GatewayBrokerSAC.qrcodeCheck("127.0.0.1", port, 1, qr).data().status;
            }
        }).intValue());
        int status = Worker.call(new Callable<Integer>() {
            public Integer call() throws Exception {
                SPSecIDAppInfo info = SPSecID.secidAuthenQRCode(app, ivy, qr.qrcode_data).data();
                // the entry, its icon shown, passed on as a host app's screens pass it
                info.app_bitmap = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888);
                // Writing the entry to an object stream with a bitmap set must not throw, so
                // SPSecIDAppInfo has to stay serialisable that way.
                new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(info);
                return SPSecID.secidAuthenApp(app, ivy, info, false, null).data().status;
            }
        });
        // The confirmation itself must report 200.
        assertEquals(200, status);
        // After the confirmation, the gateway side sees the same QR token as confirmed.
        assertEquals(200, Worker.call(new Callable<Integer>() {
            public Integer call() {
                return GatewayBrokerSAC.qrcodeCheck("127.0.0.1", port, 1, qr).data().status;
            }
        }).intValue());
    }

    @Test
    public void accountCalls() throws Exception {
        // An auth code for app "oa" is expected to be 16 characters long.
        assertEquals(16, Worker.call(new Callable<String>() {
            public String call() {
                return SPSecID.secidRequestAuthCode(app, ivy, "oa", null).data();
            }
        }).length());
        assertEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                // All three calls run in one worker, in this order, and their errcodes are added
                // up; the total must be 0.
                return SPSecID.secidPushAllows(app, ivy, "push-1", true).errcode
                        + SPSecID.secidUnbindDevID(app, ivy, "old-phone").errcode
                        + SPSecID.secidResetPassword(app, ivy, "ivy456", "ivy123", "").errcode;
            }
        }).intValue());
        // an answered push, an unknown app
        assertNotEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                // Answering the same push id a second time must fail.
                return SPSecID.secidPushAllows(app, ivy, "push-1", true).errcode;
            }
        }).intValue());
        assertNotEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                // An empty app id must be refused.
                return SPSecID.secidRequestAuthCode(app, ivy, "", null).errcode;
            }
        }).intValue());
        assertNotEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                // Repeating the unbind of the same device and changing the password again must
                // give a nonzero total.
                return SPSecID.secidUnbindDevID(app, ivy, "old-phone").errcode
                        + SPSecID.secidResetPassword(app, ivy, "ivy123", "ivy456", "").errcode;
            }
        }).intValue());
        assertEquals(0, Worker.call(new Callable<Integer>() {
            public Integer call() {
                // Logout comes last and must still succeed after the calls above.
                return SPSecID.logout(app, ivy).errcode;
            }
        }).intValue());
    }

    @Test
    public void sessionsLoadedAgainAfterARestart() throws Exception {
        Field box = SPSecIDSessionBox.class.getDeclaredField("_instance");
        box.setAccessible(true);
        // Clearing the singleton by reflection mimics a new process, so load has to rebuild the
        // sessions from what the setUp login stored.
        box.set(null, null);
        SPSecIDSessionBox.instance().load(app, SPSecID.devid(app));
        // ivy's token from the reloaded sessions must still come from the same key.
        assertTotp("JBSWY3DPEHPK3PXP", 0, SPSecID.totpGenerateToken(ivy).token);
    }

    @Test
    public void providerAnswersTheSilentCalls() throws Exception {
        // Points the SDK at this app's own package, so the silent calls are answered by this app's
        // provider.
        LibSecIDSDKLite.setOemPackageName(app.getPackageName());
        final Bundle[] otp = new Bundle[1];
        // The value -1 marks a callback that has not arrived yet; the wait below ends only when
        // both codes have been set.
        final int[] codes = {-1, -1};
        LibSecIDSDKLite.silentGetOtp(app, new LibSecIDSDKLite.OnLibSecIDSDKCallback() {
            public void onLibSecIDSDKResponse(int errcode, String errmsg, Bundle rspdata) {
                codes[0] = errcode;
                otp[0] = rspdata;
            }
        });
        LibSecIDSDKLite.silentGetAuthCode(app, "com.example.oa", new LibSecIDSDKLite.OnLibSecIDSDKCallback() {
            public void onLibSecIDSDKResponse(int errcode, String errmsg, Bundle rspdata) {
                codes[1] = errcode;
            }
        });
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return codes[0] != -1 && codes[1] != -1;
            }
        }));
        assertEquals(0, codes[0]);
        assertEquals(0, codes[1]);
        assertTotp("JBSWY3DPEHPK3PXP", 0, otp[0].getString(LibSecIDSDKLite.KEY_TOTP_TOKEN));
        // The reply must also carry a positive expiry next to the token.
        assertTrue(otp[0].getInt(LibSecIDSDKLite.KEY_TOTP_EXPIRES) > 0);
    }

    @Test
    public void providerCalledAsynchronously() throws Exception {
        final Bundle[] result = new Bundle[1];
        new com.garvira.comm.app.SPAsyncCallHandler(app.getContentResolver()) {
            @Override
            protected void onCallComplete(int token, Object cookie, Bundle bd) {
                result[0] = bd;
            }
        }.startQuery(1, null, android.net.Uri.parse("content://" + app.getPackageName() + ".provider"), "generate_token", null, null);
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return null != result[0];
            }
        }));
        assertTotp("JBSWY3DPEHPK3PXP", 0, result[0].getString(LibSecIDSDKLite.KEY_TOTP_TOKEN));
    }
}
