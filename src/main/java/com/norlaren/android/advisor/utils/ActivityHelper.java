/*
 * Answers whether a given package, or the home launcher, is in the foreground. isAtHome resolves
 * the default home activity's package on every call, then delegates to isAppOnTop. isAppOnTop uses
 * the top running task before Lollipop and a process-state check from Lollipop on. The
 * ActivityManager is fetched once and cached in a static field that both paths share. Both init
 * methods are synchronized on the class.
 */
package com.norlaren.android.advisor.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

public class ActivityHelper {
    private static final String TAG = ActivityHelper.class.getSimpleName();

    private static String launcherPackage = null;
    private static ActivityManager activityManager = null;

    public static boolean isAtHome(Context context) {
        initLauncherPackage(context);
        return isAppOnTop(context, launcherPackage);
    }

    private synchronized static void initLauncherPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits resolution to activities that accept the default category, so
        // the home intent resolves the way a HOME key press would.
        final ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        launcherPackage = resolveInfo.activityInfo.packageName;
        Log.i(TAG, "Launcher found: " + launcherPackage);
    }

    private synchronized static void initActivityManager(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
    }

    public static boolean isAppOnTop(Context context, CharSequence packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return isAppOnTopPreLollipop(context, packageName);
        } else {
            return isAppOnTopLollipop(context, packageName);
        }
    }

    @SuppressLint("PrivateApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isAppOnTopLollipop(Context context, CharSequence packageName) {
        initActivityManager(context);
        try {
            // The processState field is read by reflection. If it is missing or inaccessible, the
            // catch below answers true, so the package counts as being on top.
            Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only processes at foreground importance or above (a lower number) with no
                // importance reason code are considered. Only those in state 2 have their pkgList
                // searched for the package.
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importanceReasonCode == 0) {
                    // 2 is the hidden PROCESS_STATE_TOP value
                    int state = processStateField.getInt(process);
                    if (state == 2) {
                        String[] pkgList = process.pkgList;
                        for (int i = 0; i < pkgList.length; ++i) {
                            if (packageName.equals(pkgList[i])) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A reflection failure yields true, not false, so callers see "on top" whenever the
            // check cannot be made.
            return true;
        }
    }

    private static boolean isAppOnTopPreLollipop(Context context, CharSequence packageName) {
        initActivityManager(context);
        // getRunningTasks(1) returns at most the single top task. An empty list gives false.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        return tasks.size() > 0 && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }
}
