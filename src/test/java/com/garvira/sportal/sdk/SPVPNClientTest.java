package com.garvira.sportal.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.service.PortalSession;
import com.garvira.sportal.special.YaWeiClient;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Messages;
import com.garvira.testkit.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import stubs.nativelib.Totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

// a host app's jobs through SPVPNClient against the stand-ins
@RunWith(RobolectricTestRunner.class)
public class SPVPNClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Messages messages = new Messages();
    private int port;

    @Before
    public void setUp() throws Exception {
        port = Gateway.start();
        Worker.settle();
    }

    private Properties props(String... kv) {
        Properties p = new Properties();
        p.setProperty("vpn_host", "127.0.0.1");
        p.setProperty("vpn_port", String.valueOf(port));
        p.setProperty("auth_server", "本地认证");
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    private int login(String user, String password) throws Exception {
        SPVPNClient.login(app, props("auth_username", user, "auth_password", password), messages);
        return messages.next();
    }

    // the second step's call: login again without vpn_host
    private int step(String... kv) throws Exception {
        Worker.settle();
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        SPVPNClient.login(app, p, messages);
        return messages.next();
    }

    private GatewayRsp send(final String msgid, final String ticket) throws Exception {
        return Worker.call(new Callable<GatewayRsp>() {
            public GatewayRsp call() {
                GatewayReq req = new GatewayReq(msgid);
                req.ticket_str = ticket;
                return GatewayBroker.request(req, "127.0.0.1", port);
            }
        });
    }

    @Test
    public void loginSessionCallsAndLogout() throws Exception {
        assertEquals(0, login("alice", "alice123"));
        assertEquals("alice", SPVPNClient.getOnlineInfo().username);
        assertEquals(2, SPVPNClient.getServiceList().size());
        assertEquals("10.1.0.10", SPVPNClient.getServiceList().get(0).ipaddr);
        assertTrue(SPVPNClient.needsVPNTunnel());
        assertEquals(32, SPVPNClient.getAccessToken(app).length());

        SPVPNClient.heartbeat(messages);
        assertEquals(0, messages.next());

        GatewayRsp renewed = Worker.call(new Callable<GatewayRsp>() {
            public GatewayRsp call() {
                return SPVPNClient.sessionRenew();
            }
        });
        assertEquals(64, renewed.json.optString("ticket").length());
        PortalSession.instance(app).me().ticketstr = renewed.json.optString("ticket");

        String ticket = PortalSession.instance(app).me().ticketstr;
        SPVPNClient.logout();
        assertFalse(PortalSession.instance(app).isLogin());
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return 0 != send("sac_heartbeat", ticket).errcode;
            }
        }));
        SPVPNClient.heartbeat(messages);
        assertEquals(0x02000404, messages.next());
    }

    @Test
    public void wrongPasswordReportsTheGatewaysText() throws Exception {
        assertEquals(SPVPNClient.MSGID_LOGIN_FAIL, login("alice", "wrong"));
        assertEquals("用户名或密码错误", messages.text);
    }

    @Test
    public void smsCodeWrongThenRight() throws Exception {
        assertEquals(33, login("bob", "bob123"));
        assertEquals("13800000001", messages.text);
        assertEquals(SPVPNClient.MSGID_LOGIN_FAIL, step("verify_code", "999999x"));
        assertEquals(0, step("verify_code", Gateway.code("13800000001")));
        assertEquals("bob", SPVPNClient.getOnlineInfo().username);
    }

    @Test
    public void mailTargetAskedThenCodeSent() throws Exception {
        assertEquals(18, login("erin", "erin123"));
        assertEquals(34, step("vcode_target", "erin@example.com"));
        assertEquals(0, step("verify_code", Gateway.code("erin@example.com")));
    }

    @Test
    public void otpStep() throws Exception {
        assertEquals(35, login("olga", "olga123"));
        String otp = Totp.hotp(Totp.base32("KRSXG5CTMVRXEZLUKN2XAZLSKNSWG4TF"), System.currentTimeMillis() / 30000, 6, "SHA1");
        assertEquals(0, step("verify_code", otp));
    }

    @Test
    public void changePasswordReportsTheGatewaysAnswer() throws Exception {
        SPVPNClient.changePassword("x", "y", messages);
        assertEquals(0x02000404, messages.next());
        assertEquals(0, login("gina", "gina123"));
        SPVPNClient.changePassword("bad", "gina456", messages);
        assertNotEquals(0, messages.next());
        SPVPNClient.changePassword("gina123", "gina456", messages);
        assertEquals(0, messages.next());
        assertEquals(0, login("gina", "gina456"));
    }

    @Test
    public void yaWeiLoginHandsOnTheUsersXmlData() throws Exception {
        final Object[] result = new Object[2];
        YaWeiClient.login(app, "127.0.0.1", port, "yw-app", "alice", "alice123", "", new YaWeiClient.OnLoginListener() {
            public void onLoginResult(boolean ok, String msgdata) {
                result[0] = ok;
                result[1] = msgdata;
            }
        });
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return null != result[0];
            }
        }));
        assertEquals(true, result[0]);
        assertEquals("<user>alice</user>", result[1]);
        YaWeiClient.logout();
        assertFalse(PortalSession.instance(app).isLogin());
    }

    @Test
    public void sessionEventsReachTheReceiver() throws Exception {
        final List<String> topics = new ArrayList<>();
        SPVPNClient.registSessionStateReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                topics.add(intent.getStringExtra("topic"));
            }
        });
        assertEquals(0, login("alice", "alice123"));
        send("sac_logout", PortalSession.instance(app).me().ticketstr);
        SPVPNClient.heartbeat(messages);
        assertEquals(0x02000404, messages.next() & 0x0FFFFFFF);
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return topics.contains("session_invalid");
            }
        }));
    }
}
