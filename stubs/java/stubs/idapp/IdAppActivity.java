package stubs.idapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.secid.SPSecIDController;
import com.garvira.sportal.secid.SPSecIDSession;
import com.garvira.sportal.secid.SPSecIDSessionBox;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the separate ID app, another program, that LibSecIDSDKLite launches for a result.
 * install() registers it under the ID app's package and main activity; it answers each request
 * through this SDK's own SecID classes (SPSecIDController), for the account the request names or,
 * when it names none, the account logged in. answer() plays the system: it runs the ID app on the
 * caller's request and hands the result back to the caller.
 */
public class IdAppActivity extends Activity {
    public static final ComponentName COMPONENT = new ComponentName(LibSecIDSDKLite.SECID_PACKAGE_NAME_NEW, "com.garvira.secid.activity.HomeActivity");

    public static void install(Activity context) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = COMPONENT.getPackageName();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        ActivityInfo main = new ActivityInfo();
        main.name = COMPONENT.getClassName();
        main.packageName = pkg.packageName;
        main.applicationInfo = pkg.applicationInfo;
        pkg.activities = new ActivityInfo[]{main};
        shadowOf(context.getPackageManager()).installPackage(pkg);
    }

    // the ID app's answer to the caller's last request, delivered to the caller's onActivityResult
    public static void answer(Activity caller) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        IdAppActivity app = Robolectric.buildActivity(IdAppActivity.class, request.intent).setup().get();
        app.worker.join(60000);
        shadowOf(caller).receiveResult(request.intent, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
    }

    private Thread worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle request = getIntent().getExtras();
        SPSecIDSession session = SPSecIDSessionBox.instance().getOneEx();
        if (request.getString(LibSecIDSDKLite.KEY_SECID_USERNAME, "").isEmpty() && null != session) {
            request.putString(LibSecIDSDKLite.KEY_SECID_HOST, session.userinfo.host);
            request.putString(LibSecIDSDKLite.KEY_SECID_PORT, String.valueOf(session.userinfo.port));
            request.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, session.userinfo.username);
        }
        worker = new Thread() {
            public void run() {
                Bundle result = SPSecIDController.request(IdAppActivity.this, request);
                result.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, request.getString(LibSecIDSDKLite.KEY_SECID_USERNAME));
                setResult(RESULT_OK, new Intent().putExtras(result));
                finish();
            }
        };
        worker.start();
    }
}
