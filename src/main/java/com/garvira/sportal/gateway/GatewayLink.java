/*
 * Opens gateway connections in two ways: a direct TLS socket that is handshaken and checked
 * against the host name, or a plain TCP socket bound to a local port, registered with SPLibBridge
 * by that port and then connected to the bridge's loopback proxy port. Both factories log any
 * failure, close a partly built socket and return null. An instance wraps one such socket and its
 * streams. open replaces any earlier socket through close, and read and write need a successful
 * open or the socket-taking constructor first.
 */
package com.garvira.sportal.gateway;

import android.annotation.SuppressLint;
import android.net.VpnService;

import com.garvira.PLog;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class GatewayLink {
	public static final String SSL_ALG_RSA_SM1_SHA1 = "RSA-SM1-SHA1";
	public static final String SSL_ALG_RSA_SM4_SHA1 = "RSA-SM4-SHA1";
	public static final String SSL_ALG_ECC_SM1_SM3  = "ECC-SM1-SM3";
	public static final String SSL_ALG_ECC_SM4_SM3  = "ECC-SM4-SM3";
	
	public static final int TIMEOUT = 90 * 1000;

	/**
	 * Compares case-insensitively: RSA-SM4-SHA1 gives 4 and either ECC name gives 2. Anything else
	 * gives 0, including RSA-SM1-SHA1 and null.
	 */
	public static int getSSLSMXVersion(final String smxAlgCipher) {
		if (SSL_ALG_RSA_SM4_SHA1.equalsIgnoreCase(smxAlgCipher)) {
			return 4;
		} else if (SSL_ALG_ECC_SM1_SM3.equalsIgnoreCase(smxAlgCipher)
				|| SSL_ALG_ECC_SM4_SM3.equalsIgnoreCase(smxAlgCipher)) {
			return 2;
		}
		return 0;
	}
	
	@SuppressLint("TrulyRandom")
	public static SSLSocket createSSLSocket(final String host, final int port) {
	    SSLSocket socket = null;
		try {
			// This property applies to the whole process, so every later DNS lookup is cached for
			// at most five seconds.
			Security.setProperty("networkaddress.cache.ttl", "5"); // seconds
			
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key and trust managers make the context use the platform defaults.
			sc.init(null, null, new SecureRandom());
			SSLSocketFactory factory = sc.getSocketFactory();
			
			Socket sock = new Socket();
			SocketAddress address = new InetSocketAddress(host, port);
			sock.connect(address, TIMEOUT);
			
			// Layers TLS over the socket that is already connected; the final true means closing
			// the SSL socket also closes sock.
			socket = (SSLSocket)factory.createSocket(sock, host, port, true);
			socket.startHandshake();
			// The explicit handshake makes the session available to check. A name mismatch is
			// thrown so the catch below closes the socket and null is returned.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
				throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
			}
			
		} catch (Exception ex) {
			PLog.i(ex.getLocalizedMessage());
			PLog.v(ex);
			if (null != socket) {
				try {
					socket.close();
				} catch (Exception exx) {
					PLog.v(exx);
				}
				socket = null;
			}
		}
		return socket;
	}
	
	/*
	 * VPN TCP Socket
	 */
	public static Socket createSocket(final String host, final int port) {
		// These overloads default to no SNI, one-way, no extra tunnel options and no VpnService.
		return createSocket(host, port, null, false, 0, null);
	}
	public static Socket createSocket(final String host, final int port, final String sni) {
		return createSocket(host, port, sni, false, 0, null);
	}
	public static Socket createSocket(final String host, final int port, final String sni, final boolean twoWay) {
		return createSocket(host, port, sni, twoWay, 0, null);
	}
	public static Socket createSocket(final String host, final int port, final String sni, final boolean twoWay, final int smx, VpnService vpnservice) {
		Socket socket = null;
		try {
			// Records the real destination with PortalSession, because the socket itself connects
			// only to the local proxy below.
			PortalSession.setVpnAddress(host, port, sni);
			
			socket = new Socket();
			// Binding to port 0 picks the local port now, so it can be passed to setTunnelOptions
			// before the connection is made.
			socket.bind(new InetSocketAddress(0));

			// SSL_FLAG_TWOWAY marks a two-way (client certificate) tunnel
			int tunnelOptions = smx | (twoWay ? SPLibBridge.SSL_FLAG_TWOWAY : 0);
			// Options are registered only when smx or the two-way flag sets a bit; for example,
			// smx 4 with twoWay false passes 4.
			if (0 != tunnelOptions) {
				SPLibBridge.setTunnelOptions(0, socket.getLocalPort(), tunnelOptions, null);
			}

			if (null != vpnservice) {
				// protect must run before connect so this socket's traffic goes around the VPN
				// interface instead of back into it.
				vpnservice.protect(socket);
			}
			
			InetSocketAddress address = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
			socket.connect(address, TIMEOUT);
			
		} catch (Exception ex) {
			PLog.i(ex.getLocalizedMessage());
			PLog.v(ex);
			if (null != socket) {
				try {
					socket.close();
				} catch (Exception exx) {
					PLog.v(exx);
				}
				socket = null;
			}
		}
		return socket;
	}

	private Socket socket = null;
	private OutputStream output = null;
	private InputStream input = null;
	
	public GatewayLink() {}
	public GatewayLink(final Socket sock) {
		socket = sock;
		try {
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (Exception ex) {
			PLog.v(ex);
		}
	}
	
	public Socket socket() {
		return socket;
	}
	
	public boolean isClosed() {
		// A link that was never opened, or that was closed through close(), has a null socket and
		// reports false.
		return null != socket && socket.isClosed();
	}
		
	public boolean open(final String host, final int port, final String sni) {
		return open(host, port, sni, false, 0, null);
	}

	public boolean open(final String host, final int port, final String sni, final boolean twoWay) {
		return open(host, port, sni, twoWay, 0, null);
	}
	
	public boolean open(final String host, final int port, final String sni, final boolean twoWay, final int smx, VpnService vpnservice) {
		// Releases any earlier socket and streams first, so one instance never holds two
		// connections.
		close();
		socket = createSocket(host, port, sni, twoWay, smx, vpnservice);
		if (null != socket) {
			try {
				input = socket.getInputStream();
				output = socket.getOutputStream();
			} catch (Exception ex) {
				// If the streams can't be obtained, the new socket is closed too and the instance
				// is left empty.
				PLog.v(ex);
				close();
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Closes input, then output, then the socket, ignoring errors, and nulls each field so that
	 * repeated calls do nothing more.
	 */
	public void close() {
		if (null != input) {
			try {
				input.close();
			} catch (Exception ex) {
				
			}
			input = null;
		}
		
		if (null != output) {
			try {
				output.close();
			} catch (Exception ex) {
				
			}
			output = null;
		}
		
		if (null != socket) {
			try {
				socket.close();
			} catch (Exception ex) {
				
			}
			socket = null;
		}
	}
	
	public void write(final byte[] buffer, final int offset, final int count) throws IOException {
		// Flushes after every write so each call is sent at once. Needs an opened link, because
		// output is null otherwise.
		output.write(buffer, offset, count);
		output.flush();
	}
	
	public int read(final byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
		// Returns the count read, or -1 at end of stream as InputStream.read does. Needs an opened
		// link.
		return input.read(buffer, byteOffset, byteCount);
	}
	
}
