package stubs.gateway;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the gateway server, which can't be had here. It listens on 127.0.0.1 and tells the
 * protocols apart by their first bytes: PMSG broker messages (Broker, SecId), PTUN tunnels,
 * legacy TLV frames (Legacy) and HTTP (app downloads, /rest/log/, /upload.php), each also inside
 * TLS under a certificate the build makes. Accounts,
 * services, policies and the rest come from a data file (stubs/gateway/data.json).
 * In-process: start(port, dataFile) returns the bound port; as a process:
 * java stubs.gateway.GatewayServer PORT DATAFILE.
 */
public class GatewayServer {
    // the data file's content; a run may change it
    public static JSONObject data;
    static int port;
    static ServerSocket server;
    static SSLSocketFactory tls;
    // what the gateway "sent" as verification codes, by target (phone, mail or user name)
    public static final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    // uploads received on /rest/log/ and /upload.php, by path
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public static synchronized int start(int wanted, String dataFile) throws Exception {
        if (null != server && (0 == wanted || wanted == port)) {
            return port;
        }
        data = new JSONObject(new String(Files.readAllBytes(new File(dataFile).toPath()), "UTF-8"));
        server = new ServerSocket(wanted, 50, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        Thread t = new Thread("gateway-" + port) {
            public void run() {
                while (true) {
                    final Socket client;
                    try {
                        client = server.accept();
                    } catch (Exception ex) {
                        return;
                    }
                    new Thread() {
                        public void run() {
                            try {
                                serve(client);
                            } catch (Exception ignored) {
                            }
                            try {
                                client.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }.start();
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return port;
    }

    public static void main(String[] args) throws Exception {
        System.out.println("gateway listening on 127.0.0.1:" + start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/gateway/data.json"));
        Thread.currentThread().join();
    }

    static void serve(Socket client) throws Exception {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        byte[] magic = new byte[4];
        in.readFully(magic);
        String tag = new String(magic, "ISO-8859-1");
        if (0x16 == magic[0]) {
            // a TLS client: the same protocols inside, under the stand-in's certificate
            SSLSocket tls = (SSLSocket) tls().createSocket(client, new ByteArrayInputStream(magic), true);
            tls.setUseClientMode(false);
            serve(tls);
        } else if (tag.equals("PMSG")) {
            String body = new String(readFrame(in));
            int comma = body.indexOf(',');
            String msgid = body.substring(0, comma);
            JSONObject req = new JSONObject(body.substring(comma + 1));
            JSONObject rsp = msgid.startsWith("secid_") ? SecId.handle(msgid, req) : Broker.handle(msgid, req);
            writeFrame(out, rsp.toString().getBytes("UTF-8"));
        } else if (tag.equals("PTUN")) {
            Tunnel.serve(new JSONObject(new String(readFrame(in), "UTF-8")), in, out);
        } else if (magic[0] == 0x01 || magic[0] == 0x02) {
            Legacy.serve(ByteBuffer.wrap(magic).getInt(), in, out);
        } else {
            http(tag, in, out);
        }
    }

    // the server side of TLS: the key and certificate the build makes (target/native/gateway.p12)
    static synchronized SSLSocketFactory tls() throws Exception {
        if (null == tls) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.gateway.keystore", "target/native/gateway.p12"))) {
                ks.load(in, "gateway".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, "gateway".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            tls = ctx.getSocketFactory();
        }
        return tls;
    }

    // the lines of an HTTP request head whose first bytes were start
    public static String[] readHead(String start, DataInputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(start.getBytes("ISO-8859-1"));
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            head.write(in.readUnsignedByte());
        }
        return head.toString("ISO-8859-1").split("\r\n");
    }

    static void http(String start, DataInputStream in, OutputStream out) throws Exception {
        String[] lines = readHead(start, in);
        String[] request = lines[0].split(" ");
        String path = request[1].replaceFirst("^https?://[^/]+", "");
        int length = 0;
        for (String line : lines) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        // an app's file by its name, or by its id as the legacy app list gives it
        String name = path.replaceFirst("^/apps/", "");
        if (path.startsWith("/fw/down.php?id=")) {
            JSONObject app = find(data.optJSONArray("applist"), "id", path.substring(16));
            name = null != app ? app.optString("file") : "";
            path = "/apps/" + name;
        }
        JSONObject file = data.optJSONObject("files").optJSONObject(name);
        if (request[0].equals("GET") && path.startsWith("/apps/") && null != file) {
            byte[] content = new byte[file.optInt("size")];
            // Each download in this stub is random bytes of the size the data file gives for that
            // name, where a real gateway would send the package file itself.
            new SecureRandom().nextBytes(content);
            respond(out, 200, "application/vnd.android.package-archive", content);
        } else if (request[0].equals("POST") && (path.startsWith("/rest/log/") || path.startsWith("/upload.php"))) {
            uploads.put(path, body);
            respond(out, 200, "application/json", new JSONObject().put("errcode", 0).put("msg", "日志已上传 (" + body.length + " 字节)").toString().getBytes("UTF-8"));
        } else {
            respond(out, 404, "text/plain", "not found".getBytes());
        }
    }

    static void respond(OutputStream out, int status, String type, byte[] body) throws Exception {
        out.write(("HTTP/1.1 " + status + (200 == status ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return body;
    }

    static void writeFrame(OutputStream out, byte[] body) throws Exception {
        out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
        out.flush();
    }

    // ------------------------------------------------------------------ shared helpers
    static JSONObject envelope(int errcode, String errmsg, JSONObject body) throws Exception {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg).put("data", null != body ? body : new JSONObject());
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    static JSONObject find(JSONArray list, String key, Object value) {
        for (int i = 0; null != list && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (String.valueOf(value).equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    // a six-digit code, "sent" to target and kept in sentCodes
    static String sendCode(String target) {
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        sentCodes.put(target, code);
        System.out.println("gateway: code " + code + " sent to " + target);
        return code;
    }
}
