package stubs.nativelib;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;

import stubs.gateway.GatewayServer;

/**
 * The native stand-in's loopback proxy on 127.0.0.1. It tells the protocols apart by their first
 * bytes: PMSG, PTUN and raw TLV frames go on to the gateway over plain TCP, JRPC is answered by
 * the engine's command handler, and anything else is read as an HTTP proxy request (absolute
 * URL, CONNECT, or /_proxy/ with a hex JSON {"url"}).
 */
class Proxy {
    private final ServerSocket server;

    Proxy() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        accept(server, new Handler() {
            public void serve(Socket client) throws Exception {
                dispatch(client);
            }
        });
    }

    int port() {
        return server.getLocalPort();
    }

    // a loopback port relaying each connection to ip:port
    int openMapping(final String ip, final int port) throws Exception {
        ServerSocket mapping = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        accept(mapping, new Handler() {
            public void serve(Socket client) throws Exception {
                pipe(client, new Socket(ip, port));
            }
        });
        return mapping.getLocalPort();
    }

    interface Handler {
        void serve(Socket client) throws Exception;
    }

    private static void accept(final ServerSocket server, final Handler handler) {
        Thread t = new Thread("sp-proxy-" + server.getLocalPort()) {
            public void run() {
                while (true) {
                    try {
                        final Socket client = server.accept();
                        new Thread() {
                            public void run() {
                                try {
                                    handler.serve(client);
                                } catch (Exception ex) {
                                    close(client);
                                }
                            }
                        }.start();
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void dispatch(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] magic = new byte[4];
        in.readFully(magic);
        String tag = new String(magic, "ISO-8859-1");
        if (tag.equals("JRPC")) {
            JSONObject req = new JSONObject(new String(readFrame(in), "UTF-8"));
            JSONObject rsp = new JSONObject();
            rsp.put("jsonrpc", "2.0");
            rsp.put("id", req.opt("id"));
            rsp.put("result", Engine.handle(req.optString("method"), req.optJSONObject("params")));
            writeFrame(client.getOutputStream(), rsp.toString().getBytes("UTF-8"));
            close(client);
        } else if (tag.equals("PMSG")) {
            byte[] body = readFrame(in);
            String text = new String(body);
            JSONObject json = new JSONObject(text.substring(text.indexOf(',') + 1));
            if ("1".equals(json.optString("sp_ssl_twoway")) && Card.opened) {
                // two-way TLS with the TF card: the gateway sees the card's certificate
                json.put("ssl_client_cert", Card.certificate());
                body = (text.substring(0, text.indexOf(',') + 1) + json).getBytes();
            }
            byte[] reply;
            try (Socket gw = connectGateway(json)) {
                gw.getOutputStream().write(frame(magic, body));
                reply = readFrame(new DataInputStream(gw.getInputStream()));
                Engine.sawGatewayReply(new JSONObject(new String(reply, "UTF-8")));
            } catch (Exception ex) {
                reply = new JSONObject().put("errcode", 0x0FFFFFFF).put("errmsg", "无法连接网关: " + ex.getMessage())
                        .toString().getBytes("UTF-8");
            }
            writeFrame(client.getOutputStream(), reply);
            close(client);
        } else if (tag.equals("PTUN")) {
            // the tunnel is authenticated with the session's ticket
            JSONObject json = new JSONObject(new String(readFrame(in), "UTF-8"));
            json.put("ticket", Engine.session("session_set_userdata").optString("ticket"));
            Socket gw = connectGateway(json);
            gw.getOutputStream().write(frame(magic, json.toString().getBytes("UTF-8")));
            pipe(client, gw);
        } else if (magic[0] == 0x01 || magic[0] == 0x02) {
            Socket gw = connectGateway(Engine.session("session_set_vpn"));
            byte[] first = readFrame(in);
            JSONObject option = Engine.tunnelOptions.get(client.getPort());
            JSONObject cert = Engine.session("ssl_certificate_set");
            if (null != option && "1".equals(option.optString("two_way")) && cert.has("pfx_base64") && first.length > 4) {
                // two-way TLS with the certificate set: the gateway sees it beside the JSON message
                ByteBuffer body = ByteBuffer.wrap(first);
                byte[] text = new byte[body.getInt()];
                body.get(text);
                java.security.KeyStore ks = Engine.loadPfx(android.util.Base64.decode(cert.optString("pfx_base64"), 0), cert.optString("password"));
                JSONObject json = new JSONObject(new String(text, "UTF-8")).put("ssl_client_cert",
                        android.util.Base64.encodeToString(ks.getCertificate(ks.aliases().nextElement()).getEncoded(), android.util.Base64.NO_WRAP));
                text = json.toString().getBytes("UTF-8");
                first = ByteBuffer.allocate(4 + text.length + (4 - text.length % 4) % 4).putInt(text.length).put(text).array();
            }
            gw.getOutputStream().write(frame(magic, first));
            pipe(client, gw);
        } else {
            http(client, in, tag);
        }
    }

    private static Socket connectGateway(JSONObject json) throws Exception {
        JSONObject vpn = Engine.session("session_set_vpn");
        String host = json.optString("vpn_host", vpn.optString("vpn_host"));
        int port = json.optInt("vpn_port", vpn.optInt("vpn_port", 443));
        Socket gw = new Socket();
        gw.connect(new InetSocketAddress(host, port), 1000 * json.optInt("vpn_timeout_conn", 10));
        return gw;
    }

    private void http(Socket client, DataInputStream in, String start) throws Exception {
        String[] lines = GatewayServer.readHead(start, in);
        String[] request = lines[0].split(" ");
        OutputStream out = client.getOutputStream();
        if (request[0].equals("CONNECT")) {
            String[] hp = request[1].split(":");
            Socket upstream = new Socket();
            try {
                upstream.connect(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), 10000);
            } catch (Exception ex) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes());
                close(client);
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            pipe(client, upstream);
            return;
        }
        String target = request[1];
        if (target.startsWith("/_proxy/")) {
            target = new JSONObject(new String(Engine.hex(target.substring(8)), "UTF-8")).optString("url");
        }
        if (!target.startsWith("http://")) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            close(client);
            return;
        }
        URL url = new URL(target);
        StringBuilder sb = new StringBuilder(request[0]).append(' ').append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.1\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].toLowerCase();
            if (!name.startsWith("host:") && !name.startsWith("connection:") && !name.startsWith("proxy-")) {
                sb.append(lines[i]).append("\r\n");
            }
        }
        sb.append("Host: ").append(url.getAuthority()).append("\r\nConnection: close\r\n\r\n");
        Socket upstream = new Socket(url.getHost(), url.getPort() > 0 ? url.getPort() : 80);
        upstream.getOutputStream().write(sb.toString().getBytes("ISO-8859-1"));
        pipe(client, upstream);
    }

    static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    static byte[] frame(byte[] magic, byte[] body) {
        ByteBuffer buf = ByteBuffer.allocate(magic.length + 4 + body.length);
        return buf.put(magic).putInt(body.length).put(body).array();
    }

    static void writeFrame(OutputStream out, byte[] body) throws Exception {
        out.write(frame(new byte[0], body));
        out.flush();
    }

    // copies both ways until either side ends
    static void pipe(final Socket a, final Socket b) {
        copy(a, b);
        copy(b, a);
    }

    private static void copy(final Socket from, final Socket to) {
        new Thread() {
            public void run() {
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
                close(from);
                close(to);
            }
        }.start();
    }

    static void close(Socket s) {
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }
}
