/*
 * Receives the PackageInstaller status broadcast for an uninstall and forwards the outcome to the
 * SDK's shared handler. On success it sends what 2 with the package name, and otherwise what 3
 * with the installer's status message. The caller's flag travels in arg1 and is -1 when absent.
 */
package com.telvolia.advindustrysdk.appmanager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Message;
import android.util.Log;

import com.telvolia.advindustrysdk.AdvIndustrySDK;

public class AppUnInstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "AppUnInstallResultReceiver";
    final int INSTALL_SUCCEED = 0;
    final int INSTALL_FAILED_UNKOWN_ERROR = 2;

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        // An absent status extra counts as STATUS_FAILURE. Any non-success status, including one
        // asking for user confirmation, takes the failure branch and sends what 3.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

        String pkgName = intent.getStringExtra("pkgName");
        int flag = intent.getIntExtra("flag", -1);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.d(TAG, "onReceive: uninstall success " + pkgName + " " + flag);
            AdvIndustrySDK.AdvUtilsHandler advUtilsHandler = AdvIndustrySDK.getAdvUtilsHandler();
            Message message = advUtilsHandler.obtainMessage(2);
            message.arg1 = flag;
            message.obj = pkgName;
            advUtilsHandler.sendMessage(message);
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.d(TAG, "onReceive: uninstall failed = " + msg);
            AdvIndustrySDK.AdvUtilsHandler advUtilsHandler = AdvIndustrySDK.getAdvUtilsHandler();
            Message message = advUtilsHandler.obtainMessage(3);
            message.arg1 = flag;
            message.obj = msg;
            advUtilsHandler.sendMessage(message);
        }
    }

}
