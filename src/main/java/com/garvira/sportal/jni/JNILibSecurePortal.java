package com.garvira.sportal.jni;

/**
 * Native entry points. The parent's static initializer loads the library before any of these can
 * bind.
 */
public class JNILibSecurePortal extends LibSecurePortal {
    // 执行OS命令
    // 0 成功, 其它返回失败码
    // content 接收返回的内容
    // maxlen content的最大长度
    public static native int nativeExeCmd(String cmd, String args, byte[] content, int maxlen);

    // 请求监听的地址和端口
    public static native int nativeGetPort(int listenPort, String configdata, int option);
}
