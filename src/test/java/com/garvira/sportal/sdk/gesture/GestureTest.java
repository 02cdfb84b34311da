/*
 * Tests the gesture lock and its set-up screen by drawing patterns with synthetic touch events,
 * then checking the stored password through SPGestureData and the lock's state through
 * SPGestureControl. draw() lays the pattern view out at a fixed size and touches node centres in
 * order. setupScreen() builds the set-up activity from the intent configGesture starts, and a
 * listener records every close reason.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.app.SPGestureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the gesture lock and its set-up screen, driven by patterns drawn with touch events
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every close reason in order; the tests read only the last one.
     */
    private final List<Integer> closes = new ArrayList<>();
    private final SPGestureHolder.OnSPGestureCallback listener = new SPGestureHolder.OnSPGestureCallback() {
        public void OnGestureClose(int reason) {
            closes.add(reason);
        }
    };

    // draws codes (nodes 1..9) on the pattern view inside root, laid out at 480 x 480
    static void draw(View root, String codes) {
        ViewGroup container = (ViewGroup) SPResourseKit.findViewByName(root, "sportal_guesture_container");
        View pattern = container.getChildAt(0);
        // A fixed 480 x 480 layout gives the node positions below without a real measure pass.
        pattern.layout(0, 0, 480, 480);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < codes.length(); i++) {
            int node = codes.charAt(i) - '1';
            // Nodes sit on a 3 x 3 grid with a 162 px pitch starting at 78. For example, '5' gives
            // index 4, column 1 and row 1, so (240, 240), and '9' gives (402, 402).
            float x = 78 + 162 * (node % 3), y = 78 + 162 * (node / 3);
            // The first node is sent as DOWN and the rest as MOVE, all with one timestamp,
            // straight to the pattern view.
            pattern.dispatchTouchEvent(MotionEvent.obtain(t, t, 0 == i ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // UP ends the stroke; its position at (0, 0) is away from every node centre.
        pattern.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the main looper a second ahead so work posted after the stroke is done before the
        // next draw.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Held so the next setupScreen call can tear down the screen before it.
     */
    private ActivityController<SPGestureActivity> screen;

    // the set-up screen as configGesture starts it; the one before is stopped
    private SPGestureActivity setupScreen() {
        if (null != screen) {
            screen.pause().stop().destroy();
        }
        // configGesture only starts an activity, so its intent is taken from the host and used to
        // build the screen.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        SPGestureControl.configGesture(host.get());
        host.pause().stop().destroy();
        screen = Robolectric.buildActivity(SPGestureActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup();
        return screen.get();
    }

    @Test
    public void setUpThenChangeThePattern() {
        SPGestureControl.clearData(app);
        SPGestureActivity screen = setupScreen();
        View root = screen.getWindow().getDecorView();
        draw(root, "1235");
        // Two different patterns in a row leave no password saved.
        draw(root, "1236");
        assertFalse(SPGestureData.hasPassword(app));
        // A three-node draw comes before the matching pair, and the saved password is the pair's.
        draw(root, "123");
        draw(root, "1235");
        draw(root, "1235");
        assertTrue(SPGestureData.validatePassword(app, "1235"));
        assertTrue(screen.isFinishing());

        screen = setupScreen();
        root = screen.getWindow().getDecorView();
        // Starts from the saved "1235": a different pattern and then "1235" are drawn before the
        // new pattern, which is drawn twice.
        draw(root, "9876");
        draw(root, "1235");
        draw(root, "14789");
        draw(root, "14789");
        assertTrue(SPGestureData.validatePassword(app, "14789"));

        screen = setupScreen();
        // The back button alone finishes the screen, and the password stays as it was.
        SPResourseKit.findViewByName(screen.getWindow().getDecorView(), "sportal_guesture_btn_back").performClick();
        assertTrue(screen.isFinishing());
        setupScreen();
        // The last screen is torn down so no activity is left running.
        this.screen.pause().stop().destroy();
    }

    @Test
    public void lockOpensWithTheRightPatternAndComesBackWhenDue() throws Exception {
        SPGestureData.setPassword(app, "1235");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SPGestureControl.startVerify(controller.get(), 1001, 1, true, listener);
        assertTrue(SPGestureControl.isPopuping());
        View lock = SPGestureHolder.getInstance().rootView();
        // A wrong pattern keeps the lock up.
        draw(lock, "9876");
        assertTrue(SPGestureControl.isPopuping());
        draw(lock, "1235");
        assertFalse(SPGestureControl.isPopuping());
        // The last recorded close reason is success.
        assertEquals(SPGestureHolder.RESULT_SUCC, (int) closes.get(closes.size() - 1));

        // not due yet: no lock on a quick return, nor on a replace without force
        controller.pause().stop();
        controller.restart().resume();
        SPGestureControl.replaceVerify(controller.get(), false, listener);
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertFalse(SPGestureControl.isPopuping());

        // due after the expiry
        controller.pause().stop();
        // Real time passes here, not looper time; after it, the restart alone brings the lock
        // back.
        Thread.sleep(1200);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        assertTrue(SPGestureControl.isPopuping());
        SPGestureControl.closePopup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SPGestureControl.isPopuping());

        assertTrue(SPGestureControl.isEnabled());
        // stopVerify turns the feature off, not just the popup.
        SPGestureControl.stopVerify();
        assertFalse(SPGestureControl.isEnabled());
    }

    @Test
    public void fingerprintOpensTheLock() {
        // The feature flag, the detected hardware and one enrolled print let the lock use the
        // sensor.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = (ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        SPGestureData.setPassword(app, "1235");
        SPGestureControl.startVerify(Robolectric.buildActivity(Activity.class).setup().get(), 1001, 300, true, listener);
        // A failed match keeps the lock showing.
        sensor.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SPGestureControl.isPopuping());
        // A match closes the lock with the same success reason as a drawn pattern.
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SPGestureControl.isPopuping());
        assertEquals(SPGestureHolder.RESULT_SUCC, (int) closes.get(closes.size() - 1));
    }
}
