/*
 * Maps gateway error codes to user-facing text in a static table that callers can extend at
 * runtime; lookups and updates are synchronized on the class, since SparseArray has no locking of
 * its own.
 */
package com.garvira.sportal.gateway;

import android.util.SparseArray;

/**
 * The gateway's error code to text table; unknown codes get a generic text with the code.
 */
public class GatewayErrorText {
    // when set, the SDK's login errors carry the code as "[%08X]" before the text
    public static boolean withErrorCode = false;

    /**
     * Keyed by the full 32-bit code; filled in the static block and changed afterwards only
     * through putErrMsg.
     */
    private static final SparseArray<String> texts = new SparseArray<>();

    static {
        // Code 0 maps to "", so a success code gives an empty message rather than the unknown-code
        // text.
        texts.put(0, "");
        texts.put(0x0FFFFFFF, "网络连接失败，请检查网络或服务器地址");
        texts.put(0x0FFFFFF1, "网关应答错误");
        texts.put(0x0F000010, "网关错误");
        texts.put(0x0F000011, "当前网络不被允许登录");
        texts.put(0x0F0000E0, "不支持的多步认证");
        texts.put(0x0F0000F1, "初始化国密TF卡失败");
        texts.put(0x0F0000F4, "读取国密TF卡证书失败");
        texts.put(0x0F020001, "隧道连接中断");
        texts.put(0x0F020003, "隧道建立失败");
        texts.put(0x0F110003, "请输入短信验证码");
        texts.put(0x0F110004, "请输入邮箱验证码");
        texts.put(0x0F110005, "请重置密码");
        texts.put(0x0F110008, "认证失败");
        texts.put(0x01000406, "用户名或密码错误");
        texts.put(0x0100040C, "短信验证码错误或失效");
        texts.put(0x02000402, "无效认证服务器");
        texts.put(0x02000404, "会话已过期，请重新登录");
        texts.put(0x0200041F, "会话续期失败");
        texts.put(0x02000424, "证书设置失败");
        texts.put(0x02000429, "密码即将过期");
        texts.put(0x11000400, "无效的二维码");
        texts.put(0x11000416, "无法识别的二维码");
    }

    /**
     * Adds a code, or replaces the built-in text for one.
     */
    public static synchronized void putErrMsg(int errcode, String text) {
        texts.put(errcode, text);
    }

    public static String getErrMsg(int errcode) {
        // %08X pads to eight upper-case hex digits, e.g. 0x100 shows as 00000100 and -1 as
        // FFFFFFFF; the fallback is formatted even when the code is known.
        return getErrMsg(errcode, String.format("未知错误 [%08X]", errcode));
    }

    public static synchronized String getErrMsg(int errcode, String fallback) {
        return texts.get(errcode, fallback);
    }
}
