/*
 * Receives the PackageInstaller status broadcast for an install and forwards the outcome to the
 * SDK's shared handler as a Message. On success it sends what 0 with the APK path, and otherwise
 * what 1 with the installer's status message. Both messages carry the caller's flag in arg1.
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

// APP Install result messager back.
public class AppInstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "AppInstallResultReceiver";

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so an intent without one is reported
        // as a failure; a missing flag arrives as -1.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        AdvIndustrySDK.AdvUtilsHandler advUtilsHandler = AdvIndustrySDK.getAdvUtilsHandler();

        String apkFilePath = intent.getStringExtra("apkFilePath");
        int flag = intent.getIntExtra("flag", -1);
        AdvIndustrySDK.AppManagerListener appListener =
                intent.getParcelableExtra("appListener");
        Log.d(TAG, "onReceive: apkFilePath = " + apkFilePath + ", hashcode = " + flag);

        // Any status other than STATUS_SUCCESS, including STATUS_PENDING_USER_ACTION, is forwarded
        // as a failure with what 1.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Log.d(TAG, "onReceive: APP Install Success!");
            Message message = advUtilsHandler.obtainMessage(0);
            message.arg1 = flag;
            message.obj = apkFilePath;
            advUtilsHandler.sendMessage(message);
        } else {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.d(TAG, "onReceive: APP Install failed! "+ msg);

            Message message = advUtilsHandler.obtainMessage(1);
            message.arg1 = flag;
            message.obj = msg;
            advUtilsHandler.sendMessage(message);
        }
    }
}
