/*
 * Exercises SPNCService for a logged-in account with NC services. It starts the tunnel as the SDK
 * would, runs the service by hand, and waits on SPNCServiceManagement's state. The registered
 * receiver collects every state broadcast and its tunnel IP in two parallel lists. Each test
 * varies what the gateway does: full tunnel data, missing wins and DNS, expired sessions, a
 * session ended elsewhere, or no network at all. The broadcasts, the error code and the values
 * recorded by the VPN builder show the outcome.
 */
package com.garvira.sportal.sdk.vpn;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.service.PortalSession;
import com.garvira.testkit.Gateway;
import com.garvira.testkit.Messages;
import com.garvira.testkit.Worker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.gateway.Broker;
import stubs.gateway.GatewayServer;
import stubs.host.ShadowVpnServiceBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the VPN tunnel (SPNCService) for an account with NC services, against the stand-ins
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled together by the state receiver, so index i of tunIps is the IP broadcast with state
     * i.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<String> tunIps = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        int port = Gateway.start();
        assertEquals(0, Messages.login(app, port, "alice", "alice123"));
        SPVPNClient.registVPNTunnelStateReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra is recorded as -1.
                states.add(intent.getIntExtra(SPVPNClient.EXTRA_KEY_NC_TUNNEL_STATE, -1));
                tunIps.add(intent.getStringExtra(SPVPNClient.EXTRA_KEY_NC_TUNNEL_IP));
            }
        });
    }

    // the service as the system would run it for the SDK's start request
    private void runService() {
        // Robolectric only records startService, so this takes the intent the SDK sent and runs
        // the service's create and start steps by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SPNCService.class, intent).create().startCommand(0, 1);
    }

    private boolean reaches(final int state) throws Exception {
        return Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                // Polled until the management state equals the wanted one; callers assert the
                // result of Worker.until.
                return SPNCServiceManagement.getNCState() == state;
            }
        });
    }

    @Test
    public void tunnelCarriesPacketsUntilStopped() throws Exception {
        SPVPNClient.startVPNTunnel(app, false, 0);
        runService();
        assertTrue(reaches(SPNCServiceManagement.STATE_CONNECTED));
        // The builder shadow keeps what the service configured, so the tunnel's address, route and
        // DNS server taken from the gateway can be checked.
        assertTrue(ShadowVpnServiceBuilder.addresses.contains("10.8.0.2/32"));
        assertTrue(ShadowVpnServiceBuilder.routes.contains("10.1.0.0/16"));
        assertTrue(ShadowVpnServiceBuilder.dnsServers.contains("10.8.0.1"));
        assertEquals("10.8.0.2", SPVPNClient.getTunnelStatus().ipv4);

        byte[] packet = {0x45, 0, 0, 32, 0, 1, 0, 0, 64, 17, 0, 0, 10, 8, 0, 2, 10, 1, 0, 10,
                4, (byte) 0xD2, 0, 53, 0, 12, 0, 0, 'p', 'i', 'n', 'g'};
        // The packet is sent in on the device side, and the same bytes must come back within 10
        // seconds.
        ShadowVpnServiceBuilder.device().send(packet);
        byte[] got = ShadowVpnServiceBuilder.device().receive(10, TimeUnit.SECONDS);
        assertArrayEquals(packet, got);
        // the byte counts past 2 GiB, as a long transfer gives them
        SPNCService.tunnelStatus.bytesDown.addAndGet(3L << 30);
        assertTrue(Long.parseLong(SPVPNClient.getTunnelStatus().toJSON().optString("bytes_down")) > 3L << 30);

        SPNCServiceManagement.stopNC(app);
        assertTrue(reaches(SPNCServiceManagement.STATE_STOPED));
        // Broadcasts arrive asynchronously, so the history is polled: states 1 and 2 must both
        // appear, and the newest must be 0.
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(1) && states.contains(2) && states.get(states.size() - 1) == 0;
            }
        }));
        // tunIps and states share indexes, so this is the IP sent with the first state-2
        // broadcast.
        assertEquals("10.8.0.2", tunIps.get(states.indexOf(2)));
    }

    @Test
    public void tunnelUpWhenTheGatewayGivesNoWinsOrDns() throws Exception {
        JSONObject tunnel = GatewayServer.data.optJSONObject("tunnel");
        // GatewayServer.data is shared by all tests, so the removed values are put back in finally
        // even when an assertion fails.
        Object wins = tunnel.remove("wins"), dns = tunnel.remove("dns");
        try {
            SPVPNClient.startVPNTunnel(app, false, 0);
            runService();
            assertTrue(reaches(SPNCServiceManagement.STATE_CONNECTED));
            SPNCServiceManagement.stopNC(app);
            assertTrue(reaches(SPNCServiceManagement.STATE_STOPED));
        } finally {
            tunnel.put("wins", wins).put("dns", dns);
        }
    }

    @Test
    public void expiredSessionIsRenewedAndTheTunnelGoesOn() throws Exception {
        // The ticket before expiry is kept to show that connecting obtained a different one from
        // the gateway.
        String ticket = PortalSession.instance(app).me().ticketstr;
        Broker.expireSessions();
        SPVPNClient.startVPNTunnel(app, false, 0);
        runService();
        assertTrue(reaches(SPNCServiceManagement.STATE_CONNECTED));
        assertNotEquals(ticket, PortalSession.instance(app).me().ticketstr);
        SPNCServiceManagement.stopNC(app);
        assertTrue(reaches(SPNCServiceManagement.STATE_STOPED));
    }

    // the gateway ends the session (as a logout elsewhere would)
    private void endSessionAtTheGateway() throws Exception {
        // Logs the ticket out on the gateway only; the local PortalSession still holds it, so the
        // next tunnel handshake is refused.
        final GatewayReq req = new GatewayReq("sac_logout");
        req.ticket_str = PortalSession.instance(app).me().ticketstr;
        Worker.call(new Callable<Object>() {
            public Object call() {
                return GatewayBroker.request(req, PortalSession.vpnHost(), PortalSession.vpnPort());
            }
        });
    }

    @Test
    public void refusedRenewalEndsInError() throws Exception {
        endSessionAtTheGateway();
        SPVPNClient.startVPNTunnel(app, false, 0);
        runService();
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(SPNCServiceManagement.STATE_ERROR);
            }
        }));
        // Only the low 16 bits of the error code are compared, and they must equal 1028.
        assertEquals(1028, SPNCService.getErrorCode() & 0xFFFF);
    }

    @Test
    public void handshakeRefusedWithoutRenewalStops() throws Exception {
        endSessionAtTheGateway();
        // Started through startOrStopNC with these flags rather than startVPNTunnel. The refused
        // handshake must then stop the tunnel with the same low 16 bits of 1028, and no error
        // state may be broadcast.
        SPNCServiceManagement.startOrStopNC(app, true, false, false);
        runService();
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return 1028 == (SPNCService.getErrorCode() & 0xFFFF) && SPNCServiceManagement.getNCState() == SPNCServiceManagement.STATE_STOPED;
            }
        }));
        assertTrue(!states.contains(SPNCServiceManagement.STATE_ERROR));
    }

    @Test
    public void retryLimitEndsInError() throws Exception {
        // no network: each handshake attempt fails, and one allowed error gives three passes
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With the active network cleared, the test only waits for STATE_ERROR to be broadcast.
        SPVPNClient.startVPNTunnel(app, false, 1);
        runService();
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return states.contains(SPNCServiceManagement.STATE_ERROR);
            }
        }));
    }
}
