package com.garvira.sportal.gateway;

import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Worker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

// the SDK's own gateway clients against the gateway stand-in, relayed by the native stand-in
@RunWith(RobolectricTestRunner.class)
public class GatewayStandInTest {
    private int port;

    @Before
    public void setUp() throws Exception {
        port = Gateway.start();
    }

    private GatewayRsp broker(final String msgid, final String ticket, final String... kv) throws Exception {
        return Worker.call(new Callable<GatewayRsp>() {
            public GatewayRsp call() {
                GatewayReq req = new GatewayReq(msgid);
                req.ticket_str = ticket;
                for (int i = 0; i < kv.length; i += 2) {
                    req.data.put(kv[i], kv[i + 1]);
                }
                return GatewayBroker.request(req, "127.0.0.1", port);
            }
        });
    }

    private GatewayRsp auth(String user, String password) throws Exception {
        return broker("sac_auth", "", "auth_id", "1", "auth_sub_id", "1", "auth_sub_type", "1", "username", user, "password", password);
    }

    @Test
    public void knownAccountGetsTicketAndUserdataUntilLogout() throws Exception {
        GatewayRsp login = auth("alice", "alice123");
        assertEquals(0, login.errcode);
        String ticket = login.json.optString("ticket");
        assertEquals(64, ticket.length());
        GatewayRsp ud = broker("sac_get_userdata", ticket, "hostbinds", "00-00-00-00-00-00");
        assertEquals(0, ud.errcode);
        assertEquals("alice", ud.json.optString("username"));
        assertEquals(2, ud.json.optJSONArray("services").length());

        assertEquals(0, broker("sac_logout", ticket).errcode);
        assertEquals(1028, broker("sac_heartbeat", ticket).errcode & 0xFFFF);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheGatewaysText() throws Exception {
        GatewayRsp login = auth("alice", "nope");
        assertNotEquals(0, login.errcode);
        assertEquals("用户名或密码错误", login.errmsg);
    }

    @Test
    public void secondStepNeedsTheCodeThatWasSent() throws Exception {
        GatewayRsp first = auth("bob", "bob123");
        assertEquals(0, first.errcode);
        assertEquals(9, first.json.optJSONObject("next_auth").optInt("auth_sub_type"));
        String ticket = first.json.optString("ticket");
        assertEquals(1028, broker("sac_get_userdata", ticket).errcode & 0xFFFF);
        assertEquals(0, broker("sac_code_send", ticket, "code_type", "sms", "code_target", "13800000001").errcode);
        assertNotEquals(0, broker("sac_auth_sub", ticket, "auth_id", "1", "auth_sub_id", "102", "verify_code", "000000x").errcode);
        assertEquals(0, broker("sac_auth_sub", ticket, "auth_id", "1", "auth_sub_id", "102", "verify_code", Gateway.code("13800000001")).errcode);
        assertEquals(0, broker("sac_get_userdata", ticket).errcode);
    }

    @Test
    public void legacyPortalAndLogin() throws Exception {
        SPUserInfo me = Worker.call(new Callable<SPUserInfo>() {
            public SPUserInfo call() {
                GatewayRsp portal = GatewayAgentAuth.getPortal("127.0.0.1", port, "");
                SPAuthServerInfo svr = ((SPPortalInfo) portal.getData()).authList.get(0);
                GatewayRsp rsp = GatewayAgentAuth.login("127.0.0.1", port, "", "", null, svr, "alice", "alice123", 0, null);
                return (SPUserInfo) rsp.getData();
            }
        });
        assertEquals(1001, me.uid);
    }
}
