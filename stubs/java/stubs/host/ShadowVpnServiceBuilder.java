package stubs.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for what Robolectric lacks as a host: VpnService.Builder that can establish a tunnel.
 * It records the addresses, routes, DNS servers and allowed / disallowed apps, and establish()
 * hands back a working descriptor: one end of a loopback datagram pair, each datagram one IP
 * packet. The other end is the device (device()), through which a run writes and reads packets;
 * it also sends empty datagrams now and then, which a read of the descriptor sees as "no packet",
 * as a non-blocking tun read would.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> allowedApps = new ArrayList<>();
    public static final List<String> disallowedApps = new ArrayList<>();
    private static Device device;

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        return real;
    }

    @Implementation
    protected synchronized ParcelFileDescriptor establish() throws Exception {
        if (null != device) {
            device.close();
        }
        device = new Device();
        Field fd = device.tun.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(device.tun));
    }

    // the device side of the last descriptor established
    public static synchronized Device device() {
        return device;
    }

    public static class Device {
        final DatagramChannel tun;
        final DatagramChannel peer;
        volatile boolean open = true;

        Device() throws Exception {
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            tun = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            peer = DatagramChannel.open().bind(new InetSocketAddress(lo, 0));
            tun.connect(peer.getLocalAddress());
            final ByteBuffer empty = ByteBuffer.allocateDirect(0);
            final java.net.SocketAddress to = tun.getLocalAddress();
            Thread idle = new Thread("vpn-device-idle") {
                public void run() {
                    while (open) {
                        try {
                            peer.send(empty, to);
                            Thread.sleep(2);
                        } catch (Exception ex) {
                            return;
                        }
                    }
                }
            };
            idle.setDaemon(true);
            idle.start();
        }

        // an IP packet into the tunnel, as an app would send it
        public void send(byte[] packet) throws Exception {
            peer.send(ByteBuffer.wrap(packet), tun.getLocalAddress());
        }

        // the next packet the tunnel delivers, or null after the timeout
        public byte[] receive(long timeout, TimeUnit unit) throws Exception {
            peer.configureBlocking(false);
            long end = System.nanoTime() + unit.toNanos(timeout);
            ByteBuffer buf = ByteBuffer.allocate(65536);
            while (System.nanoTime() < end) {
                buf.clear();
                if (null != peer.receive(buf) && buf.position() > 0) {
                    byte[] packet = new byte[buf.position()];
                    buf.flip();
                    buf.get(packet);
                    return packet;
                }
                Thread.sleep(2);
            }
            return null;
        }

        void close() throws Exception {
            open = false;
            peer.close();
        }
    }
}
