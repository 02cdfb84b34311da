/*
 * Checks that LibSecIDSDKLite's activity-based calls round-trip through the ID app's activity.
 * Caller, SupportPart and FrameworkPart each record the request code and extras that reach their
 * onActivityResult, and last() reads the newest of these entries. Each SDK call returns 0 once its
 * request is sent. IdAppActivity.answer then makes the ID app reply, and the reply's extras are
 * checked. The sequence runs on one account, then moves to fragments, then uses a second account
 * to check that logout removes only the named session.
 */
package com.garvira.sportal.secid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.idapp.IdAppActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

// LibSecIDSDKLite's activity calls: the request reaches the ID app (its stand-in) and the answer
// comes back to the caller's onActivityResult, from an Activity and from both Fragment kinds
@RunWith(RobolectricTestRunner.class)
public class IdAppCallsTest {

    /**
     * The calling activity. It passes each result to FragmentActivity first, which is what
     * dispatches results meant for its support fragments, and then records the request code and
     * extras.
     */
    public static class Caller extends FragmentActivity {
        final List<Object[]> results = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            results.add(new Object[]{requestCode, data.getExtras()});
        }
    }

    /**
     * A support-library fragment that records whatever reaches its own onActivityResult.
     */
    public static class SupportPart extends Fragment {
        final List<Object[]> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(new Object[]{requestCode, data.getExtras()});
        }
    }

    /**
     * A platform fragment, added through getFragmentManager, that records its results the same
     * way.
     */
    public static class FrameworkPart extends android.app.Fragment {
        final List<Object[]> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(new Object[]{requestCode, data.getExtras()});
        }
    }

    /**
     * Takes the newest recorded result, fails unless it carries the expected request code, and
     * returns its extras.
     */
    private static Bundle last(List<Object[]> results, int requestCode) {
        Object[] r = results.get(results.size() - 1);
        assertEquals(requestCode, r[0]);
        return (Bundle) r[1];
    }

    @Test
    public void callsReachTheIdAppAndTheAnswersComeBack() throws Exception {
        int port = Gateway.start();
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        // Registers the ID app's activity for this caller so the SDK's requests resolve to it.
        IdAppActivity.install(caller);

        // the provider has no account before the login
        LibSecIDSDKLite.setOemPackageName(caller.getPackageName());
        // 1 marks "no answer yet". The poll waits until the callback replaces it, and with no
        // account in the provider the answer must be -5.
        final int[] none = {1};
        LibSecIDSDKLite.silentGetOtp(caller, new LibSecIDSDKLite.OnLibSecIDSDKCallback() {
            public void onLibSecIDSDKResponse(int errcode, String errmsg, Bundle rspdata) {
                none[0] = errcode;
            }
        });
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return 1 != none[0];
            }
        }));
        assertEquals(-5, none[0]);
        LibSecIDSDKLite.setOemPackageName("");

        // A return of 0 only means the request went out. answer makes the ID app reply, and the
        // error code is read from the caller's newest result.
        assertEquals(0, LibSecIDSDKLite.login(caller, "127.0.0.1", port, "ivy", "ivy123"));
        IdAppActivity.answer(caller);
        assertEquals(0, last(caller.results, LibSecIDSDKLite.REQUEST_CODE_LOGIN).getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE));

        assertEquals(0, LibSecIDSDKLite.generateToken(caller, "127.0.0.1", port, "ivy", false));
        IdAppActivity.answer(caller);
        // The token is checked by SecIDTest.assertTotp against the account's secret.
        SecIDTest.assertTotp("JBSWY3DPEHPK3PXP", 0, last(caller.results, LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN).getString(LibSecIDSDKLite.KEY_TOTP_TOKEN));

        assertEquals(0, LibSecIDSDKLite.getLaunchAuthCode(caller, "127.0.0.1", port, "ivy", "com.example.oa", false));
        IdAppActivity.answer(caller);
        // Only the auth code's length, 16 characters, is checked.
        assertEquals(16, last(caller.results, LibSecIDSDKLite.REQUEST_CODE_GET_AUTHCODE).getString(LibSecIDSDKLite.KEY_SECID_AUTHCODE).length());

        SupportPart support = new SupportPart();
        // commitNow attaches the fragment immediately, so it has a host activity when the SDK
        // starts a request from it.
        caller.getSupportFragmentManager().beginTransaction().add(support, "support").commitNow();
        assertEquals(0, LibSecIDSDKLite.generateToken(support, "127.0.0.1", port, "ivy", false));
        // answer is still given to the hosting activity, but the result must land in the
        // fragment's own list.
        IdAppActivity.answer(caller);
        SecIDTest.assertTotp("JBSWY3DPEHPK3PXP", 0, last(support.results, LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN).getString(LibSecIDSDKLite.KEY_TOTP_TOKEN));

        FrameworkPart framework = new FrameworkPart();
        caller.getFragmentManager().beginTransaction().add(framework, "framework").commitNow();
        assertEquals(0, LibSecIDSDKLite.getLaunchAuthCode(framework, "127.0.0.1", port, "ivy", "com.example.oa", false));
        IdAppActivity.answer(caller);
        assertEquals(0, last(framework.results, LibSecIDSDKLite.REQUEST_CODE_GET_AUTHCODE).getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE));

        // with a second account logged in last, the named one is logged out
        assertEquals(0, LibSecIDSDKLite.login(caller, "127.0.0.1", port, "nora", "nora123"));
        IdAppActivity.answer(caller);
        // The second account was logged in last. Logging out the first one must remove only its
        // session from SPSecIDSessionBox.
        assertEquals(0, LibSecIDSDKLite.logout(caller, "127.0.0.1", port, "ivy"));
        IdAppActivity.answer(caller);
        assertEquals(0, last(caller.results, LibSecIDSDKLite.REQUEST_CODE_LOGOUT).getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE));
        assertNull(SPSecIDSessionBox.instance().get(new SPSecIDUID("ivy", "127.0.0.1", port), true));
        assertNotNull(SPSecIDSessionBox.instance().get(new SPSecIDUID("nora", "127.0.0.1", port), true));
        // The remaining account is logged out as well.
        assertEquals(0, LibSecIDSDKLite.logout(caller, "127.0.0.1", port, "nora"));
        IdAppActivity.answer(caller);
    }
}
