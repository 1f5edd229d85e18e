/*
 * Records one launchable app's uid, label, package, icon and combined received-plus-sent traffic.
 * getLauncherApps builds a list of these sorted by traffic, largest first. The icon is transient,
 * so it is not kept when an instance is serialized.
 */
package com.velvovia.vpn.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;

import com.velvovia.vpn.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUsage implements Serializable, Comparable {
    public int uid;
    public long trafficBytes;
    public String label;
    public String packageName;
    public transient Drawable icon;

    @Override
    public int compareTo(Object another) {
        return compareTraffic((AppUsage) another);
    }

    public int compareTraffic(AppUsage anotherUsage) {
        // Reverse order: more traffic returns -1 and sorts earlier. Example: 500 bytes against 200
        // bytes gives -1; equal counts give 0.
        return trafficBytes == anotherUsage.trafficBytes ? 0 : (trafficBytes < anotherUsage.trafficBytes ? 1 : -1);
    }

    public static ArrayList<AppUsage> getLauncherApps(Context context) {
        ArrayList<AppUsage> appUsages = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries activities in the launcher category. An app with several launcher activities
        // yields one entry per activity.
        List<ResolveInfo> launchApps = pm.queryIntentActivities(launchIntent, PackageManager.GET_RESOLVED_FILTER);
        for (ResolveInfo info : launchApps) {
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            // Skips the package equal to AppUtils.getAppKey().
            if (appInfo.packageName.equals(AppUtils.getAppKey()))
                continue;
            // TrafficStats returns UNSUPPORTED (-1) for a direction it can't measure, so the sum
            // can be negative and then sorts toward the end.
            long trafficBytes = TrafficStats.getUidRxBytes(appInfo.uid) + TrafficStats.getUidTxBytes(appInfo.uid);
            AppUsage usage = new AppUsage();
            try {
                usage.uid = appInfo.uid;
                usage.trafficBytes = trafficBytes;
                usage.label = appInfo.loadLabel(pm).toString();
                usage.packageName = appInfo.packageName;
                usage.icon = appInfo.loadIcon(pm);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            }
            appUsages.add(usage);
        }
        Collections.sort(appUsages);
        return appUsages;
    }
}
