package com.garvira.testkit;

import com.garvira.sportal.jni.SPLibBridge;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import stubs.gateway.GatewayServer;
import stubs.nativelib.Engine;

// the gateway stand-in on the example data, started once per test JVM
public class Gateway {
    public static int start() throws Exception {
        return start(0);
    }

    // also starts the SDK's init and waits for the native stand-in's proxy, through which the SDK
    // reaches the gateway: the SDK waits 1 s for it, which a loaded machine's first run can outlast
    public static int start(int port) throws Exception {
        int bound = GatewayServer.start(port, "stubs/gateway/data.json");
        SPLibBridge.initLibrary(RuntimeEnvironment.getApplication());
        Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return Engine.getPort(0x10, "", 0) > 0;
            }
        });
        return bound;
    }

    // the code the gateway sent to target, waited for: the SDK tells that it is sent before it is
    public static String code(final String target) throws Exception {
        Worker.until(new Callable<Boolean>() {
            public Boolean call() {
                return GatewayServer.sentCodes.containsKey(target);
            }
        });
        return GatewayServer.sentCodes.get(target);
    }

    // a trust store holding the certificate the build made for the gateway stand-in
    public static KeyStore certificate() throws Exception {
        KeyStore gateway = KeyStore.getInstance("PKCS12");
        gateway.load(new FileInputStream("target/native/gateway.p12"), "gateway".toCharArray());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", gateway.getCertificate("gateway"));
        return trusted;
    }

    // the platform's trust store (the JVM's, here) trusts the gateway from now on
    public static void trustedByThePlatform(File dir) throws Exception {
        File trust = new File(dir, "trust.p12");
        certificate().store(new FileOutputStream(trust), "trust".toCharArray());
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
    }
}
