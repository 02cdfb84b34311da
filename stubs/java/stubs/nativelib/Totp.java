package stubs.nativelib;

import android.net.Uri;

import org.json.JSONObject;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * token_generate_totp of the native stand-in: RFC 6238 TOTP (RFC 4226 HOTP for otpauth://hotp)
 * from a Base32 key, or from an otpauth:// URI.
 */
public class Totp {
    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] base32(String text) {
        text = text.replace("=", "").replace(" ", "").toUpperCase();
        ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
        int buffer = 0, bits = 0;
        for (char c : text.toCharArray()) {
            buffer = (buffer << 5) | B32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    public static String hotp(byte[] key, long counter, int digits, String algo) throws Exception {
        String name = "Hmac" + (algo.isEmpty() ? "SHA1" : algo.toUpperCase().replace("-", ""));
        Mac mac = Mac.getInstance(name);
        mac.init(new SecretKeySpec(key, name));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int off = h[h.length - 1] & 0xF;
        int code = ((h[off] & 0x7F) << 24) | ((h[off + 1] & 0xFF) << 16) | ((h[off + 2] & 0xFF) << 8) | (h[off + 3] & 0xFF);
        return String.format("%0" + digits + "d", code % (int) Math.pow(10, digits));
    }

    static JSONObject generate(JSONObject args) throws Exception {
        JSONObject rsp = Engine.ok();
        String key, algo, type = "totp";
        int digits;
        long step, offset = 0, counter = 0;
        if (args.has("otp_uri")) {
            Uri uri = Uri.parse(args.optString("otp_uri"));
            if (!"otpauth".equals(uri.getScheme())) {
                return Engine.error(1, "not an otpauth URI");
            }
            type = uri.getHost();
            String label = uri.getPath().replaceFirst("^/", "");
            key = uri.getQueryParameter("secret");
            algo = opt(uri.getQueryParameter("algorithm"), "SHA1");
            digits = Integer.parseInt(opt(uri.getQueryParameter("digits"), "6"));
            step = Long.parseLong(opt(uri.getQueryParameter("period"), "30"));
            counter = Long.parseLong(opt(uri.getQueryParameter("counter"), "0"));
            Engine.put(rsp, "type", type);
            Engine.put(rsp, "label", label);
            Engine.put(rsp, "issuer", opt(uri.getQueryParameter("issuer"), label.contains(":") ? label.split(":")[0] : ""));
            Engine.put(rsp, "accountname", label.contains(":") ? label.substring(label.indexOf(':') + 1) : label);
            Engine.put(rsp, "secret", key);
            Engine.put(rsp, "algorithm", algo);
            Engine.put(rsp, "digits", digits);
            Engine.put(rsp, "counter", counter);
            Engine.put(rsp, "period", step);
        } else {
            key = args.optString("key");
            algo = args.optString("algo");
            digits = args.optInt("digits", 6);
            step = args.optLong("step", 30);
            offset = args.optLong("offset", 0);
        }
        if (null == key || key.isEmpty() || step < 1) {
            return Engine.error(1, "no OTP key");
        }
        long now = System.currentTimeMillis() / 1000 + offset;
        long moving = "hotp".equals(type) ? counter : now / step;
        Engine.put(rsp, "token_totp", hotp(base32(key), moving, digits, algo));
        Engine.put(rsp, "left", (int) (step - now % step));
        return rsp;
    }

    private static String opt(String v, String def) {
        return null == v || v.isEmpty() ? def : v;
    }
}
