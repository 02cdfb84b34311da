package stubs.nativelib;

import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * The TF crypto card of the native stand-in, a device: a software card whose key and certificate
 * lie in the PKCS#12 file that engine.properties names (card_keystore), opened with its PIN
 * (card_pin).
 */
class Card {

    // set once the card was opened with its PIN
    static volatile boolean opened = false;

    static boolean open(JSONObject args) {
        boolean right = Engine.settings().getProperty("card_pin", "").equals(args.optString("pin"));
        opened |= right && args.has("cipher");
        return right;
    }

    // the card's certificate, Base64 DER
    static String certificate() throws Exception {
        return Base64.encodeToString(cert(store()).getEncoded(), Base64.NO_WRAP);
    }

    private static KeyStore store() throws Exception {
        Properties s = Engine.settings();
        return Engine.loadPfx(Engine.readAll(new File(s.getProperty("card_keystore"))), s.getProperty("card_pin"));
    }

    private static X509Certificate cert(KeyStore ks) throws Exception {
        return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }

    // non-ASCII bytes as \xNN, the rest as it is
    private static String hexMixed(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes("UTF-8")) {
            sb.append(b >= 0x20 && b < 0x7F && b != '\\' ? String.valueOf((char) b) : String.format("\\x%02x", b & 0xFF));
        }
        return sb.toString();
    }

    static JSONObject readKey(JSONObject args) throws Exception {
        if (!open(args)) {
            return Engine.error(0x0F0000F1, "PIN码错误");
        }
        X509Certificate cert = cert(store());
        JSONObject rsp = Engine.ok();
        Engine.put(rsp, "key_serial", cert.getSerialNumber().toString(16));
        Engine.put(rsp, "pem", Base64.encodeToString(Engine.pem("CERTIFICATE", cert.getEncoded()).getBytes(), Base64.NO_WRAP));
        Engine.put(rsp, "version", cert.getVersion());
        Engine.put(rsp, "not_before", cert.getNotBefore().getTime() / 1000);
        Engine.put(rsp, "not_after", cert.getNotAfter().getTime() / 1000);
        Engine.put(rsp, "subject_name", hexMixed("/" + cert.getSubjectX500Principal().getName().replace(',', '/')));
        Engine.put(rsp, "issuer_name", hexMixed("/" + cert.getIssuerX500Principal().getName().replace(',', '/')));
        Engine.put(rsp, "sn", cert.getSerialNumber().toString(16));
        Engine.put(rsp, "signature", Engine.hex(cert.getSignature()));
        return rsp;
    }

    // signs the given PEM, or the card's own certificate, with the card's key
    static JSONObject sign(JSONObject args) throws Exception {
        if (!open(args)) {
            return Engine.error(0x0F0000F1, "PIN码错误");
        }
        KeyStore ks = store();
        String alias = ks.aliases().nextElement();
        String pem = args.optString("pem");
        if (pem.isEmpty()) {
            pem = Base64.encodeToString(Engine.pem("CERTIFICATE", cert(ks).getEncoded()).getBytes(), Base64.NO_WRAP);
        }
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign((PrivateKey) ks.getKey(alias, Engine.settings().getProperty("card_pin").toCharArray()));
        sig.update(pem.getBytes());
        return Engine.put(Engine.put(Engine.ok(), "pem", pem), "signature", Base64.encodeToString(sig.sign(), Base64.NO_WRAP));
    }
}
