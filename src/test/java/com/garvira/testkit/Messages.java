package com.garvira.testkit;

import com.garvira.sportal.sdk.SPVPNClient;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

// records the SDK's login / result callbacks and waits for the next one
public class Messages implements SPVPNClient.OnVPNLoginCallback {
    public final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
    public String text;

    @Override
    public void onVPNLoginMessage(int msgid, String msg) {
        queue.add(new Object[]{msgid, msg});
    }

    // SPVPNClient.login to the gateway stand-in on port; the first message's id
    public static int login(android.content.Context context, int port, String user, String password) throws Exception {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("vpn_host", "127.0.0.1");
        p.setProperty("vpn_port", String.valueOf(port));
        p.setProperty("auth_username", user);
        p.setProperty("auth_password", password);
        Messages messages = new Messages();
        SPVPNClient.login(context, p, messages);
        return messages.next();
    }

    // the next message's id, its text kept in text
    public int next() throws Exception {
        Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return !queue.isEmpty();
            }
        });
        Object[] m = queue.remove();
        text = (String) m[1];
        return (Integer) m[0];
    }
}
