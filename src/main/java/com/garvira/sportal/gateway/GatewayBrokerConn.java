/*
 * Carries one gateway message over a fresh TCP connection to a local proxy, whose port SPLibBridge
 * supplies. The connection writes a frame holding "PMSG", a big-endian length and the text
 * "msgid,json", then reads back a 4-byte length and that many bytes of reply. pingPongMsg opens,
 * exchanges and closes a connection for each call. Failures come back as JSON error strings, not
 * exceptions, and close(true) also asks the native side to drop the tunnel opened from this
 * socket's local port.
 */
package com.garvira.sportal.gateway;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class GatewayBrokerConn {

	/**
	 * Used as the connect timeout, in milliseconds.
	 */
	public static final int TIMEOUT = 60000;

    /**
     * Always returns a JSON string. Only a failure to create the connection reaches the catch
     * here, because sendAndRecv handles its own exceptions.
     */
    public static String pingPongMsg(String msgid, String data) {
       try{
           GatewayBrokerConn conn = new GatewayBrokerConn();
           String s = conn.sendAndRecv(msgid, data);
           conn.close(false);
           return s;
       } catch (Exception ex) {
           PLog.v(ex);
       }
        return "{\"errcode\":\"268435455\",\"errmsg\":\"未知错误\",\"data\":{}}";
    }

	/**
	 * Holds the local port of the socket, which close(true) uses to name the tunnel to drop; 0
	 * means none.
	 */
	private int app_port = 0;
	private Socket socket;
	private OutputStream output;
	private InputStream input;
    private GatewayBrokerConn() throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort()), TIMEOUT);
        app_port = socket.getLocalPort();
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }
    /**
     * A transport or framing failure gives errcode "-1", which GatewayBroker.execute treats as no
     * reply.
     */
    public String sendAndRecv(String msgid, String data) {
		byte[] bytes = data.getBytes();
        try {
			StringBuilder sb = new StringBuilder();

			sb.append(msgid).append(",").append(data);
			bytes = sb.toString().getBytes();
			// frame: "PMSG" magic, big-endian length, payload
			ByteBuffer bb = ByteBuffer.allocate(8 + bytes.length).order(ByteOrder.BIG_ENDIAN);
			// The length counts payload bytes, not characters. For example, msgid "sac_heartbeat"
			// with data "{}" gives the 16-byte payload "sac_heartbeat,{}" and a 24-byte frame.
			bb.put("PMSG".getBytes()).putInt(bytes.length).put(bytes);

			write(bb.array(), 0, bb.array().length);

			bytes = new byte[2048];
			// The reply header is only a 4-byte big-endian length with no magic. It is decoded
			// through bb, which always has room for at least 8 bytes.
			// All four bytes must arrive; a proxy that closes before them is a failure.
			for(int got = 0, n; got < 4; got += n) {
				if((n = read(bytes, got, 4 - got)) <= 0) throw new Exception("网络故障，请重新连接或联系管理员");
			}
			// clear resets the position, and rewind brings it back to 0 after the put, so getInt
			// decodes exactly the four header bytes.
			bb.clear(); bb.put(bytes, 0, 4).rewind();
			int len = bb.getInt();

			// A negative length makes this constructor throw, which ends in the "-1" error reply.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
			// The body is read in chunks of at most 2048 bytes until len reaches 0 or the stream
			// ends.
			for(int readptr = 0; len > 0; len -= readptr) {
				readptr = read(bytes, 0, Math.min(len, bytes.length));
				if(readptr <= 0) break;
				baos.write(bytes, 0, readptr);
			}
			// A length left above 0 means the stream ended before the announced body was complete.
			if(len > 0) throw new Exception("网络故障，请重新连接或联系管理员");

			return baos.toString();
        } catch (Exception ex) {
            PLog.d(ex);
            // The exception message is inserted as is into the errmsg string.
            return "{\"errcode\":\"-1\",\"errmsg\":\"" + ex.getMessage() + "\",\"data\":{}}";
        }
    }
	public void write(byte[] buffer, int offset, int count) throws IOException {
		output.write(buffer, offset, count);
		output.flush();
	}
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		return input.read(buffer, byteOffset, byteCount);
	}
	/**
	 * Fields are set to null after closing, so a second call closes nothing again. app_port is
	 * reset so that the tunnel drop is requested at most once.
	 */
	public void close(boolean abort) {
		if(null != input) {
			try { input.close(); } catch(Exception _ex) { }
			input = null;
		}
		if(null != output) {
			try { output.close(); } catch(Exception _ex) { }
			output = null;
		}
		if(null != socket) {
			try { socket.close(); } catch(Exception _ex) { }
			socket = null;
		}
		// The drop command runs on its own thread so that close does not wait on the native call.
		if(abort && app_port > 0) {
			final JSONObject json = new JSONObject();
			SPJSONUtil.put(json, "app_port", app_port);
			new Thread() {
				@Override
				public void run() {
					SPLibBridge.loopbackExeCmdEx("sys_drop_tunnel", json);
				}
			}.start();
		}
		app_port = 0;
	}
};
