package com.garvira.sportal.jni;

import android.app.Application;

import com.garvira.PLog;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.secid.SPSecID;
import com.garvira.testkit.Worker;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// the SDK's native calls, answered by the native stand-in; the JVM is new for this class
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NativeStandInTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void a_jsonRpcBeforeTheProxyIsReplayedAfter() throws Exception {
        assertEquals(0, SPLibBridge.getProxyPort());
        Worker.run(new Runnable() {
            public void run() {
                SPVPNTool.putSSLFingerprint("gw.example", 8443, "AB:CD");
            }
        });
        SPLibBridge.initLibrary(app);
        assertTrue(Worker.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Worker.call(new Callable<Boolean>() {
                    public Boolean call() {
                        return SPVPNTool.checkSSLFingerprint("gw.example", 8443, "gw.example", "AB:CD");
                    }
                });
            }
        }));
        assertFalse(Worker.call(new Callable<Boolean>() {
            public Boolean call() {
                return SPVPNTool.checkSSLFingerprint("gw.example", 8443, "gw.example", "EF:01");
            }
        }));
        assertFalse(Worker.call(new Callable<Boolean>() {
            public Boolean call() {
                SPVPNTool.clearSSLFingerprint();
                return SPVPNTool.checkSSLFingerprint("gw.example", 8443, "gw.example", "AB:CD");
            }
        }));
    }

    @Test
    public void logLineReachesTheFlushedFile() throws Exception {
        SPLibBridge.initLibrary(app);
        PLog.i("marker line %d", 4711);
        String path = SPVPNTool.setLogFlush();
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).contains("marker line 4711"));
    }

    @Test
    public void fileEncryptedAndDecryptedWithItsPassword() throws Exception {
        SPLibBridge.initLibrary(app);
        File plain = new File(app.getFilesDir(), "doc.txt");
        Files.write(plain.toPath(), "secret text".getBytes());
        File sealed = new File(app.getFilesDir(), "doc.enc");
        assertTrue(SPVPNTool.encryptFile(plain.getPath(), sealed.getPath(), "pw1"));
        assertFalse(new String(Files.readAllBytes(sealed.toPath())).contains("secret"));
        File back = new File(app.getFilesDir(), "doc.out");
        assertFalse(SPVPNTool.decryptFile(sealed.getPath(), back.getPath(), "wrong"));
        assertTrue(SPVPNTool.decryptFile(sealed.getPath(), back.getPath(), "pw1"));
        assertArrayEquals("secret text".getBytes(), Files.readAllBytes(back.toPath()));
    }

    @Test
    public void offlineTotpFollowsRfc6238() throws Exception {
        SPLibBridge.initLibrary(app);
        // Base32 of "12345678901234567890", the RFC's SHA-1 seed
        String token = SPSecID.totpGenerateTokenOffline("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 0, 30, "sha1").token;
        long step = System.currentTimeMillis() / 30000;
        byte[] seed = "12345678901234567890".getBytes();
        assertTrue(token, rfc6238(seed, step).equals(token) || rfc6238(seed, step - 1).equals(token));
    }

    static String rfc6238(byte[] key, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[19] & 0xF;
        int code = ((h[o] & 0x7F) << 24 | (h[o + 1] & 0xFF) << 16 | (h[o + 2] & 0xFF) << 8 | (h[o + 3] & 0xFF)) % 1000000;
        return String.format("%06d", code);
    }

    @Test
    public void pemsExtractedFromAPkcs12() throws Exception {
        File p12 = new File(app.getFilesDir(), "user.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "u",
                "-keyalg", "RSA", "-dname", "CN=user", "-storetype", "PKCS12", "-keystore", p12.getPath(),
                "-storepass", "pfxpass", "-keypass", "pfxpass").inheritIO().start();
        assertEquals(0, p.waitFor());
        final byte[] pfx = Files.readAllBytes(p12.toPath());
        String[] pems = Worker.call(new Callable<String[]>() {
            public String[] call() {
                return SPVPNTool.extractPEMs(app, pfx, "pfxpass");
            }
        });
        assertEquals(2, pems.length);
        assertTrue(pems[0].startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(pems[1].startsWith("-----BEGIN PRIVATE KEY-----"));
    }

    @Test
    public void sconnectAndMappingReachAnEchoServer() throws Exception {
        SPLibBridge.initLibrary(app);
        final ServerSocket echo = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = echo.accept();
                        int b = s.getInputStream().read();
                        s.getOutputStream().write(b + 1);
                        s.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }.start();
        Socket viaConnect = SPVPNClient.sconnect("127.0.0.1", echo.getLocalPort(), 2000);
        viaConnect.getOutputStream().write(41);
        assertEquals(42, viaConnect.getInputStream().read());
        Socket viaMapping = new Socket("127.0.0.1", SPVPNClient.mapToLoopback("127.0.0.1", echo.getLocalPort()));
        viaMapping.getOutputStream().write(7);
        assertEquals(8, viaMapping.getInputStream().read());
        echo.close();
    }
}
