/*
 * Wraps common Android intent, broadcast and thread jobs in static helpers. One main-looper
 * Handler is created lazily, kept in an AtomicReference and guarded by the class lock. It backs
 * runOnMainThread and removeMainCallbacks, and sendLocalBroadcast posts through it, so local
 * broadcasts are always sent from the main thread. Other helpers build intents to go home, pick a
 * file, launch another app, uninstall a package, pass a file to the package installer or request
 * runtime permissions. The reflective startActivity variants let any object with matching public
 * methods start an activity and report success as a boolean.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SPIntentUtil {
    /**
     * Stays null until the first runOnMainThread call and is never cleared, so removeMainCallbacks
     * does nothing before any post.
     */
    private static AtomicReference<Handler> mMainHandler = new AtomicReference<>(null);

    /**
     * The class lock makes the null check and set happen together, so only one Handler is created
     * even when threads race here.
     */
    public synchronized static void runOnMainThread(Runnable r, long delayMillis) {
        if (null == r) {
            return;
        }
        if (null == mMainHandler.get()) {
            mMainHandler.set(new Handler(Looper.getMainLooper()));
        }
        // Negative delays are clamped to 0, so a delay of -5 posts for the next loop pass, just
        // like 0.
        mMainHandler.get().postDelayed(r, (delayMillis > 0) ? delayMillis : 0);
    }

    public synchronized static void removeMainCallbacks(Runnable r) {
        if (null != mMainHandler.get() && null != r) {
            mMainHandler.get().removeCallbacks(r);
        }
    }

    /**
     * On the main thread this starts a fresh thread on every call; on any other thread it runs r
     * inline on the caller. r must not be null, as it is not checked.
     */
    public static void runOnNoneMainThread(Runnable r) {
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(r).start();
        } else {
            r.run();
        }
    }


    /**
     * 主动回到Home，后台运行
     */
    public static void gotoHome(Context context) {
        // An Activity can move its own task to the back; a plain Context has no task, so the home
        // screen is started with NEW_TASK, which a non-activity context requires.
        if (context instanceof Activity) {
            ((Activity) context).moveTaskToBack(true);
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(startMain);
        }
    }

    /**
     * 判断当前应用是否在天际沙箱中运行
     */
    public static boolean isInTianjiSpace(Context context, String packageName) {
        // Stays false when no activity matches or when any exception is thrown, so failures read
        // as "not inside".
        boolean isInTianji = false;
        try {
            if (TextUtils.isEmpty(packageName)) {
                packageName = context.getPackageName();
            }
            // The check asks whether the package declares an activity for MAIN with this custom
            // launcher category; an empty packageName is replaced by the caller's own package.
            Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
            intentToResolve.addCategory("android.intent.category.360BYOD_LAUNCHER");
            intentToResolve.setPackage(packageName);
            PackageManager pm = context.getApplicationContext().getPackageManager();
            List<ResolveInfo> ris = pm.queryIntentActivities(intentToResolve, 0);
            if (ris != null && ris.size() > 0) {
                isInTianji = true;
            }
        } catch (Exception e) {
        }
        return isInTianji;
    }

    /**
     * 打开文件选择器
     *
     * @param activity    上下文
     * @param requestCode onActivityResult中requestCode
     * @param action      action
     * @return 打开成功与否
     */
    public static boolean chooseFile(Activity activity, int requestCode, String action) {
        Intent intent = null;
        if (TextUtils.isEmpty(action)) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(action);
        }
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooserIntent = Intent.createChooser(intent, "请选择上传文件");
        // This extra pick intent becomes an initial chooser entry only if some activity resolves
        // it, so devices without that file manager still get the plain chooser.
        Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        sIntent.putExtra("CONTENT_TYPE", "*/*");
        sIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (activity.getPackageManager().resolveActivity(sIntent, 0) != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{sIntent});
        }

        try {
            activity.startActivityForResult(chooserIntent, requestCode);
            return true;
        } catch (ActivityNotFoundException ex) {
            // Shows a short message and falls through to return false when nothing can handle the
            // chooser.
            Toast.makeText(activity, "没有合适的文件管理器", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * 通过匹配出service将一个隐式的调用转换为显式的调用
     *
     * @param context        上下文对象
     * @param implicitIntent intent
     * @return 标准的显式调用
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        //取出包管理者模块对象
        PackageManager pm = context.getPackageManager();
        //通过包管理者，查询符合intent提供的信息的service清单
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        //校验集合是否等于1
        if (resolveInfo != null && resolveInfo.size() == 1) {

            // Reached only for exactly one matching service; zero or several matches return null.
            ResolveInfo serviceInfo = resolveInfo.get(0);

            //拿出service所在应用的包名
            String packageName = serviceInfo.serviceInfo.packageName;
            //拿出service在所在应用中的完整名称
            String className = serviceInfo.serviceInfo.name;
            //将包名与类名封装为一个ComponentName
            ComponentName component = new ComponentName(packageName, className);
            //显式的intent对象
            Intent explicitIntent = new Intent(implicitIntent);
            // The copy keeps the original action, data and extras, and only adds the resolved
            // component.
            explicitIntent.setComponent(component);
            return explicitIntent;
        } else {
            return null;
        }
    }

    /**
     * 调起卸载流程
     */
    public static void uninstall(Context context, String pkgName) {
        try {
            // Builds a "package:<pkgName>" URI for ACTION_DELETE; any failure to start it is
            // ignored.
            Uri uri = Uri.fromParts("package", pkgName, null);
            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static void registLocalReceiver(Context context, String action, BroadcastReceiver receiver) {
        try {
            // The filter matches only the single given action; errors are logged, not thrown.
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    receiver, new IntentFilter(action));
        } catch (Throwable ex) {
            PLog.v(ex);
        }
    }

    public static void unregistLocalReceiver(Context context, BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable ex) {
            PLog.v(ex);
        }
    }

    public static void sendLocalBroadcast(final Context context, final String action, final Bundle extras) {
        // Even when already on the main thread, the send is posted, so it never runs inline inside
        // the caller.
        SPIntentUtil.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent(action);
                    if (null != extras) {
                        intent.putExtras(extras);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Throwable ex) {
                    PLog.v(ex);
                }
            }

        }, 0);
    }

    public static void loadApp(Context context, String pkgname, String clsname, Bundle extras) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = null;
            // A class name gives an explicit component. Otherwise the package's launcher intent is
            // used, which can be null; addFlags then throws and the catch shows the failure
            // message.
            if (!TextUtils.isEmpty(clsname)) {
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(pkgname, clsname));
            } else {
                intent = pm.getLaunchIntentForPackage(pkgname);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (null != extras) {
                intent.putExtras(extras);
            }
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context, "启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 通过文件路径打开文件
     *
     * @param context 上下文
     */
    public static void openFile(Context context, String filepath) {
        try {
            Uri uri = null;
            // From API 24 the file is shared as a content URI with authority
            // "<package>.fileProvider", plus a read grant, and sent with ACTION_INSTALL_PACKAGE.
            // Older versions use a file URI with ACTION_VIEW and the APK MIME type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileProvider",
                        new File(filepath));

                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } else {
                uri = Uri.fromFile(new File(filepath));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(i);
            }
        } catch (Exception ex) {
            // The message shown adds the exception text only when it is non-empty.
            ex.printStackTrace();
            String msg = ex.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(context, "打开失败: " + msg, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "打开失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void requestPermission(Activity activity, String[] permissions, int reqcode) {
        // Stays 0 if the application info cannot be read, and the check below then skips the
        // request entirely.
        int targetSdkVersion = 0;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appinfo = pm.getApplicationInfo(SPApplication.getPkgName(activity), 0);
            if (appinfo != null) {
                targetSdkVersion = appinfo.targetSdkVersion;
            }
        } catch (Exception ex) {}
        // Requests only when the app targets API 23 or higher and the device runs API 22 or
        // higher.
        if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                for (int i = 0; i < permissions.length; ++i) {
                    try {
                        int pcode = ContextCompat.checkSelfPermission(activity, permissions[i]);
                        if (pcode != PackageManager.PERMISSION_GRANTED) {
                            // The whole array is requested once, at the first entry not granted.
                            // For example, with [A, B] where A is granted and B is not, one
                            // request covers both.
                            ActivityCompat.requestPermissions(activity, permissions, reqcode);
                            break;
                        }
                    } catch (Throwable tr) {
                    }
                }
            } catch (Throwable tr) {
            }
        }
    }

    /**
     * Returns true only when the reflective call completes. Exceptions thrown inside the target
     * arrive wrapped by invoke and land in the generic catch, which also returns false.
     */
    public static boolean startActivity(Object carrier, Intent intent) {
        try {
            // getMethod also finds the public method a carrier inherits, as an Activity does.
            Method sar = carrier.getClass().getMethod("startActivity", Intent.class);
            if (null == sar) {
                return false;
            } else {
                sar.invoke(carrier, intent);
            }
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean startActivityForResult(Object carrier, Intent intent, int requestCode) {
        try {
            // Looks up the public (Intent, int) overload, so plain Activities and other objects
            // exposing it both work.
            Method sar = carrier.getClass().getMethod("startActivityForResult", Intent.class, int.class);
            if (null == sar) {
                return false;
            } else {
                sar.invoke(carrier, intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean startActivityForResult(Object carrier, Intent intent, int requestCode, Bundle options) {
        try {
            // Same lookup, with the options Bundle passed through unchanged.
            Method sar = carrier.getClass()
                    .getMethod("startActivityForResult", Intent.class, int.class, Bundle.class);
            if (null == sar) {
                return false;
            } else {
                sar.invoke(carrier, intent, requestCode, options);
            }
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
