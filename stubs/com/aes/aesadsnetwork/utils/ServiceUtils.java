// Stand-in for the AES ads network's ServiceUtils, which is not served here.
package com.aes.aesadsnetwork.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.aes.aesadsnetwork.services.CrashReportService;

public class ServiceUtils {
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CrashReportService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
