/*
 * Wraps Android system services and shell commands: thread and sleep helpers, reading system
 * properties through getprop, permission checks, process and foreground queries, stopping
 * processes, the native library path, the APK build time, and inspection of package signatures.
 * getActiveAdmins combines getActiveAdminPkgnames, getSignature and SPStringUtil.md5 to build one
 * JSON entry per device admin. Failures are mostly caught, logged or ignored, and turned into
 * defaults such as 0, "", null or an empty list.
 */
package com.garvira.comm.utils;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPSystemUtil {

	public static boolean isRunInMainThread() {
		// Compares the current thread with the thread owning the main Looper by id.
		return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
	}

	public static void sleepEx(long delay) {
		// SystemClock.sleep does not throw on interrupt; it defers the interrupt until the next
		// interruptible operation.
		SystemClock.sleep(delay);
	}

	public static void sleepEx(long ms, int ns) {
		try {
			// An interrupt ends the sleep early and is silently swallowed.
			Thread.sleep(ms, ns);
		} catch (Exception ex) {}
	}

	public static void stopAndWaitThread(Thread t, long maxwaitMS) {
		try {
			// Interrupts first so a blocked thread can wake, then waits at most maxwaitMS; it
			// returns even if the thread is still alive, and 0 waits forever under Thread.join.
			t.interrupt();
			t.join(maxwaitMS);
		} catch (Exception ex) {}
	}

	public static String getProperty(String name) {
		String v = "";
		Process process = null;
		try {
			// Returns the first line of getprop output: "" if exec fails, null if the command
			// prints nothing. The process is destroyed afterwards.
			process = Runtime.getRuntime().exec("getprop " + name);
			BufferedReader bf = new BufferedReader(new InputStreamReader(process.getInputStream()));
			v = bf.readLine();
		} catch (Exception ex) {}
		if (null != process) {
			process.destroy();
		}
		return v;
	}

	public static boolean hasPermission(Context activity, String permission) {
		// Checks the caller of the current IPC, or this app when none is in progress.
		int res = activity.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Checks every permission without stopping at the first denial; an empty list returns true.
	 */
	public static boolean hasPermissions(Context activity, String... perms) {
		boolean allGained = true;
		for (String permission : perms) {
			if (!hasPermission(activity, permission)) {
				allGained = false;
			}
		}
		return allGained;
	}

	public static boolean isApplicationBroughtToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks only at the single top task and reports the app as backgrounded when that task's
		// top activity belongs to another package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(SPApplication.getPkgName(context))) {
				return true;
			}
		}
		return false;
	}

	public static String getProcessName(Context context) {
		String currentProcName = "";
		try {
			int pid = android.os.Process.myPid();
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Finds this process by matching its pid among the running app processes; returns ""
			// if no entry matches or the query fails.
			for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
				if (processInfo.pid == pid) {
					currentProcName = processInfo.processName;
					return currentProcName;
				}
			}
		} catch (Exception ex) {}
		return currentProcName;
	}

	// Tries several ways, including root shell commands, to stop the process and the package.
	static public void killProcess(Context context, int pid, String pkgname) {
		if (pid > 0) {
			try {
				android.os.Process.killProcess(pid);
			} catch (Throwable ex) {}
			try {
				Runtime.getRuntime().exec("su adb shell kill -9 " + pid);
			} catch (Throwable ex) {}
		}
		if (!TextUtils.isEmpty(pkgname)) {
			try {
				ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				manager.killBackgroundProcesses(pkgname);
			} catch (Throwable ex) {}
			try {
				Runtime.getRuntime().exec("su adb shell killall " + pkgname);
			} catch (Throwable ex) {}
			// only plain package names are passed to the root shell
			if (pkgname.matches("[\\w.]+")) {
				try {
					// Starts a root shell, writes the commands to its stdin and blocks until that
					// shell exits.
					Process suProc = Runtime.getRuntime().exec("su");
					DataOutputStream os = new DataOutputStream(suProc.getOutputStream());
					os.writeBytes("adb shell\n");
					os.flush();
					os.writeBytes("am force-stop " + pkgname + "\n");
					os.flush();
					os.close();
					suProc.waitFor();
				} catch (Throwable ex) {}
			}
		}
	}

	public static String getNativeLibraryDir(Context context) {
		try {
			int sdkVer = Build.VERSION.SDK_INT;
			// Picks the library path by SDK level; older levels, or an exception, fall back to a
			// path built from the package name.
			if (sdkVer >= Build.VERSION_CODES.GINGERBREAD) { // Android 2.3
				return context.getApplicationInfo().nativeLibraryDir;

			} else if (sdkVer >= Build.VERSION_CODES.DONUT) { // Android 1.6
				return context.getApplicationInfo().dataDir + "/lib";
			}
		} catch (Exception ex) {}
		return "/data/data/" + context.getPackageName() + "/lib";
	}

	public static long getAppPackTime(Context context) { // unit: ms
		long time = 0;
		try {
			PackageManager pkgmgr = context.getPackageManager();
			ApplicationInfo appi = pkgmgr.getApplicationInfo(SPApplication.getPkgName(context), 0);
			// Reads the APK at sourceDir; any failure is logged and gives 0.
			time = getAppPackTimeOfApkFile(appi.sourceDir);
		} catch (Exception ex) {
			PLog.v(ex);
		}
		return time;
	}

	public static long getAppPackTimeOfApkFile(String apkfile) { // unit: ms
		long time = 0;
		try (ZipFile zfile = new ZipFile(apkfile)) {
			// A missing classes.dex entry throws here, which is caught, logged and returns 0.
			time = zfile.getEntry("classes.dex").getTime();
			// Truncates to whole seconds, e.g. 1234567 becomes 1234000.
			time -= (time % 1000); // remove milliseconds
		} catch (Exception ex) {
			PLog.v(ex);
		}
		return time;
	}

	/**
	 * Each entry holds the admin package name and the MD5 of its concatenated signature string; an
	 * unreadable signature is null, which md5 turns into "".
	 */
	static public JSONArray getActiveAdmins(Context context) {
		JSONArray admins = new JSONArray();
		try {
			List<String> pkgnames = getActiveAdminPkgnames(context);
			for (String pkgname : pkgnames) {
				JSONObject admin = new JSONObject();
				SPJSONUtil.put(admin, "pkgname", pkgname);
				String signature = getSignature(context, pkgname);
				SPJSONUtil.put(admin, "sign_hash", SPStringUtil.md5(signature));
				admins.put(admin);
			}
		} catch (Exception ex) {
			PLog.v(ex);
		}
		return admins;
	}

	static public List<String> getActiveAdminPkgnames(Context context) {
		List<String> pkgnames = new ArrayList<String>();
		try {
			DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			List<ComponentName> cnames = dpm.getActiveAdmins();
			// The platform returns null rather than an empty list when no admins are active;
			// either way the result is an empty list.
			if (null != cnames) {
				for (ComponentName cname : cnames) {
					pkgnames.add(cname.getPackageName());
				}
			}
		} catch (Exception ex) {
			PLog.v(ex);
		}
		return pkgnames;
	}

	/**
	 * Concatenates the hex form of every signer certificate; returns null, not "", if the package
	 * cannot be read.
	 */
	public static String getSignature(Context context, String pkgname) {
		String signature = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
			StringBuilder sb = new StringBuilder();
			for (Signature sig : pi.signatures) {
				sb.append(sig.toCharsString());
			}
			signature = sb.toString();
		} catch (Exception ex) {}
		return signature;
	}

	public static boolean isLegendsecSignature(Context context) {
		String legendsecSig = "308203833082026ba003020102020437b4c4ba300d06092a864886f70d01010b05003072310c300a06035504061303303836310e300c060355040813056368696e613110300e060355040713076368656e67647531123010060355040a13096c6567656e6473656331163014060355040b130d6c6567656e64736563206e6574311430120603550403130b66796e6167206368656e67301e170d3134303630363038343033365a170d3234303630333038343033365a3072310c300a06035504061303303836310e300c060355040813056368696e613110300e060355040713076368656e67647531123010060355040a13096c6567656e6473656331163014060355040b130d6c6567656e64736563206e6574311430120603550403130b66796e6167206368656e6730820122300d06092a864886f70d01010105000382010f003082010a02820101008425b63df87ea2ea6948c3f16c4bd8b19ac3ead1195e6784e1fdc3814a4cba1b2108c5ecb15b556259ef4f02c0130c04a65eb66b12ab6f614882aad2c2635e7b9ce65d25aacde2497f1b4ef0ba725297720f2ac1a68cf1af4dd336fc69aa2c675e68e30fee1c0aff77bd8e69c47be41d6d43ea05372536cbd1d6f600c36b5839e3d4ac68d23fe8a995fb566ecf5a6e02418d3ae9c210f4c884f87e66301f305bb38a76d650ca8382056d39af1744bced46cbca3fc6c171f2bea3ad272e382831be2db3fd287d2a9ced56e2971642d4365a8a45de2ef3a860fbce8ed03a77bfbe3c2dbad266ec03d1fe00c180e1a060cd2580588125a8559ba45a75fc5d01557f0203010001a321301f301d0603551d0e04160414964e5cd8f76413f4a9e4648a14bd831e1df9819d300d06092a864886f70d01010b050003820101006cf8263135cd4bc15d9a2c804d7b3af0cb00addf51450ee979f25d79cee75b806cde5642d9da73543fbbdfbb13ab92bd4e10a1724c5539098a16c1ff92836ced103b7de3946703b2b8c7c5341f0d3bf4c3aea45337f312035b716bc4c5fedb59facc9e57d2704bbac13de0a0d132c4cf73ee8cc8bb783eb1d903c3a09759683947d3b5fd1715e56d3fe6c001856b53e5e246f7546020edd4a3b4ee983251d35d55ad0c374c5a8c5099af53262c4e5a5d4e9199515c3c552e800e55227fe72c220978dedb236978daa910a2b83237a4073d81b2adb1c5742cfb1b9710b8f24ee77e291d0ca977e8522f689dbadc54f3c90c218597e66f5377c15f0cf77eafe8b4";
		// Compares this app's own signature string with an embedded constant, ignoring case; a
		// null signature compares as false.
		return legendsecSig.equalsIgnoreCase(getSignature(context, context.getPackageName()));
	}

	/**
	 * Parses each signing certificate as X.509 and returns true as soon as one has the standard
	 * Android debug subject; parse failures are logged and give false.
	 */
	public static boolean isDebugSignature(Context context) {
		boolean debuggable = false;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X500Principal debugDN = new X500Principal("CN=Android Debug,O=Android,C=US");
			for (Signature sig : pinfo.signatures) {
				ByteArrayInputStream stream = new ByteArrayInputStream(sig.toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				debuggable = cert.getSubjectX500Principal().equals(debugDN);
				if (debuggable) {
					break;
				}
			}
		} catch (Exception ex) {
			PLog.v(ex);
		}
		return debuggable;
	}

	public static void getInstalledApps(Context context) {
		final PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> appInfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : appInfos) {
		}
	}

}
