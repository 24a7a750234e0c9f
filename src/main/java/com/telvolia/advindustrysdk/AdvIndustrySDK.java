/*
 * Controls other packages and the device UI from an app that must run as a system app. It can
 * launch, force-stop, enable and disable packages, install and uninstall APKs silently through
 * AppManager, and run a kiosk mode made of lock task plus status and navigation bar system
 * properties. The instance methods use the application Context and PackageManager stored by
 * getInstance, so a non-null Context must reach getInstance first; the kiosk and bar methods are
 * static and take their own Context. Install and uninstall are asynchronous: the listener is kept
 * weakly in a static map under its hashCode, that key is passed to AppManager, and AdvUtilsHandler
 * on the main looper reads the key back from Message.arg1 to find the listener.
 */
package com.telvolia.advindustrysdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.telvolia.advindustrysdk.appmanager.AppManager;
import com.telvolia.advindustrysdk.excption.ActivityNotForegroundException;
import com.telvolia.advindustrysdk.excption.AppLowerThanCurrentVersionException;
import com.telvolia.advindustrysdk.excption.InvalidApkFileException;
import com.telvolia.advindustrysdk.excption.NotSystemAppException;
import com.telvolia.advindustrysdk.excption.PropertiesNotFoundException;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Singleton whose static fields are shared by both the instance methods and the static kiosk
 * helpers; most privileged entry points check CommonUtils.isSystemApp and throw
 * NotSystemAppException, while cancelKiosk and showStatusNavBar only return on that check.
 */
public class AdvIndustrySDK {

    public static final String TAG = "AdvAndroidUtils";

    /**
     * Holds the application Context, not the caller's Activity, so the static field does not keep
     * an Activity alive; it is only set by the constructor.
     */
    private static Context mContext;
    private static PackageManager mPackageManager;
    /**
     * Stays null until getInstance is called with a non-null Context; until then every call to
     * getInstance(null) returns null.
     */
    private static AdvIndustrySDK instance;

    /**
     * 用于通知AppManager完成
     */
    private static AdvUtilsHandler advUtilsHandler = new AdvUtilsHandler(Looper.getMainLooper());

    /**
     * Maps a listener's hashCode to a weak reference to that listener; the key is the same int
     * passed to AppManager and later read from Message.arg1. Because the reference is weak, a
     * caller must keep its own strong reference to the listener until the callback arrives, or the
     * handler finds an empty reference and drops the result.
     */
    private static Map<Integer, WeakReference<AppManagerListener>> mAppManagerListenerMap = new ArrayMap<>();

    /**
     * Private so the only path is getInstance; the Context passed here is reduced to its
     * application Context before PackageManager is taken from it.
     */
    private AdvIndustrySDK(Context context) {
        mContext = context.getApplicationContext();
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Double-checked creation under the class lock; once created, later Context arguments are
     * ignored, and a null Context never creates the instance.
     */
    public static AdvIndustrySDK getInstance(Context context) {
        if (instance == null && context != null) {
            synchronized (AdvIndustrySDK.class) {
                if (instance == null && context != null) {
                    instance = new AdvIndustrySDK(context);
                }
            }
        }
        return instance;
    }

    /**
     * 启动执行某个应用（根据pkg打开目标应用）
     * 备注：应用没有主activity时，尝试启动应用的主service
     *
     * @param pkg 应用的pkg
     * @return 启动是否成功
     */
    public boolean launchApp(@NonNull String pkg) throws NotSystemAppException {
        // Empty input is rejected before the system-app check, so an empty name returns false even
        // for a non-system caller.
        if (pkg.isEmpty()) {
            Log.w(TAG, "launchApp: empty package name");
            return false;
        }

        if (!CommonUtils.isSystemApp(mContext)) {
            throw new NotSystemAppException("app is not system app");
        }

        try {
            // MATCH_UNINSTALLED_PACKAGES also finds packages that are not installed for the
            // current user; a missing package comes out through NameNotFoundException and returns
            // false in the catch below.
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (mPackageInfo == null) {
                Log.w(TAG, "launchApp: can't get package info");
                return false;
            }

            // Both the system-disabled and user-disabled states block the launch; default and
            // enabled states go on to the launch intent.
            if (mPackageManager.getApplicationEnabledSetting(pkg) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || mPackageManager.getApplicationEnabledSetting(pkg) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                Log.w(TAG, "launchApp: application is disabled, can't start!");
                return false;
            }

            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // which is what sends control to the service branch.
            Intent intent = mPackageManager.getLaunchIntentForPackage(pkg);
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the
                // application Context rather than on an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mContext.startActivity(intent);
                return true;
            } else {
                Log.d(TAG, "launchApp: application does not contain the main activity");
                // Looks for a service in the same package whose intent filter has ACTION_MAIN with
                // CATEGORY_LAUNCHER, mirroring the activity lookup.
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveIntent.setPackage(mPackageInfo.packageName);
                List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentServices(resolveIntent, 0);
                // An empty result list means no such service, so the launch fails here rather than
                // at startService.
                if (!resolveInfoList.iterator().hasNext()) {
                    Log.w(TAG, "launchApp: failed, application does not contain the main service");
                    return false;
                }
                // Only the first matching service is started, even when several match.
                ResolveInfo resolveInfo = resolveInfoList.iterator().next();
                if (resolveInfo != null) {
                    String packageName = resolveInfo.serviceInfo.packageName;
                    String className = resolveInfo.serviceInfo.name;
                    Intent intent_service = new Intent(Intent.ACTION_MAIN);
                    intent_service.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName componentName = new ComponentName(packageName, className);
                    intent_service.setComponent(componentName);
                    Log.d(TAG, "launchApp: start service: " + packageName + " : " + className);
                    // From Android O on, startForegroundService is used instead of startService;
                    // both paths return true once the call is made.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mContext.startForegroundService(intent_service);
                        return true;
                    }
                    mContext.startService(intent_service);
                    return true;

                } else {
                    Log.w(TAG, "launchApp: failed, application does not contain the main service");
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "launchApp: NameNotFoundException = " + e.getMessage());
            return false;
        }
    }

    /**
     * 强制暂停某个应用（根据pkg停止目标应用）
     *
     * @param pkg 需要暂停应用的pkg
     * @return 成功/失败
     */
    public boolean forceStopApp(@NonNull String pkg) throws NotSystemAppException {
        if (pkg.isEmpty()) {
            Log.w(TAG, "forceStopApp: empty package name");
            return false;
        }

        if (!CommonUtils.isSystemApp(mContext)) {
            throw new NotSystemAppException("app is not system app");
        }

        // The ActivityManager instance is the receiver for the reflective call below.
        ActivityManager activityMgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // forceStopPackage is not part of the public SDK, so it is looked up by name; any
            // lookup or access failure returns false instead of throwing.
            Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
            Method forceStopPackageMethod = activityManagerClass.getMethod("forceStopPackage", String.class);
            forceStopPackageMethod.invoke(activityMgr, pkg);
            return true;
        } catch (ClassNotFoundException |
                NoSuchMethodException |
                IllegalAccessException |
                InvocationTargetException e) {
            // For InvocationTargetException the message of the wrapped cause is logged, since the
            // wrapper itself carries no message of its own.
            if (e instanceof InvocationTargetException) {
                Log.e(TAG, "forceStopApp: InvocationTargetException = " + ((InvocationTargetException) e).getTargetException().getMessage());
            } else {
                Log.e(TAG, "forceStopApp: exception = " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * 恢复应用（使已禁用的应用可用，使能目标应用）
     *
     * @param pkg 目标应用的pkg
     * @return 启用是否成功
     */
    public boolean enableApplication(@NonNull String pkg) throws NotSystemAppException {

        if (pkg.isEmpty()) {
            Log.w(TAG, "enableApplication: empty package name");
            return false;
        }

        if (!CommonUtils.isSystemApp(mContext)) {
            throw new NotSystemAppException("app is not system app");
        }

        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (mPackageInfo == null) {
                return false;
            }

            // A package that is already enabled returns true without writing the setting.
            if (mPackageManager.getApplicationEnabledSetting(pkg) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return true;
            }

            // DONT_KILL_APP asks the system not to kill the target app when its state changes.
            mPackageManager.setApplicationEnabledSetting(pkg,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // The state is read back; a mismatch means the change did not take effect.
            if (mPackageManager.getApplicationEnabledSetting(pkg) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                Log.w(TAG, "enableApplication: failed! can't override state");
                return false;
            }
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "enableApplication: NameNotFoundException = " + e.getMessage());
            return false;
        }
    }

    /**
     * 禁用应用
     *
     * @param pkg 目标应用的pkg
     * @return 禁用是否成功
     */
    public boolean disableApplication(@NonNull String pkg) throws NotSystemAppException {
        if (pkg.isEmpty()) {
            Log.w(TAG, "disableApplication: empty package name");
            return false;
        }

        if (!CommonUtils.isSystemApp(mContext)) {
            throw new NotSystemAppException("app is not system app");
        }

        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (mPackageInfo == null) {
                return false;
            }

            // Only the plain DISABLED state short-circuits; a package in DISABLED_USER still goes
            // on to be set to DISABLED.
            if (mPackageManager.getApplicationEnabledSetting(pkg) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return true;
            }

            // After the write, the state is read back the same way as in enableApplication, and a
            // mismatch returns false.
            mPackageManager.setApplicationEnabledSetting(pkg,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            if (mPackageManager.getApplicationEnabledSetting(pkg) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                Log.w(TAG, "disableApplication: failed! can't override state");
                return false;
            }
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "disableApplication: NameNotFoundException = " + e.getMessage());
            return false;
        }
    }

    /**
     * 静默安装/升级应用
     *
     * @param filePath apk文件完整路径
     * @throws AppLowerThanCurrentVersionException
     *         NotSystemAppException
     *         InvalidApkFileException
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void installOrUpdateApkSilently(@NonNull String filePath, AppManagerListener listener)
    throws AppLowerThanCurrentVersionException, NotSystemAppException, InvalidApkFileException {
        Log.d(TAG, "installOrUpdateApkSilently: filePath = " + filePath);

        // The checks run in this order: extension, file existence, version, then system-app
        // status. A wrong path therefore throws InvalidApkFileException even for a non-system
        // caller. The extension test is case-sensitive, so a name ending in ".APK" is rejected.
        if (!filePath.endsWith(".apk")) {
            Log.d(TAG, "installOrUpdateApkSilently: it is not an apk file");
            throw new InvalidApkFileException("it is not an apk file");
        }
        File file = new File(filePath);
        Log.d(TAG, "installOrUpdateApkSilently: file.exists() = " + file.exists());
        Log.d(TAG, "installOrUpdateApkSilently: file.isFile() = " + file.isFile());
        if (!file.exists() || !file.isFile()) {
            Log.d(TAG, "installOrUpdateApkSilently: file is not exist or it's not a file");
            throw new InvalidApkFileException("file not exist or it's not a file");
        }

        // A file that cannot be parsed also fails canInstallOrUpdateApk and is reported as
        // AppLowerThanCurrentVersionException, not as InvalidApkFileException.
        if (!canInstallOrUpdateApk(filePath)) {
            Log.d(TAG, "installApkSilently: 不支持版本倒退！");
            throw new AppLowerThanCurrentVersionException("Fall back to lower version is not supported, please uninstall the app first.");
        }

        if (!CommonUtils.isSystemApp(mContext)) {
            throw new NotSystemAppException("app is not system app");
        }

        Log.d(TAG, "installApkSilently: sdk > 20");

        // The listener is stored before the request is handed to AppManager, so a result that
        // comes back quickly can already find it.
        registerAppManagerListener(listener);

        AppManager am = AppManager.getInstance(mContext);
        // The listener's hashCode is the key the handler later reads from Message.arg1. With no
        // listener the key is 0, and no map entry exists for it.
        am.installApp(filePath, listener != null ? listener.hashCode() : 0);
    }

    /**
     * 卸载某应用（根据pkg卸载APP）
     *
     * @param pkg pkg
     * @throws NotSystemAppException
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void uninstallAppSilently(@NonNull String pkg, AppManagerListener listener) throws NotSystemAppException{
        Log.d(TAG, "uninstallAppSilently: pkgname = " + pkg);
        // If the package is not installed, the listener is called with onUninstalled at once on
        // the calling thread, and this happens before the system-app check.
        if (!isAppInstalled(pkg)) {
            if (listener != null) listener.onUninstalled(pkg);
            return;
        }

        if (!CommonUtils.isSystemApp(mContext)) {
            throw new NotSystemAppException("app is not system app");
        }

        registerAppManagerListener(listener);

        AppManager appManager = AppManager.getInstance(mContext);
        // The request is asynchronous; the result reaches the listener only through
        // AdvUtilsHandler, using the key passed here.
        appManager.uninstall(pkg, listener != null ? listener.hashCode() : 0);

        Log.d(TAG, "uninstallAppSilently: 27 return true, pkg = " + pkg);

    }

    /**
     * 应用是否已安装
     *
     * @param packageName 应用的包名
     * @return true 已安装
     */
    public boolean isAppInstalled(@NonNull String packageName) {
        try {
            // The flags only shape the returned info; any name the PackageManager cannot find
            // throws and yields false.
            mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Log.d(TAG, "isApkInstalled: installed!");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isApkInstalled: NameNotFoundException e = " + e.getMessage());
            return false;
        }
    }

    /**
     * 返回apk是否可以覆盖安装（true：即未安装apk 或 已安装的apk版本不高于待安装的；false：禁止倒退安装）
     *
     * @param filePath apk文件路径
     * @return 可否覆盖安装
     */
    public boolean canInstallOrUpdateApk(@NonNull String filePath) {
        // An APK that PackageManager cannot parse gives a null name and returns false, which
        // blocks the install.
        String packageName = getApkPkgName(filePath);
        if (packageName == null) {
            Log.d(TAG, "isApkInstalled: can't get pkg from apk file");
            return false;
        }

        // Read before the installed lookup. When the package is not installed, this value is never
        // compared.
        long apkVersionCode = getApkVersionCode(filePath);

        try {
            PackageInfo pi = mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            // The comparison below uses getInstalledAppVersionCode, not the versionCode logged
            // here. Examples: installed 5 with APK 7 gives true, equal codes give true, and
            // installed 7 with APK 5 gives false as a downgrade.
            Log.d(TAG, "isApkInstalled: installed versionCode = " + pi.versionCode + ", apk's versioncode = " + apkVersionCode);

            // 已安装apk版本不高于待安装apk时允许安装，否则禁止（倒退安装）
            return getInstalledAppVersionCode(packageName) <= apkVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isApkInstalled: NameNotFoundException e = " + e.getMessage());
            // A package that is not installed can always be installed, so the lookup failure means
            // true.
            return true;
        }

    }

    /**
     * 返回指定路径apk文件的PKG
     *
     * @param filePath apk文件路径
     * @return 包名
     */
    public String getApkPkgName(@NonNull String filePath) {
        // Flags 0 asks only for the basic package fields of the archive; null means the file could
        // not be parsed as a package.
        PackageInfo pInfo = mPackageManager.getPackageArchiveInfo(filePath, 0);
        if (pInfo == null) {
            Log.d(TAG, "getApkPkgName: PackageInfo is null");
            return null;
        }
        Log.d(TAG, "getApkPkgName: " + pInfo.packageName);
        return pInfo.packageName;
    }

    /**
     * 返回已安装app的版本号
     *
     * @param pkg 应用pkg
     * @return 版本号，未安装时返回-1
     */
    public long getInstalledAppVersionCode(@NonNull String pkg) {
        try {
            // On API 28 and later getLongVersionCode also includes versionCodeMajor in the upper
            // 32 bits, while older releases only have the int versionCode.
            PackageInfo pi = mPackageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            // Read like getApkVersionCode, so both can be compared. Returns -1 when the package is
            // not installed.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "isApkInstalled: NameNotFoundException e = " + e.getMessage());
            return -1;
        }
    }

    /**
     * 返回指定路径的apk文件版本号
     *
     * @param filePath 文件路径
     * @return 版本号
     */
    public long getApkVersionCode(@NonNull String filePath) {
        PackageInfo pInfo = mPackageManager.getPackageArchiveInfo(filePath, 0);
        if (pInfo == null) {
            Log.d(TAG, "getApkVersionCode: PackageInfo is null");
            return -1;
        }
        // Uses the same API-level split as getInstalledAppVersionCode, so the two values can be
        // compared directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            Log.d(TAG, "getApkVersionCode: " + pInfo.getLongVersionCode());
            return pInfo.getLongVersionCode();
        } else {
            Log.d(TAG, "getApkVersionCode: " + pInfo.versionCode);
            return pInfo.versionCode;
        }
    }

    /**
     * 设置kiosk模式
     *
     * @param activity 需要处于前台
     * @return 设置是否成功
     * @throws NotSystemAppException
     * ActivityNotForegroundException
     * PropertiesNotFoundException
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean setKiosk(@NonNull Activity activity) throws NotSystemAppException,
            ActivityNotForegroundException,
            PropertiesNotFoundException {
        Log.d(TAG, "setKiosk: call");
        boolean ret = false;

        // Static, so it uses the Activity's application Context rather than the singleton's stored
        // Context, and works even if getInstance was never called.
        if (!CommonUtils.isSystemApp(activity.getApplicationContext())) {
            Log.d(TAG, "setKiosk: not system app, can't set kiosk!");
            throw new NotSystemAppException("app is not system app");
        }

        DevicePolicyManager dpm = (DevicePolicyManager) activity.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The result is only logged; startLockTask is tried either way.
        if (!dpm.isLockTaskPermitted(activity.getApplicationContext().getPackageName())) {
            Log.d(TAG, "setKiosk: app is not in lock task whitelist, request for user");
        }

        // Any failure of startLockTask is rethrown as ActivityNotForegroundException, and the bars
        // are left untouched.
        try {
            activity.startLockTask();
            Log.d(TAG, "setKiosk: enter lock task mode");
        } catch (Exception e) {
            Log.d(TAG, "setKiosk: startLockTask Exception = " + e.getMessage());
            throw new ActivityNotForegroundException(e.getMessage());
        }

        // The bars are hidden only after lock task has started, and any failure to hide them
        // undoes the kiosk through cancelKiosk, which stops lock task and shows the bars again.
        try {
            ret = hideStatusNavBar(activity.getApplicationContext());
            if (!ret) {
                Log.d(TAG, "setKiosk: hide bars failed!");
                cancelKiosk(activity);
                return false;
            }
        } catch (Exception e) {
            Log.d(TAG, "setKiosk: hide bars exception!");
            cancelKiosk(activity);
            // The rethrow compiles under the checked throws list because the only checked
            // exceptions hideStatusNavBar can throw are PropertiesNotFoundException and
            // NotSystemAppException.
            throw e;
        }

        Log.d(TAG, "setKiosk: hide bars success!");
        return true;
    }

    /**
     * 取消kiosk模式
     *
     * @param activity 需要处于前台
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void cancelKiosk(@NonNull Activity activity) {
        Log.d(TAG, "cancelKiosk: call");
        // Returns silently for a non-system app instead of throwing, so it can be used as cleanup.
        if (!CommonUtils.isSystemApp(activity.getApplicationContext())) {
            Log.d(TAG, "cancelKiosk: not system app, return");
            return;
        }

        // Errors from stopLockTask, such as lock task not being active, are only logged, so the
        // bars are still restored.
        try {
            activity.stopLockTask();
        } catch (Exception e) {
            Log.d(TAG, "cancelKiosk: stopLockTask Exception = " + e.getMessage());
        }
        showStatusNavBar(activity.getApplicationContext());
    }

    /**
     * 隐藏状态栏和导航栏（需要系统权限）
     *
     * @param context
     * @return 是否成功
     */
    public static boolean hideStatusNavBar(@NonNull Context context) throws PropertiesNotFoundException, NotSystemAppException {
        Log.d(TAG, "hideStatusNavBar: call");

        // Two property key sets are handled. When the persist.navbar key has a value, the
        // persist.navbar and persist.statusbar keys are written. If that branch throws, control
        // falls through to the persist.sys keys. Only when persist.sys.navbar is also empty is
        // PropertiesNotFoundException thrown.
        if (!CommonUtils.isSystemApp(context)) {
            Log.d(TAG, "hideStatusNavBar: not system app, can't set kiosk!");
            throw new NotSystemAppException("app is not system app");
        }

        String oldProperties = SystemPropertiesProxy.get(context, "persist.navbar");
        if (!oldProperties.isEmpty()) {
            Log.d(TAG, "hideStatusNavBar: has Old Kiosk Properties of Telvolia");
            try {
                // Writing "false" to both bar keys is the hiding step; success is judged by
                // reading the navbar key back through getFullScreenStatus and comparing it with
                // "false".
                SystemPropertiesProxy.set(context, "persist.navbar", "false");
                SystemPropertiesProxy.set(context, "persist.statusbar", "false");
                // The two commands run in this order, so the last value written to policy_control
                // is null.
                hideStatusNavBarImmersive();
                cancelHideStatusNavBarImmersive();
                String fullStatus = getFullScreenStatus(context);
                return "false".equals(fullStatus);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "hideStatusNavBar: Exception = " + e.getMessage());
            }
        }

        String newProperties = SystemPropertiesProxy.get(context, "persist.sys.navbar");
        if (newProperties.isEmpty()) {
            Log.d(TAG, "hideStatusNavBar: does't has any Kiosk Properties of Telvolia");
            throw new PropertiesNotFoundException("device has no custom kiosk properties of telvolia");
        }
        Log.d(TAG, "hideStatusNavBar: has New Kiosk Properties of Telvolia");
        try {
            // Only on Android 10 (API 29) is the extra persist.sys.qsm key also set to "false".
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                Log.d(TAG, "hideStatusNavBar: hasKioskProperties SDK_INT == 29");
                SystemPropertiesProxy.set(context, "persist.sys.qsm", "false");
            }
            SystemPropertiesProxy.set(context, "persist.sys.navbar", "false");
            SystemPropertiesProxy.set(context, "persist.sys.statusbar", "false");
            hideStatusNavBarImmersive();
            cancelHideStatusNavBarImmersive();
            String fullStatus = getFullScreenStatus(context);
            // Returns true only if the value read back is exactly "false"; a null from
            // getFullScreenStatus gives false.
            return "false".equals(fullStatus);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "hideStatusNavBar: Exception = " + e.getMessage());
        }
        // Reached only when the persist.sys branch threw.
        return false;
    }

    /**
     * 显示状态栏和导航栏（需要系统权限）
     *
     * @param context
     * @return 是否成功
     */
    public static boolean showStatusNavBar(@NonNull Context context) {
        Log.d(TAG, "showStatusNavBar: call");

        if (!CommonUtils.isSystemApp(context)) {
            Log.d(TAG, "showStatusNavBar: not system app, can't cancele kiosk!");
            return false;
        }

        // Mirrors hideStatusNavBar with "true" values, but it prefers the persist.navbar keys
        // without falling through to the persist.sys keys on error, returns false instead of
        // throwing, and does not read the state back.
        String oldProperties = SystemPropertiesProxy.get(context, "persist.navbar");
        if (!oldProperties.isEmpty()) {
            Log.d(TAG, "showStatusNavBar: has Old Kiosk Properties of Telvolia");
            try {
                SystemPropertiesProxy.set(context, "persist.navbar", "true");
                SystemPropertiesProxy.set(context, "persist.statusbar", "true");
                hideStatusNavBarImmersive();
                cancelHideStatusNavBarImmersive();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "showStatusNavBar: Exception = " + e.getMessage());
                return false;
            }
        } else {
            // If neither property set exists, this returns false; it does not throw
            // PropertiesNotFoundException.
            String newProperties = SystemPropertiesProxy.get(context, "persist.sys.navbar");
            if (newProperties.isEmpty()) {
                Log.d(TAG, "showStatusNavBar: does't has any Kiosk Properties of Telvolia");
                return false;
            }
            Log.d(TAG, "showStatusNavBar: has New Kiosk Properties of Telvolia");
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    Log.d(TAG, "showStatusNavBar: hasKioskProperties SDK_INT == 29");
                    SystemPropertiesProxy.set(context, "persist.sys.qsm", "true");
                }
                SystemPropertiesProxy.set(context, "persist.sys.navbar", "true");
                SystemPropertiesProxy.set(context, "persist.sys.statusbar", "true");
                hideStatusNavBarImmersive();
                cancelHideStatusNavBarImmersive();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "showStatusNavBar: Exception = " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * 广义全屏 隐藏状态栏和导航栏
     */
    public static void hideStatusNavBarImmersive() {
        Log.d(TAG, "hideStatusNavBarImmersive: call");
        // Passes a shell command string to CommonUtils.exe that sets the global setting
        // policy_control to immersive.full=* for all apps.
        CommonUtils.exe("settings put global policy_control immersive.full=*");
    }

    /**
     * 广义全屏 取消隐藏状态栏和导航栏
     */
    public static void cancelHideStatusNavBarImmersive() {
        Log.d(TAG, "showStatusNavBarImmersive: call");
        // Sets the same global setting to null, ending the immersive policy set by
        // hideStatusNavBarImmersive.
        CommonUtils.exe("settings put global policy_control null");
    }

    /**
     * 狭义获取是否全屏的状态（界面是否显示statusbar和navbar）
     *
     * @param context
     * @return 返回 false||true|| null
     */
    public static String getFullScreenStatus(@NonNull Context context) {

        String oldProperties = SystemPropertiesProxy.get(context, "persist.navbar");
        String newProperties = SystemPropertiesProxy.get(context, "persist.sys.navbar");
        // Null means neither property set exists on the device.
        if (oldProperties.isEmpty() && newProperties.isEmpty()) {
            Log.d(TAG, "getFullScreenStatus: non property of telvolia");
            return null;
        }

        try {
            // The persist.navbar key wins when both keys have values, which matches the order used
            // when writing them. The key is read again here rather than reusing the value above.
            if (!oldProperties.isEmpty()) {
                Log.d(TAG, "getFullScreenStatus: has old property of telvolia");
                return SystemPropertiesProxy.get(context, "persist.navbar");
            } else if (!newProperties.isEmpty()) {
                Log.d(TAG, "getFullScreenStatus: has new property of telvolia");
                return SystemPropertiesProxy.get(context, "persist.sys.navbar");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getFullScreenStatus: Exception = " + e.getMessage());
        }
        return null;
    }

    /**
     * 广义获取是否全屏的状态（界面是否显示statusbar和navbar）
     *
     * @param context
     * @return policy_control 的值，出错时返回null
     */
    public static String getFullScreenStatusImmersive(@NonNull Context context) {
        Log.d(TAG, "getFullScreenStatusImmersive: call");
        ContentResolver resolver = context.getContentResolver();
        try {
            // Reads the raw global setting; null is also returned when the setting has never been
            // written or the read throws.
            return Settings.Global.getString(resolver, "policy_control");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "getFullScreenStatusImmersive: Exception = " + e.getMessage());
        }
        return null;
    }

    /**
     * 返回AdvUtilsHandler来接收异步函数的处理结果，主要是AppManager类（通过更新情况如：installApp安装完成 更新ui）
     *
     * @return 自定义handler
     */
    public static AdvUtilsHandler getAdvUtilsHandler() {
        // The same handler instance, created on the main looper when the class loads, is shared by
        // every caller.
        return advUtilsHandler;
    }


    /**
     * Because it is bound to the main looper, every listener callback runs on the main thread.
     */
    public static class AdvUtilsHandler extends Handler {
        public AdvUtilsHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Log.d(TAG, "handleMessage: what = " + msg.what + ", arg1 = " + msg.arg1 + ", obj = " + msg.obj);
            // Message.what codes: 0 is install success, 1 is install failure, 2 is uninstall
            // success and 3 is uninstall failure. arg1 is the listener key, and obj is expected to
            // be a String (package name or error text). Any other code is ignored.
            switch (msg.what) {
                // 安装成功
                case 0:
                    // The entry must exist and its referent must not have been collected;
                    // otherwise the key is removed so a dead weak reference does not stay in the
                    // map.
                    if (mAppManagerListenerMap.get(msg.arg1) != null
                            && mAppManagerListenerMap.get(msg.arg1).get() != null) {
                        Log.d(TAG, "handleMessage: find listener in map " + msg.arg1 + ", ready to call onInstalled!");
                        mAppManagerListenerMap.get(msg.arg1).get().onInstalled((String) msg.obj);
                    } else {
                        Log.d(TAG, "handleMessage: can't find listener in map " + msg.arg1);
                        // Removing a key that was never stored, such as 0 for a null listener,
                        // does nothing.
                        mAppManagerListenerMap.remove(msg.arg1);
                        Log.d(TAG, "handleMessage: map size = " + mAppManagerListenerMap.size());
                    }

                    break;

                // 安装失败
                case 1:
                    if (mAppManagerListenerMap.get(msg.arg1) != null
                            && mAppManagerListenerMap.get(msg.arg1).get() != null) {
                        Log.d(TAG, "handleMessage: find listener in map " + msg.arg1 + ", ready to call onFailed!");
                        // onFailed gets null for the package, and the String from msg.obj is
                        // passed as the failure message.
                        mAppManagerListenerMap.get(msg.arg1).get().onFailed(AppManagerAction.ACTION_INSTALL, null, (String) msg.obj);
                    } else {
                        Log.d(TAG, "handleMessage: can't find listener in map " + msg.arg1);
                        mAppManagerListenerMap.remove(msg.arg1);
                        Log.d(TAG, "handleMessage: map size = " + mAppManagerListenerMap.size());
                    }

                    break;
                // 卸载成功
                case 2:
                    if (mAppManagerListenerMap.get(msg.arg1) != null
                            && mAppManagerListenerMap.get(msg.arg1).get() != null) {
                        Log.d(TAG, "handleMessage: find listener in map " + msg.arg1 + ", ready to call onUninstalled!");
                        mAppManagerListenerMap.get(msg.arg1).get().onUninstalled((String) msg.obj);
                    } else {
                        Log.d(TAG, "handleMessage: can't find listener in map " + msg.arg1);
                        mAppManagerListenerMap.remove(msg.arg1);
                        Log.d(TAG, "handleMessage: map size = " + mAppManagerListenerMap.size());
                    }

                    break;

                // 卸载失败
                case 3:
                    if (mAppManagerListenerMap.get(msg.arg1) != null
                            && mAppManagerListenerMap.get(msg.arg1).get() != null) {
                        Log.d(TAG, "handleMessage: find listener in map " + msg.arg1 + ", ready to call onFailed!");
                        mAppManagerListenerMap.get(msg.arg1).get().onFailed(AppManagerAction.ACTION_UNINSTALL, null, (String) msg.obj);
                    } else {
                        Log.d(TAG, "handleMessage: can't find listener in map " + msg.arg1);
                        mAppManagerListenerMap.remove(msg.arg1);
                    }

                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * 监听安装/卸载的回调类
     */
    public interface AppManagerListener {
        /**
         * 应用安装成功
         *
         * @param pkg 安装成功应用的pkg
         */
        void onInstalled(String pkg);

        /**
         * 应用安装/卸载失败
         *
         * @param action 状态
         * @param pkg    失败pkg
         * @param msg    失败消息
         */
        void onFailed(@AppManagerAction int action, String pkg, String msg);

        /**
         * 应用卸载成功
         *
         * @param pkg 成功操作的pkg
         */
        void onUninstalled(String pkg);
    }

    /** 定义动作注解 */
    @IntDef({AppManagerAction.ACTION_INSTALL,
            AppManagerAction.ACTION_UNINSTALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppManagerAction {
        int ACTION_INSTALL = 0;
        int ACTION_UNINSTALL = 1;
    }

    /**
     * 注册安装/卸载监听
     * @param appManagerListener
     */
    private void registerAppManagerListener(AppManagerListener appManagerListener) {
        // A null listener is not stored; the request still runs, but nothing gets its result.
        if (appManagerListener == null) return;
        Log.d(TAG, "registerAppManagerListener: put listener " + appManagerListener.hashCode() + " to map");
        // Two listeners with equal hashCode values share one key, and the later put replaces the
        // earlier entry.
        mAppManagerListenerMap.put(appManagerListener.hashCode(), new WeakReference<>(appManagerListener));
        Log.d(TAG, "registerAppManagerListener: map size = " + mAppManagerListenerMap.size());
    }

    /**
     * Removes the entry stored under the given key; a missing key is ignored.
     */
    private void unregisterAppManagerListener(int hashcode) {
        mAppManagerListenerMap.remove(hashcode);
    }

}
