/*
 * Runs installs and uninstalls through the platform PackageInstaller and sends each outcome, by a
 * PendingIntent broadcast, to a result receiver that carries the caller's flag back. installApp
 * streams the APK into a new session and commits it with a status IntentSender. uninstall hands
 * the package name and a similar sender to the installer. One instance is kept, and it holds only
 * the application context.
 */
package com.telvolia.advindustrysdk.appmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.telvolia.advindustrysdk.AdvIndustrySDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and uninstalls apps through PackageInstaller. The results come back as broadcasts to
 * AppInstallResultReceiver and AppUnInstallResultReceiver, which pass them on to
 * AdvIndustrySDK's AdvUtilsHandler; flag is the listener key that comes back as arg1.
 */
public class AppManager {
    private static final String TAG = "AppManager";

    private static AppManager instance;
    private final Context mContext;

    private AppManager(Context context) {
        // Keeping the application context means the singleton never holds on to an Activity that
        // was passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static AppManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AppManager.class) {
                if (instance == null) {
                    instance = new AppManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Writes the APK into a full-install session and commits it. If the APK can't be written, the
     * session is abandoned and the install-failed message is sent as the receiver would.
     */
    public void installApp(String apkFilePath, int flag) {
        PackageInstaller packageInstaller = mContext.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        PackageInstaller.Session session = null;
        try {
            int sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            File apkFile = new File(apkFilePath);
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite(apkFile.getName(), 0, apkFile.length())) {
                byte[] buffer = new byte[65536];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // fsync makes the written bytes durable before the streams close and the session
                // is committed.
                session.fsync(out);
            }

            Intent intent = new Intent(mContext, AppInstallResultReceiver.class);
            intent.putExtra("apkFilePath", apkFilePath);
            intent.putExtra("flag", flag);
            // The session id is also the PendingIntent request code, so each install gets its own
            // pending broadcast instead of overwriting the extras of another one.
            session.commit(statusReceiver(sessionId, intent));
            session.close();
        } catch (IOException e) {
            Log.d(TAG, "installApp: IOException = " + e.getMessage());
            // session is still null when createSession or openSession threw, so only a session
            // that was actually opened gets abandoned.
            if (session != null) {
                session.abandon();
            }
            AdvIndustrySDK.AdvUtilsHandler advUtilsHandler = AdvIndustrySDK.getAdvUtilsHandler();
            // arg1 carries the listener key and obj the error text, so the listener hears of this
            // local failure through the same handler path as a failure the installer reports.
            Message message = advUtilsHandler.obtainMessage(1);
            message.arg1 = flag;
            message.obj = e.getMessage();
            advUtilsHandler.sendMessage(message);
        }
    }

    public void uninstall(String pkgName, int flag) {
        Intent intent = new Intent(mContext, AppUnInstallResultReceiver.class);
        intent.putExtra("pkgName", pkgName);
        intent.putExtra("flag", flag);
        // The request code is the package name's hash, so repeated uninstalls of one package share
        // a PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest flag.
        mContext.getPackageManager().getPackageInstaller()
                .uninstall(pkgName, statusReceiver(pkgName.hashCode(), intent));
    }

    // Mutable, since the installer fills in EXTRA_STATUS and EXTRA_STATUS_MESSAGE.
    private IntentSender statusReceiver(int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 (S) a PendingIntent must declare its mutability; below S the flag is
        // left off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(mContext, requestCode, intent, flags).getIntentSender();
    }
}
