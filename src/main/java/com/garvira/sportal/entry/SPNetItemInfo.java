/*
 * Lists this process's view of network sockets by reading the kernel tables under /proc/self/net,
 * then tags each socket with its owning package and process id. loadNetConnList reads each table
 * through readFile and hands every data line to parse, which fills protocol, remote address and
 * port, state and uid. It then resolves each uid to a package name and each package name to a
 * running pid. compareTo orders items by uid.
 */
package com.garvira.sportal.entry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络连接项信息
 *
 */
public class SPNetItemInfo implements Comparable<SPNetItemInfo>{
    /**
     * Table file names; each index equals the matching PROTOCOL_* value.
     */
    public static final String[] PROTOCOLS = {"tcp", "tcp6", "udp", "udp6", "raw", "raw6"};
    
    /**
     * Indexed by the state code that parse reads, so STATES[state] gives its name, matching the
     * STATE_* constants; for example, 10 is TCP_LISTEN.
     */
    public static final String STATES[] = {
            "ERROR_STATUS",
            "TCP_ESTABLISHED",
            "TCP_SYN_SENT",
            "TCP_SYN_RECV",
            "TCP_FIN_WAIT1",
            "TCP_FIN_WAIT2",
            "TCP_TIME_WAIT",
            "TCP_CLOSE",
            "TCP_CLOSE_WAIT",
            "TCP_LAST_ACK",
            "TCP_LISTEN",
            "TCP_CLOSING"
    };

    public static int PROTOCOL_TCP   = 0;
    public static int PROTOCOL_TCP6  = 1;   
    public static int PROTOCOL_UDP   = 2;
    public static int PROTOCOL_UDP6  = 3;
    public static int PROTOCOL_RAW   = 4;
    public static int PROTOCOL_RAW6  = 5;

    public static final int STATE_ERROR_STATUS   = 0;
    public static final int STATE_TCP_ESTABLISHED= 1;
    public static final int STATE_TCP_SYN_SENT   = 2;
    public static final int STATE_TCP_SYN_RECV   = 3;
    public static final int STATE_TCP_FIN_WAIT1  = 4;
    public static final int STATE_TCP_FIN_WAIT2  = 5;
    public static final int STATE_TCP_TIME_WAIT  = 6;
    public static final int STATE_TCP_CLOSE      = 7;
    public static final int STATE_TCP_CLOSE_WAIT = 8;
    public static final int STATE_TCP_LAST_ACK   = 9;
    public static final int STATE_TCP_LISTEN     = 10;
    public static final int STATE_TCP_CLOSING    = 11;
    
    public int     protocol          = PROTOCOL_TCP;    //协议
    public String  rem_ip            = "";              //ip地址
    public int     rem_port          = 0;               //端口
    public int     state             = -1;              //TCP连接状态
    public int     uid               = 0;               //UID
    public int     pid               = 0;               //PID
    public String  pkgname           = "";              //包名

    /**
     * total selects all six tables; otherwise only tcp and tcp6 are read.
     */
    public static List<SPNetItemInfo> loadNetConnList (Context context, boolean total) {
        List<SPNetItemInfo> items = new ArrayList<>();
        String files[] = null;
        if (total) {
            files = new String[] {"tcp", "tcp6", "udp", "udp6", "raw", "raw6"};
        } else {
            files = new String[] {"tcp", "tcp6"};
        }
        for (String fn : files) {
            // readFile yields an empty array on failure, so content is "" and the split has a
            // single element; the loop starting at index 1 then adds nothing.
            String content = new String(readFile("/proc/self/net/" + fn));
            String lines[] = content.split("\n");
            // 第一行为表头
            for (int i = 1; i < lines.length; i++) {
                SPNetItemInfo info = parse(fn, lines[i]);
                if (info.state != STATE_TCP_LISTEN && !info.rem_ip.equals("0.0.0.0")) {
                    items.add(info);
                }
            }
        }

        // 计算PID
        PackageManager pm = context.getPackageManager();
        ActivityManager am =  (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        try {
            // Any failure here, including a null result, leaves the list empty, and every pid then
            // stays 0.
            processes.addAll(am.getRunningAppProcesses());
        } catch (Throwable ex) {
            // XXX just ignore
        }
        for (SPNetItemInfo item : items) {
            try {
                // A failure leaves the empty default. A running process whose name equals the
                // package name supplies the pid.
                item.pkgname = pm.getNameForUid(item.uid);
            } catch (Throwable ex) {
                // XXX just ignore
            }
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (null != p.processName && p.processName.equals(item.pkgname)) {
                    item.pid = p.pid;
                    break;
                }
            }
        }

        return items;
    }
    
    /**
     * Each line is split on whitespace. Field 2 is the remote address as hex IP and hex port,
     * field 3 the hex state and field 7 the decimal uid. An unknown protocol name keeps
     * PROTOCOL_TCP. A line with fewer fields or bad hex throws out of the method.
     */
    public static SPNetItemInfo parse (String protocol, String line) {
        SPNetItemInfo item = new SPNetItemInfo();
        if ("tcp".equalsIgnoreCase(protocol)) {
            item.protocol = PROTOCOL_TCP;
        } else if ("tcp6".equalsIgnoreCase(protocol)) {
            item.protocol = PROTOCOL_TCP6;
        } else if ("udp".equalsIgnoreCase(protocol)) {
            item.protocol = PROTOCOL_UDP;
        } else if ("udp6".equalsIgnoreCase(protocol)) {
            item.protocol = PROTOCOL_UDP6;
        } else if ("raw".equalsIgnoreCase(protocol)) {
            item.protocol = PROTOCOL_RAW;
        } else if ("raw6".equalsIgnoreCase(protocol)) {
            item.protocol = PROTOCOL_RAW6;
        }
        String fields[] = line.trim().split("\\s+");
        String rem_addr[] = fields[2].split("\\:");
        item.rem_ip = parseIP(rem_addr[0]);
        // The port is hex, so "01BB" gives 443; the mask keeps the value within 16 bits.
        item.rem_port = Integer.parseInt(rem_addr[1], 16);
        item.rem_port &= 0xFFFF;
        item.state = Integer.parseInt(fields[3], 16);
        item.uid = Integer.parseInt(fields[7]);
        return item;
    }
    
    // 取末尾8个十六进制字符，按小端字节序解析为IPv4地址
    public static String parseIP (String str) {
        long ip = Long.parseLong(str.substring(str.length() - 8), 16);
        StringBuilder ipaddr = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            long b = 0xFF & ip;
            if (i > 0) {
                ipaddr.append(".");
            }
            ipaddr.append(String.valueOf(b));
            ip >>= 8;
        }
        return ipaddr.toString();
    }
    
    /**
     * Reads in 1 KB chunks. Any error is swallowed, and whatever was read so far is returned,
     * possibly an empty array.
     */
    private static byte[] readFile (String filename) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream ins = null;
        try {
            ins = new FileInputStream(filename);
            byte buffer[] = new byte[1024];
            int len = 0;
            while (-1 != (len = ins.read(buffer))) {
                baos.write(buffer, 0, len);
            }
            ins.close();
        } catch (Exception ex) {
            // XXX just ignore
        } finally {
            try {
                if (ins != null) {
                    ins.close();
                }
            } catch (Exception e) {
            }
        }
        return baos.toByteArray();
    }
    
    @Override
    public int compareTo(SPNetItemInfo o) {
        // Ascending by uid; equal uids compare as 0, so sorting keeps items with the same uid
        // together.
        return (this.uid < o.uid ? -1 : (this.uid == o.uid ? 0 : 1));
    }
}
