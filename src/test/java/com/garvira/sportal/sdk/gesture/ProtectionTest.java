/*
 * Drives the unique-device protection screen under Robolectric. open() asks
 * SPUniqueIDProtection.start for the screen from a host activity and then builds that screen from
 * the intent Robolectric recorded. One callback, shared by every open, appends a "flag:result"
 * string to results for each outcome. The gesture test stores a pattern, runs four outcomes and
 * clears the setting again. The face test registers a biometric handler and feeds a result back to
 * the screen.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.app.SPSecIDUniqueActvity;
import com.garvira.sportal.secid.uniq.SPUniqueIDProtection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the unique-device protection screen: its gesture branch and the face branch of a registered handler
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback adds a "flag:result" entry, so the order and the values of all outcomes can be
     * checked as one string through List.toString.
     */
    private final List<String> results = new ArrayList<>();

    // the screen that start(flags) opens
    private SPSecIDUniqueActvity open(int flags) {
        // start needs a real Activity, and Robolectric records the activity it starts instead of
        // running it, so the next lines take that recorded intent and build the screen by hand.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SPUniqueIDProtection.start(host, flags, new SPUniqueIDProtection.ProtectionCallback() {
            public boolean onProtectionCallback(int flag, int result) {
                results.add(flag + ":" + result);
                return true;
            }
        });
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(SPSecIDUniqueActvity.class, intent).setup().get();
    }

    @Test
    public void gestureBranchReportsEachOutcome() {
        // Storing a pattern is what makes getConfigFlags report FLAG_GESTURE; the reset at the end
        // must bring it back to FLAG_NONE.
        SPGestureData.setPassword(app, "1235");
        assertEquals(SPUniqueIDProtection.FLAG_GESTURE, SPUniqueIDProtection.getConfigFlags(app));
        open(SPUniqueIDProtection.FLAG_GESTURE);
        // Each open is followed by one outcome on the screen the holder shows: the stored pattern,
        // a different pattern, then each of the two back buttons. These give results 2, 3, 4 and 5
        // in that order, all under flag 1.
        GestureTest.draw(SPGestureHolder.getInstance().rootView(), "1235");
        open(SPUniqueIDProtection.FLAG_GESTURE);
        GestureTest.draw(SPGestureHolder.getInstance().rootView(), "9876");
        open(SPUniqueIDProtection.FLAG_GESTURE);
        SPResourseKit.findViewByName(SPGestureHolder.getInstance().rootView(), "sportal_guesture_btn_back").performClick();
        open(SPUniqueIDProtection.FLAG_GESTURE);
        SPResourseKit.findViewByName(SPGestureHolder.getInstance().rootView(), "sportal_guesture_btn_backex").performClick();
        // Runs main-looper work still queued after the last click, so every callback has landed
        // before the list is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1:2, 1:3, 1:4, 1:5]", results.toString());

        SPUniqueIDProtection.reset(app, SPUniqueIDProtection.FLAG_GESTURE);
        assertEquals(SPUniqueIDProtection.FLAG_NONE, SPUniqueIDProtection.getConfigFlags(app));
    }

    @Test
    public void faceBranchRunsTheRegisteredHandler() {
        final List<Activity> asked = new ArrayList<>();
        // The face branch needs hasFaceID set and a handler registered for TYPE_FACE_ID; this
        // handler records which activity asked and starts a request with the code it was given.
        SPBiometrics.hasFaceID = true;
        SPBiometrics.registMetric(new SPBiometricsInf() {
            public boolean startMetric(Activity activity, String type, int reqCode, long reqID) {
                asked.add(activity);
                activity.startActivityForResult(new Intent("face.scan"), reqCode);
                return true;
            }
        }, SPBiometrics.TYPE_FACE_ID);
        SPSecIDUniqueActvity screen = open(SPUniqueIDProtection.FLAG_FACE_ID);
        assertEquals(screen, asked.get(0));
        // the face app answers
        Intent request = shadowOf(screen).getNextStartedActivity();
        // Handing RESULT_OK back for that request routes the answer to the screen, which must
        // report 2:2 under flag 2 and finish.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("[2:2]", results.toString());
        assertTrue(screen.isFinishing());
    }
}
