package example;

import android.app.Application;
import android.os.Looper;

import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.sdk.SPVPNClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.gateway.GatewayServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A short host app: its Application is the SDK's SPApplication (the manifest's). It starts the
 * gateway stand-in on the example data, logs in as alice, prints the online info and the service
 * list, sends a heartbeat and logs out. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final SPVPNClient.OnVPNLoginCallback callback = new SPVPNClient.OnVPNLoginCallback() {
        public void onVPNLoginMessage(int code, String text) {
            results.add(code + " " + text);
        }
    };

    // the SDK answers on the main thread: let it run until the answer comes
    private String answer() throws InterruptedException {
        while (results.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return results.take();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        int port = GatewayServer.start(0, "stubs/gateway/data.json");
        System.out.println("gateway stand-in on 127.0.0.1:" + port);

        Properties props = new Properties();
        props.setProperty(SPVPNClient.PARAM_VPN_HOST, "127.0.0.1");
        props.setProperty(SPVPNClient.PARAM_VPN_PORT, String.valueOf(port));
        props.setProperty(SPVPNClient.PARAM_AUTH_USERNAME, "alice");
        props.setProperty(SPVPNClient.PARAM_AUTH_PASSWORD, "alice123");
        SPVPNClient.login(app, props, callback);
        System.out.println("login: " + answer());

        SPOnlineInfo info = SPVPNClient.getOnlineInfo();
        System.out.println("online info: " + info.username + " (uid " + info.uid + ") at " + info.vpn_host + ":" + info.vpn_port
                + " via " + info.auth_server);
        for (SPServiceInfo svc : SPVPNClient.getServiceList()) {
            System.out.println("service: " + svc.id + " " + svc.name + " " + svc.hostname + " " + svc.ipaddr + ":" + svc.port);
        }

        SPVPNClient.heartbeat(callback);
        System.out.println("heartbeat: " + answer());

        SPVPNClient.logout();
        System.out.println("logged out; heartbeat now: ");
        SPVPNClient.heartbeat(callback);
        System.out.println("  " + answer());
    }
}
