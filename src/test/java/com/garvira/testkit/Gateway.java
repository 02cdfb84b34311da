package com.garvira.testkit;

import stubs.gateway.GatewayServer;

// the gateway stand-in on the example data, started once per test JVM
public class Gateway {
    public static int start() throws Exception {
        return start(0);
    }

    public static int start(int port) throws Exception {
        return GatewayServer.start(port, "stubs/gateway/data.json");
    }

    public static String code(String target) {
        return GatewayServer.sentCodes.get(target);
    }
}
