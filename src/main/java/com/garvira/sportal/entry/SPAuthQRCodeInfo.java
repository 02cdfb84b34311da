/*
 * Response carrying QR-code authentication values; its onParsed override copies the session id, QR
 * code data and URL, token and user id out of the inherited data holder by key.
 */
package com.garvira.sportal.entry;

/**
 * 二维码认证码信息
 *
 */
public class SPAuthQRCodeInfo extends SPRESTRsp {
    private static final long serialVersionUID = -5807449237574314429L;
    public String sid;
    
    public String qrcode_data; // 二维码主要数据部分
    public String qrcode_url; // 二维码URL部分
    
    public String token;
    public String uid;

    @Override
    protected void onParsed() {
        sid = data.getStr("sid");
        qrcode_data = data.getStr("qrcode_data");
        qrcode_url = data.getStr("qrcode_url");
        token = data.getStr("token");
        uid = data.getStr("uid");
    }
}
