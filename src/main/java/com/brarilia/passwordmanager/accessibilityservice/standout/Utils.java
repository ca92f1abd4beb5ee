/*
 * Static helpers for the overlay code. They find the foreground app's package or packages by a
 * method chosen from the API level, turn HTML into a Spanned on old and new APIs, and test bit
 * masks.
 */
package com.brarilia.passwordmanager.accessibilityservice.standout;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.brarilia.common.util.AppSource;
import com.brarilia.passwordmanager.PManagerApplication;
import com.brarilia.passwordmanager.accessibilityservice.FormFillState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {

    private static final String TAG = "Utils";

    public enum ScreenType{
        SCREEN_LOGIN,
        SCREEN_REGISTER_EMAIL,
        SCREEN_REGISTER_PASSWORD,
        SCREEN_ADDRESS,
        SCREEN_PASSWORD,
    }

    /**
     * On Lollipop and later, the single package name is derived from the accessibility event
     * source held in state, and the list is empty when state or its eventSource is null. On KitKat
     * the packages of foreground processes are used. Older versions read the top activity of the
     * first running task.
     */
    public static List<String> getForegroundPackages(FormFillState state) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            List<String> list = new ArrayList<>();

            if (state != null && state.eventSource != null) {
                AppSource info = new AppSource(state.eventSource);

                String packageName;
                if (Build.VERSION.SDK_INT < 20) {
                    packageName = AppSource.of(info.first, info.second).first;
                } else if (Build.VERSION.SDK_INT >= 21 && info.hasThird()) {
                    packageName = AppSource.of(info.third, info.second).first;
                } else {
                    packageName = AppSource.of(info.second, info.first).first;
                }

                list.add(packageName);
            }
        
            return list;
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getRunningPackages();
        }else{
            // getRunningTasks(1) returns at most one task; an empty list makes get(0) throw
            // IndexOutOfBoundsException.
            ActivityManager am = (ActivityManager)PManagerApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            // The first in the list of RunningTasks is always the foreground task.
            ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

            ComponentName componentInfo = foregroundTaskInfo.topActivity;
            List<String> list = new ArrayList<>();
            list.add(componentInfo.getPackageName());
            return list;
        }
    }

    /**
     * Collects the union of pkgList over every process with IMPORTANCE_FOREGROUND. The HashSet
     * drops packages shared by several processes, so the order of the result is unspecified. A
     * null process list yields an empty list.
     */
    private static List<String> getRunningPackages() {
        List<String> res = new ArrayList<>();

        ActivityManager am = (ActivityManager)PManagerApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

        Set<String> pkg = new HashSet<>();
        List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
        if (null == procList)
            return res;
        for(ActivityManager.RunningAppProcessInfo procInfo : procList){
            if(procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                pkg.addAll(Arrays.asList(procInfo.pkgList));
        }
        
        String pkg_arr[] = pkg.toArray(new String[pkg.size()]);

        res.addAll(Arrays.asList(pkg_arr));
        return res;
    }

    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(String text) {
        // Uses the two-argument overload on N and later, and the deprecated single-argument one
        // below N.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(text, 0); // FROM_HTML_MODE_LEGACY
        } else {
            return Html.fromHtml(text);
        }
    }

    /**
     * True only when every bit of mask is set in flag. Example: flag 0b0110 with mask 0b0100 gives
     * true, and with mask 0b0101 gives false. A mask of 0 always gives true.
     */
    public static boolean hasFlag(int flag, int mask) {
        return (flag & mask) == mask;
    }
}
