package stubs.gateway;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The gateway stand-in's PTUN tunnel: the handshake reply gives the address, DNS, WINS and routes
 * of the data file's "tunnel"; then every packet frame the client sends comes back to it.
 */
class Tunnel {
    static void serve(JSONObject req, DataInputStream in, OutputStream out) throws Exception {
        if (null == Broker.session(req, true)) {
            GatewayServer.writeFrame(out, GatewayServer.envelope(Broker.ERR_SESSION, "会话已过期，请重新登录", null).toString().getBytes("UTF-8"));
            return;
        }
        JSONObject conf = new JSONObject(GatewayServer.data.optJSONObject("tunnel").toString())
                .put("vpn_host", req.optString("vpn_host")).put("vpn_port", req.optInt("vpn_port"));
        GatewayServer.writeFrame(out, GatewayServer.envelope(0, "", conf).toString().getBytes("UTF-8"));
        while (true) {
            int len = in.readInt();
            byte[] frame = new byte[len];
            in.readFully(frame);
            out.write(ByteBuffer.allocate(4 + len).putInt(len).put(frame).array());
            out.flush();
        }
    }
}
