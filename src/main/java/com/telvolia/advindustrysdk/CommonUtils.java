/*
 * Static helpers for probing and controlling apps on the device: run a command, test whether the
 * calling app is signed like the system UID, check whether a package offers a home activity,
 * launch a package, and force-stop one. Each method stands alone, keeps no state and reports its
 * outcome as a boolean. The methods that catch exceptions log them and return false.
 */
package com.telvolia.advindustrysdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class CommonUtils {
    public static final String TAG = "CommonUtils";

    /**
     * Runs cmd through Runtime.exec, which splits it on whitespace instead of passing it to a
     * shell, then drains standard output to end of stream. A true result means only that the
     * command started and its output closed without an IOException. It does not mean the command
     * exited with status 0.
     */
    public static boolean exe(String cmd) {
        Process localProcess = null;
        try {
            localProcess = Runtime.getRuntime().exec(cmd);
            BufferedReader br = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
            String line;
            // Reading to end of stream lets the child finish writing before destroy runs; the
            // lines themselves are discarded.
            while ((line = br.readLine()) != null) {
                if (line.trim().length() < 1) {
                    continue;
                }
            }
            return true;
        } catch (IOException e) {
            Log.d(TAG, "exe: IOException = " + e.getMessage());
            return false;
        } finally {
            // Closes the process's stdin, stdout (and so the reader) and stderr as well.
            if (localProcess != null) {
                localProcess.destroy();
            }
        }
    }

    /**
     * True only when the caller's own package shares a signature with the system UID, i.e. it is
     * platform-signed; a failed lookup leaves the default false.
     */
    public static boolean isSystemApp(@NonNull Context context) {
        boolean isSysApp = false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            if (applicationInfo != null) {
                isSysApp = pm.checkSignatures(applicationInfo.uid, android.os.Process.SYSTEM_UID) == PackageManager.SIGNATURE_MATCH;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "isSystemApp: NameNotFoundException = " + e.getMessage());
        }
        return isSysApp;
    }

    /**
     * Queries every activity that answers MAIN with category HOME and returns true if any belongs
     * to pkgName; pkgName must be non-null because equals is called on it.
     */
    public static boolean appIsHomeApp(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> rilist = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < rilist.size(); i++) {
            ResolveInfo r = rilist.get(i);
            if (pkgName.equals(r.activityInfo.packageName))
                return true;
        }
        return false;
    }

    /**
     * Launches pkgname by its launcher activity, or failing that by the first service in that
     * package matching MAIN/LAUNCHER. Returns false for an empty name, an unknown or disabled
     * package, or a package with neither.
     */
    public static boolean startApplication(Context context, String pkgname) {
        if (pkgname == null || pkgname.equals("")) {
            Log.w(TAG, "startApplication fail: empty argument");
            return false;
        }

        try {
            PackageManager mPackageManager = context.getPackageManager();
            // MATCH_UNINSTALLED_PACKAGES also finds packages that were uninstalled with their data
            // kept; an unknown name throws NameNotFoundException, which is handled at the end.
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(pkgname, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (mPackageInfo == null) {
                return false;
            }

            Log.d(TAG, "Application = " + pkgname + "    " + "ApplicationEnabledSetting = " + mPackageManager.getApplicationEnabledSetting(pkgname));
            // Both the explicit disabled state and the user-disabled state block launching; the
            // default and enabled states pass.
            if (mPackageManager.getApplicationEnabledSetting(pkgname) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || mPackageManager.getApplicationEnabledSetting(pkgname) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {

                Log.w(TAG, "startApplication fail: application is disabled");
                return false;
            }

            Intent intent = mPackageManager.getLaunchIntentForPackage(pkgname);

            if (intent == null) {
                Log.w(TAG, "startApplication fail: application does not contain the main activity");
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveIntent.setPackage(mPackageInfo.packageName);
                // Services rather than activities are queried here, so an app whose only
                // MAIN/LAUNCHER filter sits on a service can still be started.
                List<ResolveInfo> resolveInfoList = mPackageManager.queryIntentServices(resolveIntent, 0);

                Iterator<ResolveInfo> iterator = resolveInfoList.iterator();
                if (!iterator.hasNext()) {
                    Log.w(TAG, "startApplication fail: application does not contain the main service");
                    return false;
                } else {
                    // Only the first matching service is started; any further matches are ignored.
                    ResolveInfo resolveInfo = iterator.next();
                    if (resolveInfo != null) {
                        String packageName = resolveInfo.serviceInfo.packageName;
                        String className = resolveInfo.serviceInfo.name;
                        Intent intent_service = new Intent(Intent.ACTION_MAIN);
                        intent_service.addCategory(Intent.CATEGORY_LAUNCHER);
                        ComponentName componentName = new ComponentName(packageName, className);
                        intent_service.setComponent(componentName);
                        Log.w(TAG, "startApplication start service: " + packageName + " : " + className);

                        // Android 8.0 start-up service method limit
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            // From API 26 a background start must use startForegroundService, and
                            // the started service is then expected to call startForeground
                            // promptly.
                            context.startForegroundService(intent_service);
                        } else {
                            context.startService(intent_service);
                        }
                        return true;
                    } else {
                        Log.w(TAG, "startApplication fail: application does not contain the main service 222");
                    }
                    return false;
                }
            }

            // NEW_TASK is required when starting an activity from a non-Activity context;
            // RESET_TASK_IF_NEEDED lets an existing task of the app be reset as a launcher would.
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "startApplication fail: illegal argument");
        }
        return false;
    }

    /**
     * Calls the hidden ActivityManager.forceStopPackage by reflection, so true means only that the
     * call returned. A missing method yields false, and so does a permission failure, which
     * reflection wraps in InvocationTargetException.
     */
    public static boolean stopApplication(Context context, String packagename) {
        ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
            Method forceStopPackageMethod = activityManagerClass.getMethod("forceStopPackage", String.class);
            forceStopPackageMethod.invoke(activityMgr, packagename);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "stop app error");
        }
        return false;
    }
}
