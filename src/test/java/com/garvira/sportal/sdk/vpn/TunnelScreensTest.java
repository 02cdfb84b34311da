/*
 * Checks the tunnel's user-facing parts with a logged-in session and both app-policy switches on.
 * The notification test follows the notification's content intent into SPNotificationActivity and
 * presses each control in turn. The two SPNCConfigActivity tests answer its delayed prompt with
 * the positive and the negative button and check whether SPNCService is started again. The last
 * test runs SPTunnelService through a start with a null intent and a task removal. Controls are
 * located by resource name through view().
 */
package com.garvira.sportal.sdk.vpn;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.app.SPGestureActivity;
import com.garvira.sportal.sdk.app.SPNCConfigActivity;
import com.garvira.sportal.sdk.app.SPNotificationActivity;
import com.garvira.sportal.sdk.app.SPNotifyManager;
import com.garvira.sportal.sdk.app.SPTunnelService;
import com.garvira.sportal.service.PortalSession;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Messages;
import com.garvira.testkit.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the tunnel's notification and panel, its reconnect prompt and the keep-alive service
@RunWith(RobolectricTestRunner.class)
public class TunnelScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a session logged in on a freshly started gateway port; login
        // returns 0 on success.
        int port = Gateway.start();
        assertEquals(0, Messages.login(app, port, "alice", "alice123"));
        // the app's own policy (sportal.conf's app_policy) turns the notification and tunnel on
        PortalSession.instance(app).userdata().policy.pkgappNotifyEnable = true;
        PortalSession.instance(app).userdata().policy.pkgappNCEnable = true;
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Looks a control up by its resource name under the activity's decor view, so the tests don't
     * depend on generated ids.
     */
    private View view(android.app.Activity a, String name) {
        return SPResourseKit.findViewByName(a.getWindow().getDecorView(), name);
    }

    @Test
    public void notificationOpensThePanelWhoseControlsWork() throws Exception {
        // Passing true must post exactly one notification, and its content PendingIntent holds the
        // intent that opens the panel activity.
        SPNotifyManager.showNotification(app, true);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Intent panel = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        SPNotificationActivity activity = Robolectric.buildActivity(SPNotificationActivity.class, panel).setup().get();

        ImageView tunnelIcon = (ImageView) view(activity, "sportal_notify_tunnel_img");
        // The tunnel button toggles: the first click selects the icon and starts SPNCService, and
        // the second click clears the selection.
        assertFalse(tunnelIcon.isSelected());
        view(activity, "sportal_notify_tunnel").performClick();
        assertTrue(tunnelIcon.isSelected());
        assertEquals(SPNCService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        view(activity, "sportal_notify_tunnel").performClick();
        assertFalse(tunnelIcon.isSelected());

        // A username is saved in the "sportal" preferences first so the clear button has something
        // to remove.
        app.getSharedPreferences("sportal", 0).edit().putString("username", "alice").commit();
        view(activity, "sportal_notify_clear").performClick();
        assertFalse(app.getSharedPreferences("sportal", 0).contains("username"));

        view(activity, "sportal_notify_gesture").performClick();
        assertEquals(SPGestureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        view(activity, "sportal_notify_upgrade").performClick();
        // The update dialog can appear after the click returns, so its title is polled through
        // Worker.until instead of being asserted at once.
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return null != d && String.valueOf(shadowOf(d).getTitle()).startsWith("发现更新");
            }
        }));

        view(activity, "sportal_notify_close").performClick();
        assertTrue(activity.isFinishing());
    }

    private AlertDialog prompt() throws Exception {
        // Lets main-looper tasks posted up to 300 ms ahead run, so a prompt the screen shows after
        // a delay exists before it is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void reconnectPromptRestartsTheTunnel() throws Exception {
        // A tunnel start is requested first so there is one to reconnect. The started-service list
        // is then cleared, so the only service found afterwards is the one the positive button
        // starts.
        SPVPNClient.startVPNTunnel(app, false, 0);
        shadowOf(app).clearStartedServices();
        SPNCConfigActivity activity = Robolectric.buildActivity(SPNCConfigActivity.class).setup().get();
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        }));
        assertEquals(SPNCService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelLeavesTheTunnel() throws Exception {
        // With the list cleared, a null from getNextStartedService shows that the negative button
        // started nothing.
        shadowOf(app).clearStartedServices();
        SPNCConfigActivity activity = Robolectric.buildActivity(SPNCConfigActivity.class).setup().get();
        prompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the finish posted by the button before isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepAliveServiceRestoresAndStopsOnTaskRemoval() throws Exception {
        SPTunnelService.spStart(app);
        Intent start = shadowOf(app).getNextStartedService();
        // spStart marks its start intent with SP_LOGIN set to true.
        assertTrue(start.getBooleanExtra("SP_LOGIN", false));
        SPNotifyManager.showNotification(app, true);
        // restarted by the system: no intent, the session restored
        SPTunnelService service = Robolectric.buildService(SPTunnelService.class).create().get();
        // onStartCommand with a null intent must not fail, and it must leave PortalSession logged
        // in.
        service.onStartCommand(null, 0, 1);
        assertTrue(PortalSession.instance(app).isLogin());
        // Removing the task must also remove the notification posted above, leaving none.
        service.onTaskRemoved(new Intent());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        service.onDestroy();
    }
}
