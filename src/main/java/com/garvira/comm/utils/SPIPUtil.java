/*
 * Helpers for IPv4 addresses held as strings, bytes and unsigned 32-bit values in a long, plus
 * mask and CIDR conversions, parsing of rule strings into an SPIPPool, and reading or patching raw
 * IPv4 packets. The long form links them: ipToLong and bytesToLong produce it, longToIP turns it
 * back, and the range, mask and CIDR helpers work on it. IPHeader decodes the first 24 bytes of a
 * packet for logging, and fixIPPacketMSS lowers the MSS of TCP SYN packets and recomputes the TCP
 * checksum.
 */
package com.garvira.comm.utils;

import android.text.TextUtils;

import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.net.SPIPRouteItem;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SPIPUtil {

    public static String nameToIP(String hostname) {
        try {
            // May do a blocking DNS lookup; on any failure the input comes back unchanged, so a
            // failed name looks the same as a returned address.
            return InetAddress.getByName(hostname).getHostAddress();
        } catch (Exception ex) {
            return hostname;
        }
    }

    /**
     * 检查是否是IPv4的格式
     */
    public static boolean isIPv4(String host) {
        try {
            // Limit -1 keeps trailing empty parts, so "1.2.3.4." splits into 5 parts and is
            // rejected.
            String[] segments = host.split("\\.", -1);
            if (segments.length == 4) {
                for (String seg : segments) {
                    int v = Integer.parseInt(seg);
                    if (v < 0 || v > 255) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 验证是否一个IP
     *
     * @param ipstr 地址字符串
     * @return IPv4: 4, IPv6: 6, Error: 0
     */
    public static int validateIP(String ipstr) {
        try {
            // Host names are resolved too, so a name that resolves gives 4 or 6, not 0.
            InetAddress addr = InetAddress.getByName(ipstr);
            if (addr instanceof Inet4Address) {
                return 4;
            } else if (addr instanceof Inet6Address) {
                return 6;
            } else {
                return 0;
            }
        } catch (Exception exx) {
            return 0;
        }
    }

    public static long ipToLong(String ipAddress) {
        long result = 0;
        try {
            String[] segments = ipAddress.split("\\.");
            result += Long.parseLong(segments[0]) << 24;
            result += (Integer.parseInt(segments[1])) << 16;
            result += (Integer.parseInt(segments[2])) << 8;
            result += Integer.parseInt(segments[3]);
        } catch (Exception ex) {
            result = -1;
        }

        return result & 0xffffffffL;
    }

    public static int maskToLen(String mask) {
        long netmask = ipToLong(mask);
        // 转成正数
        netmask = netmask + 0xffffffffL + 1;
        int lenZeros = 0;
        while ((netmask & 0x01) == 0) {
            ++lenZeros;
            netmask >>= 1;
        }
        if (netmask != (0x1FFFFFFFFl >> lenZeros)) {
            return 32;
        } else {
            return 32 - lenZeros;
        }
    }

    public static String lenToMask(int len) {
        long mask = 0xffffffffl & ~(0xffffffffl >> len);
        return longToIP(mask);
    }

    public static byte[] ipToBytes(String ip) {
        // The array length follows the number of parts; parts above 127 become negative bytes, and
        // a non-number throws NumberFormatException.
        String[] strs = ip.split("\\.");
        byte[] ipAddress = new byte[strs.length];
        for (int i = 0; i < strs.length; i++) {
            ipAddress[i] = (byte) Integer.parseInt(strs[i]);
        }
        return ipAddress;
    }

    public static long bytesToLong(byte[] bytes) {
        long ip = 0;

        // Any array that is null or not exactly 4 bytes yields 0.
        if (null != bytes && bytes.length == 4) {
            ip += (bytes[0] & 0xFFL) << 24;
            ip += (bytes[1] & 0xFFL) << 16;
            ip += (bytes[2] & 0xFFL) << 8;
            ip += (bytes[3] & 0xFFL);
        }

        return ip & 0xffffffffL;
    }

    public static String longToIP(long ip) {
        StringBuilder result = new StringBuilder();
        result.append(ip >> 24 & 0xff).append(".");
        result.append(ip >> 16 & 0xff).append(".");
        result.append(ip >> 8 & 0xff).append(".");
        result.append(ip & 0xff);

        return result.toString();
    }

    public static void ipRangeToCIDR(List<SPIPCIDR> ipCIDRs, long start, long end) {
        // Splits start..end inclusive into blocks, each the largest aligned block starting at
        // start that fits the remaining count, then recurses on the rest. Example: x.x.x.0 to
        // x.x.x.5 (6 addresses) gives a /30 of 4 addresses, then x.x.x.4 with 2 left gives a /31.
        // If start exceeds end, one /32 for start is still added.
        long maxCount = end - start + 1;
        int prefixLength = 32;
        long hostCount = 1;
        long subnet = start;

        while ((subnet & 0x1) == 0 && (hostCount * 2) <= maxCount) {
            --prefixLength;
            hostCount *= 2;
            subnet >>= 1;
        }
        ipCIDRs.add(new SPIPCIDR(start, prefixLength));

        // 不够时前进
        start += hostCount;

        if (start <= end) {
            ipRangeToCIDR(ipCIDRs, start, end);
        }
    }

    public static SPIPRouteItem cidrToRoute(SPIPCIDR cidr) {
        SPIPRouteItem route = new SPIPRouteItem();
        // Converts the long address and the prefix length into dotted network and mask strings.
        route.network = SPIPUtil.longToIP(cidr.address);
        route.mask = SPIPUtil.lenToMask(cidr.prefix);
        return route;
    }

    public static SPIPPool ipRulesToPool(String rules, String splitter) {
        SPIPPool pool = new SPIPPool();

        // The splitter is quoted, so it matches literally. A rule with "/" is read as address and
        // mask, one with "-" as a range (the slash is checked first), and anything else as a
        // single address.
        String[] ruleList = rules.split(Pattern.quote(splitter));
        for (String rule : ruleList) {
            rule = rule.trim();
            if (!TextUtils.isEmpty(rule)) {
                int pos = -1;
                if ((pos = rule.indexOf("/")) != -1) {
                    pool.pushIPMask(rule.substring(0, pos), rule.substring(pos + 1));
                } else if ((pos = rule.indexOf("-")) != -1) {
                    pool.pushIPRange(rule.substring(0, pos), rule.substring(pos + 1));
                } else {
                    long ip = ipToLong(rule);
                    if (ip > 0 && ip < 0xffffffffL) {
                        pool.pushIP(ip);
                    }
                }
            }
        }

        return pool;
    }

    public static long getStartAddress(long network, long mask) {
        return network & mask;
    }

    public static long getEndAddress(long network, long mask) {
        return ((network & mask) | (~mask)) & 0xffffffffL;
    }

    public static class IPHeader {
        public int version;
        public int headerLength;
        public int serviceType;
        public int packetLength;
        public int id;
        public int flag;
        public int offset;

        public int ttl;
        public int protocol;
        public String protocolName;
        public int checksum;

        public String src_ip;
        public String dst_ip;
        public int src_port;
        public int dst_port;

        public static IPHeader parse(byte[] bytes, int offset) {
            ByteBuffer packet = ByteBuffer.allocate(24);
            // Copies at most 24 bytes into a zeroed buffer, so with shorter input the later fields
            // read 0; ports are read at bytes 20 to 23, right after a 20-byte header, whatever
            // headerLength says.
            packet.put(bytes, offset, Math.min(bytes.length - offset, 24));
            packet.rewind();

            IPHeader header = new IPHeader();
            int first = packet.get();
            header.version = (first >> 4) & 0xF;
            // headerLength keeps the raw field value in 32-bit words, not bytes.
            header.headerLength = first & 0xF;

            header.serviceType = packet.get() & 0xFF;
            header.packetLength = packet.getShort() & 0xFFFF;

            header.id = packet.getShort() & 0xFFFF; // short
            int flagPosition = packet.getShort();
            header.flag = (flagPosition >> 13) & 0xF;
            header.offset = flagPosition & 0x1FFF;

            header.ttl = packet.get() & 0xFF;
            header.protocol = packet.get() & 0xFF;
            if (header.protocol == 6) {
                header.protocolName = "TCP";
            } else if (header.protocol == 17) {
                header.protocolName = "UDP";
            } else {
                header.protocolName = String.valueOf(header.protocol);
            }
            header.checksum = packet.getShort() & 0xFFFF;

            // src ip
            header.src_ip = header.ip2Str(packet);
            // dst ip
            header.dst_ip = header.ip2Str(packet);

            if (header.protocol == 6 || header.protocol == 17) {
                header.src_port = packet.getShort() & 0xFFFF;
                header.dst_port = packet.getShort() & 0xFFFF;
            }

            return header;
        }

        public void str2IP(ByteBuffer packet, String ip) {
            // Writes the four parts of a dotted address at the buffer's position, advancing it by
            // 4.
            String[] split = ip.split("\\.");
            for (int i = 0; i < 4; i++) {
                packet.put((byte) Integer.parseInt(split[i]));
            }
        }

        public String ip2Str(ByteBuffer packet) {
            // Arguments are evaluated left to right, so the four reads keep byte order; parse
            // calls this for the source address before the destination address.
            return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    packet.get() & 0xFF, packet.get() & 0xFF,
                    packet.get() & 0xFF, packet.get() & 0xFF);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("IPHeader[").append(protocolName).append(" ");
            sb.append(src_ip).append("->").append(dst_ip).append("]");
            return sb.toString();
        }
    }

    public static String logIPHead(byte[] bytes, int offset) {
        return IPHeader.parse(bytes, offset).toString();
    }

    public static boolean isLoopback(long ip) {
        // Both bounds are inclusive.
        return ip >= SPIPPool.LOOPBACK_MIN && ip <= SPIPPool.LOOPBACK_MAX;
    }

    public static boolean isMulticast(long ip) {
        return ip >= SPIPPool.MULTICAST_MIN && ip <= SPIPPool.MULTICAST_MAX;
    }

    public static Set<String> getSystemDnsList() {
        Set<String> servers = new HashSet<>();
        try {
            // SystemProperties is a hidden class, so it is reached by reflection; a failure there
            // leaves the set empty, and a failure on one key skips only that key. Empty values are
            // skipped and the set drops duplicates.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", String.class);
            for (String name : new String[]{"net.dns1", "net.dns2", "net.eth0.dns1", "net.eth0.dns2", "net.rmnet0.dns1", "net.rmnet0.dns2", "dhcp.tiwlan0.dns1", "dhcp.tiwlan0.dns2"}) {
                try {
                    String value = SPStringUtil.opt((String) method.invoke(null, name));
                    if (value.length() > 0 && !servers.contains(value)) {
                        servers.add(value);
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }

        return servers;
    }

    public static long getDstIP(byte[] packet, int offset) {
        long[] dstip = new long[4];
        // The destination address sits at bytes 16 to 19 of the IPv4 header; there is no length
        // check, so the packet must hold at least offset + 20 bytes.
        dstip[0] = packet[offset + 16] & 0xFF;
        dstip[1] = packet[offset + 17] & 0xFF;
        dstip[2] = packet[offset + 18] & 0xFF;
        dstip[3] = packet[offset + 19] & 0xFF;

        return (dstip[0] << 24) + (dstip[1] << 16) + (dstip[2] << 8) + dstip[3];
    }

    /**
     * 将 SYN 包中大于 1400 的 MSS 改为 1360，并重新计算 TCP 校验和
     *
     * @param packet 数据缓冲区
     * @param offset IP 包起始位置
     * @param count  IP 包长度
     */
    public static void fixIPPacketMSS(byte[] packet, int offset, int count) {
        if (count > 48) {
            ByteBuffer ipbuf = ByteBuffer.wrap(packet, offset, count);
            int version = (packet[offset] >> 4) & 0xF;
            // The header length field counts 32-bit words, so it is multiplied by 4 to get bytes.
            int ip_len = (packet[offset] & 0xF) * 4;
            int protocol = packet[offset + 9] & 0xFF;
            // 仅对 TCP 有效
            int flags = packet[offset + ip_len + 13] & 0xF;
            if (version == 4 && protocol == 0x06 && (flags & 0x2) > 0) {
                // MSS is read at TCP offset 22, the value of the first option right after a
                // 20-byte TCP header; the checksum is at TCP offset 16.
                int msspos = offset + ip_len + 22;
                int chksumpos = offset + ip_len + 16;

                ipbuf.position(msspos);
                short mss = ipbuf.getShort();
                // The value is read as a signed short, so only 1401 to 32767 are changed; e.g.
                // 1460 becomes 1360.
                if (mss > 1400) {
                    mss = 1360;
                    ipbuf.position(msspos);
                    ipbuf.putShort(mss);
                    // The checksum field is zeroed first so that the old value is left out of the
                    // new sum.
                    short checksum = 0;
                    ipbuf.position(chksumpos);
                    ipbuf.putShort(checksum);
                    // Summing from offset 12 covers the source and destination addresses, any IP
                    // options, and the whole TCP segment up to the buffer limit of offset + count.
                    ipbuf.position(offset + 12);
                    checksum = checksum(ipbuf, count, ip_len);
                    ipbuf.position(chksumpos);
                    ipbuf.putShort(checksum);
                }
            }
        }
    }

    //计算校验和
    private static short checksum(ByteBuffer buf, int total, int iplen) {
        int sum = 0;
        while (buf.remaining() > 1)
            sum += (0xFF00 & (buf.get() << 8)) + (0xFF & buf.get());
        if (buf.remaining() > 0)
            sum += 0xFF00 & (buf.get() << 8);

        // Adds the TCP length (total minus the IP header length) plus protocol number 6, which
        // completes the pseudo-header; e.g. 60 bytes with a 20-byte header adds 46.
        sum += total - iplen + 6;
        while (sum >> 16 > 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        // The checksum is the one's complement of the folded sum.
        sum = ~sum;

        return (short) (sum & 0xFFFF);
    }
}
