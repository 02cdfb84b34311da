/*
 * Collects device details and uploads a log file as a multipart POST to a fixed HTTPS log server,
 * first sending the same file to the VPN server's /rest/log/ endpoint when a ticket and host are
 * given. uploadLog drives everything: it checks the file, moves itself off the main thread, shows
 * a waiting popup, builds a device-info JSON and calls upLogToVpn. Each request body is streamed
 * as the uploadLogHeader text, then the raw file via writeLog, then uploadLogTail. The static
 * message strings are shared by all calls, and results and failures are posted back to the main
 * thread as message boxes.
 */
package com.garvira.comm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.secid.uniq.SPUniqueIDUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLogUtil {

    private static final String TAG = "SPLogUtil";

    /**
     * Arguments for a one-shot logcat dump (-d) that silences the default filter (-s), then admits
     * the listed tags at verbose level plus wildcard entries at fatal, error and warning levels.
     */
    private static String[] LOGCAT_CMD = new String[] { "logcat", "-d", "-s", "vpncore:V", "vpnclient:V", "sportal:V", "secm:V", "secmobi:V", "*:F", "*:E", "*:W" };

    /**
     * These message fields start with the default-language text and are not final, so the English
     * branch in uploadLog overwrites them; this class never assigns the default text again, so
     * once switched they stay English for the life of the process.
     */
    private static String title_waiting    = "请稍后";
    private static String status           = "正在收集日志信息";
    private static String collect_err      = "收集设备信息失败: ";
    private static String uploading_log    = "正在上传日志信息";
    private static String upload_err       = "上传失败";
    private static String logserv_err_prefix = "日志服务器异常(错误码 ";
    private static String logserv_err_suffix = "),请联系管理员.";
    private static String tips             = "提示";
    private static String connect_err      = "无法连接日志服务器";
    private static String log_err          = "收集或上传日志失败: ";
    private static String cancel           = "取消";
    private static String retry            = "重试";
    private static String init_log_err     = "日志文件生成失败";

    /**
     * Can be called from any thread; log_path must name an existing, non-empty regular file. The
     * retry dialog calls this method again from the main thread, which dispatches to a fresh
     * worker and repeats every step from the file check on.
     */
    @SuppressLint("TrulyRandom")
    public static void uploadLog(final Context context,final String log_path, final String svr_host, final int svr_port, final String auth_user,final String ticket) {

        //part initialize
        if(SPApplication.isLocale_En()){

            title_waiting    = "Waitting";
            status           = "Collecting log...";
            collect_err      = "Collected log error: ";
            uploading_log    = "uploading log info";
            upload_err       = "upload error";
            logserv_err_prefix = "log server error(Error Code ";
            logserv_err_suffix = "),please contact adminstrator.";
            tips             = "Info";
            connect_err      = "connect log server error";
            log_err          = "collect or upload log error: ";
            cancel           = "cancel";
            retry            = "retry";
            init_log_err     = "megre log file failed";
        }

        //check log
        File file = new File(log_path);
        // Any of these cases ends the call at once with a short toast of init_log_err, a colon and
        // the path, before any thread, popup or network work starts.
        if (!file.exists() || file.isDirectory()||file.length() == 0) {
            Toast.makeText(context.getApplicationContext(), init_log_err + ":"
                    + log_path, Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "uploadLog file path is " + log_path);
        // Network I/O and sleeps must stay off the UI thread, so a call made there re-enters
        // itself on a new thread and returns. The second entry repeats the file check and
        // continues from here.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {

                @Override
                public void run() {
                    uploadLog(context, log_path, svr_host, svr_port, auth_user, ticket);
                }

            }.start();
            return;
        }

        // The popup is created by a main-thread runnable but read by this worker and by the later
        // result runnables, so it is passed through an AtomicReference rather than a plain local.
        final AtomicReference<SPPopupWaiting> msgbox = new AtomicReference<SPPopupWaiting>();
        SPIntentUtil.runOnMainThread(new Runnable() {

            public void run() {
                msgbox.set(SPPopupWaiting.popup(context, title_waiting, null, null));
                msgbox.get().setMessage(status);
            }
        }, 0);

        // Waits a fixed second, then polls at most 500 times at 10 ms, so the worker waits at most
        // about six seconds in all for the popup to appear.
        SPSystemUtil.sleepEx(1000);
        // the popup is made on the main thread: it must exist before its message is set
        for (int i = 0; i < 500 && null == msgbox.get(); ++i) {
            SPSystemUtil.sleepEx(10L, 0);
        }

        // The device fingerprint is extended with the server host, the port stored as a string,
        // the user name and the OEM name.
        JSONObject devinfo = SPUniqueIDUtil.getDeviceFP(context);
        SPJSONUtil.put(devinfo, "svr.host", svr_host);
        SPJSONUtil.putStr(devinfo, "svr.port", svr_port);
        SPJSONUtil.put(devinfo, "svr.username", auth_user);
        SPJSONUtil.put(devinfo, "app.oem", SPOEM.oemName());
        SPTunStatus tun = SPVPNClient.getTunnelStatus();
        // Tunnel status is added only when a VPN host is recorded, so no empty tunnel entry
        // appears while disconnected.
        if (!TextUtils.isEmpty(tun.vpn_host)) {
            SPJSONUtil.put(devinfo, "vpn.tunnel.status", tun.toJSON());
        }
        JSONArray admins = new JSONArray();
        // A failure while listing active device-admin packages is ignored, and "dev.admins" still
        // gets whatever names were added before it, possibly an empty array.
        try {
            List<String> pkgnames = SPSystemUtil.getActiveAdminPkgnames(context);
            for (String pkgname : pkgnames) {
                admins.put(pkgname);
            }
        } catch (Exception ex) {

        }
        SPJSONUtil.put(devinfo, "dev.admins", admins);
        byte[] meta = null;
        try {
            // Pretty-prints the JSON with a two-space indent using the platform default charset.
            // If that fails, the popup is closed, collect_err is shown with the exception text,
            // and no upload happens.
            meta = devinfo.toString(2).getBytes();
        } catch (final Exception ex) {
            SPIntentUtil.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    msgbox.get().close(0);
                    SPPopupMsgBox.popup(context, "", collect_err
                            + ex.getLocalizedMessage());
                }

            }, 0);
            return;
        }
        msgbox.get().setMessage(uploading_log);

        // Logs only whether a ticket exists, never its value.
        Log.v(TAG, "Upload log ticket is " + (TextUtils.isEmpty(ticket) ? "empty" : "set"));
        // The VPN upload runs first and blocks this thread. upLogToVpn logs and swallows every
        // failure, so the log-server upload below always follows.
        if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(svr_host)) {
            upLogToVpn(log_path, svr_host, svr_port, auth_user, ticket);
        } else {
            Log.d(TAG, "user is not login, do not upload log to vpn");
        }

        try {
            StringBuilder sburl = new StringBuilder();
            sburl.append("https://")
                    .append("log.vendor.example")
                    .append(":")
                    .append("8443")
                    .append("/upload.php");
            String url = sburl.toString();
            Log.v(TAG, "Upload log to " + url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            // Both connecting and each read give up after 8 seconds. Either timeout throws an
            // IOException and ends in the connect_err dialog.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Connection", "Keep-Alive");

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The boundary "*****" must match the one hard-coded in uploadLogHeader and
            // uploadLogTail, or the server cannot split the parts.
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=*****");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");
            Date date = new Date(System.currentTimeMillis());
            // The name drops empty parts together with their hyphen. For example, host "h" and
            // user "u" give "vpn-android-h-u-<yyyyMMdd_HHmmss>.txt", and a missing host gives
            // "vpn-android-u-<yyyyMMdd_HHmmss>.txt".
            String log_filename = "";
            if (!TextUtils.isEmpty(svr_host)) {
                if (!TextUtils.isEmpty(auth_user)) {
                    log_filename = "vpn-android-" + svr_host
                            + "-" + auth_user + "-"
                            + simpleDateFormat.format(date) + ".txt";
                } else {
                    log_filename = "vpn-android-" + svr_host
                            + "-" + simpleDateFormat.format(date)
                            + ".txt";
                }
            } else {
                if (!TextUtils.isEmpty(auth_user)) {
                    log_filename = "vpn-android-" + auth_user
                            + "-" + simpleDateFormat.format(date)
                            + ".txt";
                } else {
                    log_filename = "vpn-android-"
                            + simpleDateFormat.format(date)
                            + ".txt";
                }
            }

            // The body order is fixed: the multipart header ending in the file part's headers, the
            // raw file bytes, then the closing boundary. Closing the output stream completes the
            // request before getResponseCode reads the reply.
            conn.connect();
            conn.getOutputStream().write(
                    uploadLogHeader(log_filename, ticket).getBytes());
            conn.getOutputStream().flush();
            writeLog(log_path, conn.getOutputStream());
            conn.getOutputStream().write(uploadLogTail().getBytes());
            conn.getOutputStream().close();

            byte[] buffer = new byte[10240];
            int rspcode = conn.getResponseCode();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Log.v(TAG, "Upload " + url + " log response code="
                    + rspcode);
            // For a 200 reply, the loop reads until recv reaches Content-Length. When the length
            // is unknown (below 1, such as -1), it reads until the stream ends. For example, a
            // length of 300 ends after one full 300-byte read.
            if (HttpURLConnection.HTTP_OK == rspcode) {
                int contentLength = conn.getContentLength();
                InputStream hin = conn.getInputStream();
                int cur = 0;
                int recv = 0;
                for (; recv < contentLength
                        || contentLength < 1;) {
                    cur = hin.read(buffer);
                    if (cur <= 0) {
                        break;
                    }
                    recv += cur;
                    baos.write(buffer, 0, cur);
                }
                conn.getInputStream().close();
                conn.disconnect();
                JSONObject rsp = SPJSONUtil.parseObject(baos
                        .toString());
                Log.v(TAG, rsp.toString());
                final StringBuilder msgtitle = new StringBuilder();
                final StringBuilder msgtxt = new StringBuilder();
                // optString yields an empty string when "msg" is absent, so the dialog shows an
                // empty enlarged line rather than failing.
                String msg = rsp.optString("msg");
                msgtitle.append(tips);
                msgtxt.append("<big>").append(msg).append("</big>");
                SPIntentUtil.runOnMainThread(new Runnable() {
                    public void run() {
                        msgbox.get().close(0);
                        SPPopupMsgBox.popup(context, msgtitle.toString(),
                                msgtxt.toString());
                    }
                }, 0);
            } else {
                // A non-200 reply shows the status inside the server-error text. For example, 500
                // gives logserv_err_prefix + "500" + logserv_err_suffix.
                SPIntentUtil.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        msgbox.get().close(0);
                        SPPopupMsgBox.popup(context, upload_err,
                                logserv_err_prefix + rspcode
                                        + logserv_err_suffix);
                    }

                }, 0);
            }
        } catch (final Exception ex) {
            // Any IOException, including refused connections and timeouts, is reported as
            // connect_err. Other exceptions show their own message.
            final String errmsg = (ex instanceof IOException) ? connect_err
                    : ex.getLocalizedMessage();
            SPIntentUtil.runOnMainThread(new Runnable() {
                public void run() {
                    msgbox.get().close(0);
                    SPPopupMsgBox.msgbox(context, tips, log_err
                            + errmsg, new SPPopupClosedListener() {

                        @Override
                        public void onDismissNegative(DialogInterface dialog) {
                            super.onDismissPositive(dialog);
                            uploadLog(context, log_path, svr_host, svr_port, auth_user,ticket);
                        }

                    }, cancel, retry, null);
                }
            }, 0);
        }
    }

    private static void upLogToVpn(String log_path, String svr_host,
            int svr_port, String username, String ticket) {
        try {
            StringBuilder sburl = new StringBuilder();
            sburl.append("https://" + svr_host + ":" + svr_port
                    + "/rest/log/");
            String url = sburl.toString();
            Log.v(TAG, "Upload log to " + url);
            HttpURLConnection conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Connection", "Keep-Alive");

            // The URL is always built with an https scheme, so this branch always runs and the
            // cast to HttpsURLConnection holds.
            if (url.startsWith("https")) {
                HttpsURLConnection sconn = (HttpsURLConnection) conn;
                // Devices below API level GINGERBREAD request a "TLS" context and later ones
                // request "SSL".
                String protocol = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) ? "TLS"
                        : "SSL";
                SSLContext sc = SSLContext.getInstance(protocol);
                // Null trust managers make the SSLContext use the platform defaults.
                sc.init(null, null, new SecureRandom());
                sconn.setSSLSocketFactory(sc.getSocketFactory());
                // Host names are checked by SPHttpClient.SPHostnameVerifier instead of the
                // connection's default verifier.
                sconn.setHostnameVerifier(new SPHttpClient.SPHostnameVerifier());

            }

            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=*****");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");
            Date date = new Date(System.currentTimeMillis());
            // Uses the same file-name rule as uploadLog, so both servers receive the same name
            // apart from the timestamp, which is taken separately.
            String log_filename = "";
            if (!TextUtils.isEmpty(svr_host)) {
                if (!TextUtils.isEmpty(username)) {
                    log_filename = "vpn-android-" + svr_host
                            + "-" + username + "-"
                            + simpleDateFormat.format(date) + ".txt";
                } else {
                    log_filename = "vpn-android-" + svr_host
                            + "-" + simpleDateFormat.format(date)
                            + ".txt";
                }
            } else {
                if (!TextUtils.isEmpty(username)) {
                    log_filename = "vpn-android-" + username
                            + "-" + simpleDateFormat.format(date)
                            + ".txt";
                } else {
                    log_filename = "vpn-android-"
                            + simpleDateFormat.format(date)
                            + ".txt";
                }
            }

            conn.connect();
            conn.getOutputStream().write(
                    uploadLogHeader(log_filename, ticket).getBytes());
            conn.getOutputStream().flush();
            writeLog(log_path, conn.getOutputStream());
            conn.getOutputStream().write(uploadLogTail().getBytes());
            conn.getOutputStream().close();

            int rspcode = conn.getResponseCode();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Log.v(TAG, "Upload " + url + " log response code="
                    + rspcode);
            byte[] buffer = new byte[10240];
            // The reply is read and parsed only to be logged, and any response code other than 200
            // is only logged.
            if (HttpURLConnection.HTTP_OK == rspcode){
                int contentLength = conn.getContentLength();
                InputStream hin = conn.getInputStream();
                int cur = 0;
                int recv = 0;
                for (; recv < contentLength
                        || contentLength < 1;) {
                    cur = hin.read(buffer);
                    if (cur <= 0) {
                        break;
                    }
                    recv += cur;
                    baos.write(buffer, 0, cur);
                }
                conn.getInputStream().close();
                conn.disconnect();
                JSONObject rsp = SPJSONUtil.parseObject(baos
                        .toString());
                Log.v(TAG, "upload log to vpn response: " + rsp.toString());
            } else {
                Log.v(TAG, "Upload log to vpn error.");
            }
        } catch (Exception e) {
            Log.v(TAG, "Upload log to vpn Exception error");
        }
    }

    /**
     * Builds three form parts: "method" with the fixed value "upload-clientlog", "token" with the
     * ticket, then the headers of the "file" part. StringBuilder writes a null ticket as the text
     * "null". The text ends with a blank line, so the file bytes written next become the file
     * part's content.
     */
    static String uploadLogHeader(String log_filename, String ticket) {
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        StringBuilder content = new StringBuilder();
        content.append(twoHyphens + boundary + crlf);
        content.append("Content-Disposition: form-data; name=\"method\""
                + crlf);
        content.append(crlf);
        content.append("upload-clientlog");
        content.append(crlf);
        content.append(twoHyphens + boundary + crlf);
        content.append("Content-Disposition: form-data; name=\"token\"" + crlf);
        content.append(crlf);
        content.append(ticket);
        content.append(crlf);
        content.append(twoHyphens + boundary + crlf);
        content.append("Content-Disposition: form-data; name=\"file\";filename=\""
                + log_filename + "\"" + crlf);
        content.append("Content-Type: text/plain" + crlf);
        content.append(crlf);
        return content.toString();
    }

    /**
     * Ends the file content with CRLF and appends the closing delimiter "--*****--", which must
     * follow writeLog's output.
     */
    static String uploadLogTail() {
        String crlf = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        StringBuilder content = new StringBuilder();
        content.append(crlf);
        content.append(twoHyphens + boundary + twoHyphens + crlf);
        return content.toString();
    }

    /**
     * Copies the file into out in 10 KB chunks, flushing after each one. The caller owns out and
     * closes it.
     */
    static void writeLog(String log_path, OutputStream out)
            throws IOException {
        Log.v(TAG, "upload file " + log_path);
        InputStream fin = new FileInputStream(log_path);
        byte[] buffer = new byte[10240];
        int len = 0;
        while (-1 != (len = fin.read(buffer))) {
            out.write(buffer, 0, len);
            out.flush();
        }
        fin.close();
    }

    public static String toGBK(String str) {
        String result = null;
        try {
            // Encodes str with the platform default charset and decodes those bytes as GBK. It
            // returns null only if GBK is unsupported.
            result = new String(str.getBytes(), "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] toUtf8(byte[] str) {
        String result = null;
        try {
            // Decodes the bytes as UTF-8 and re-encodes the text with the platform default
            // charset.
            result = new String(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result.getBytes();
    }
}
