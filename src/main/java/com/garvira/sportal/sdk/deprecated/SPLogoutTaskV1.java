/*
 * Logs out by clearing the local session at once and sending the gateway logout request on a new
 * thread. logout() builds the task before calling setLogin(null, null), so the constructor still
 * reads the active login's host and ticket; the thread then posts SP_MSGID_SAC_LOGOUT with that
 * ticket.
 */
package com.garvira.sportal.sdk.deprecated;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.service.PortalSession;

public class SPLogoutTaskV1 implements Runnable {

    public static void logout(PortalSession session) {
        PLog.i("LOGOUT");

        if (null == session) {
            session = PortalSession.instance(SPApplication.appContext());
        }

        // When no login is active, nothing is cleared or sent.
        if (session.isLogin()) {
            SPLogoutTaskV1 task = new SPLogoutTaskV1(session);
            session.setLogin(null, null);
            new Thread(task).start();
        }
    }

    private String vpn_host = null;
    private int vpn_port = 443;
    private String vpn_sni = null;
    private byte[] ticket = null;
    private String ticketstr = "";

    public SPLogoutTaskV1(PortalSession session) {
        if (null == session) {
            session = PortalSession.instance(null);
        }

        this.vpn_host = PortalSession.vpnHost();
        this.vpn_port = PortalSession.vpnPort();
        this.vpn_sni = PortalSession.vpnSNI();
        this.ticket = session.me().ticket;
        this.ticketstr = session.me().ticketstr;
    }

    @Override
    public void run() {
        // With no host or ticket string there is nothing to log out of, so no request is made.
        if (TextUtils.isEmpty(vpn_host)
                || TextUtils.isEmpty(ticketstr)) {
            return;
        }

        GatewayReq msgreq = new GatewayReq(0);
        msgreq.msgid = GatewayBroker.SP_MSGID_SAC_LOGOUT;
        msgreq.ticket_str = ticketstr;
        GatewayBroker.request(msgreq, vpn_host, vpn_port, vpn_sni);
    }

}
