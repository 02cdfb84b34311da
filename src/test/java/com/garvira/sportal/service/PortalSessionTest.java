/*
 * Stores a login session through PortalSession with persistence on. It then clears the
 * PortalSession singleton and swaps in an empty SPortalConf by reflection to mimic a new process.
 * Finally it checks that the session rebuilt from "sp_cache_login" matches the one stored. A fake
 * base.apk is set as the package's sourceDir before initLibrary, so the build check of the cache
 * sees the same classes.dex on both sides.
 */
package com.garvira.sportal.service;

import android.app.Application;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.jni.SPLibBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// the session store: written at login, read back by the next process of the same build
@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sessionRestoredAfterARestart() throws Exception {
        // the app's package, whose classes.dex time ties the cache to this build
        File apk = new File(app.getFilesDir(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            // One byte is enough for the zip to hold a classes.dex entry with a time.
            zip.write(1);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();
        SPLibBridge.initLibrary(app);

        // With persistence disabled, setLogin would store nothing and the reads below would fail.
        PortalSession.disablePersist = false;
        PortalSession session = PortalSession.instance(app);
        // The SNI name given here is the vpn_sni value expected in the stored properties.
        PortalSession.setVpnAddress("127.0.0.1", 18443, "gw.example");
        session.username = "alice";
        session.password = "密码alice123";
        SPUserDataInfo userdata = new SPUserDataInfo();
        userdata.pkg_appinfo = new SPAppInfo();
        userdata.pkg_appinfo.title = "SPortal";
        // the portal fixes the gateway's address
        session.portalInfo.vpnIPFixed = true;
        session.setUserdata(userdata);
        SPUserInfo me = new SPUserInfo();
        me.uid = 1001;
        me.username = "alice";
        // Storing happens at setLogin, after the userdata and the fixed-address flag are set, so
        // both are in the cache.
        session.setLogin(me, null);

        Properties login = (Properties) SPFileUtil.readObject(app, "sp_cache_login");
        assertEquals("gw.example", login.getProperty("vpn_sni"));
        // The stored password must not contain the plain text, yet the restored one below equals
        // the original, so the stored form has to be reversible by the SDK.
        assertFalse(login.getProperty("password").contains("alice123"));

        // a new process, whose sportal.conf names no gateway: no session object yet
        Field instance = PortalSession.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field conf = SPortalConf.class.getDeclaredField("_instance");
        conf.setAccessible(true);
        // A fresh SPortalConf stands for a configuration that names no gateway, so the restored
        // values must come from the cache.
        conf.set(null, new SPortalConf());
        PortalSession restored = PortalSession.instance(app);
        assertEquals(1001, restored.me().uid);
        assertEquals("alice", restored.username);
        assertEquals("密码alice123", restored.password);
        assertEquals("SPortal", restored.userdata().pkg_appinfo.title);
        // stored again, the restored session keeps the fixed address
        restored.setLogin(restored.me(), null);
        // The flag is read back as "1" after storing again, which shows that the restored session
        // kept the fixed-address setting.
        assertEquals("1", ((Properties) SPFileUtil.readObject(app, "sp_cache_login")).getProperty("vpn_ip_fixed"));
    }
}
