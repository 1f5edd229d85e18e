/*
 * Describes one app entry in an editable list and loads, saves and orders that list. Loading
 * prefers a JSON cache file in the cache dir and falls back to a bundled apps.json asset, then to
 * an empty list. Saving writes the entries as an apps array under a root object. getSortedApps
 * sorts the loaded list, appends promo items that are neither listed nor installed, and ends with
 * the add entry. The nested comparator orders pinned entries first, then higher sortRank, then an
 * optional per-package override, then name.
 */
package com.velvovia.vpn.config;

import android.content.Context;
import android.content.res.AssetManager;

import com.velvovia.vpn.api.ServerApi;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppEntry {
    public String packageName;
    public String appName;
    public String iconUrl;
    public String url;
    public int sortRank;
    public boolean pinned;

    /**
     * Gates rank overrides in the comparator: while false, getRankOverride returns 0 for every
     * package.
     */
    public static boolean cached = false;

    public boolean isRemovable() {
        return true;
    }

    public static List<AppEntry> loadApps(Context context) {
        // The same cache path is built in saveApps and deleteSavedApps.
        String cacheAppsPath = context.getCacheDir() + File.separator + "user_apps.json";
        List<AppEntry> appList;
        try {
            JSONObject appsJson = new JSONObject(FileUtils.readFile(cacheAppsPath, "UTF-8"));
            appList = ServerApi.parseAppList(appsJson);
            // A null or empty parsed cache counts as missing, so the asset list is tried next.
            if (appList != null && appList.size() > 0) {
                return appList;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException ignored) {
        }

        // Reached when the cache is absent, malformed or empty. Any failure here, including a
        // missing asset, yields an empty mutable list.
        try {
            AssetManager am = context.getAssets();
            JSONObject json = new JSONObject(AppUtils.readStream(am.open("apps.json")));
            appList = ServerApi.parseAppList(json);
        } catch (Throwable err) {
            err.printStackTrace();
            appList = new ArrayList<>();
        }

        return appList;
    }

    public static boolean saveApps(Context context, List<AppEntry> appList) {
        boolean success = false;
        String cacheAppsPath = context.getCacheDir() + File.separator + "user_apps.json";
        try {
            JSONArray appsArray = new JSONArray();
            for (AppEntry entry : appList) {
                JSONObject appJson = new JSONObject();
                appJson.put("package_name", entry.packageName);
                appJson.put("app_name", entry.appName);
                // Null icon and url are written as empty strings; package and app name are written
                // as they are.
                appJson.put("icon", entry.iconUrl == null ? "" : entry.iconUrl);
                appJson.put("url", entry.url == null ? "" : entry.url);
                appJson.put("sort_rank", entry.sortRank);
                appsArray.put(appJson);
            }
            JSONObject root = new JSONObject();
            root.put("apps", appsArray);
            FileUtils.writeFile(cacheAppsPath, root.toString(), "UTF-8");
            // Set only after the write returns without throwing.
            success = true;
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return success;
    }

    public static boolean deleteSavedApps(Context context) {
        String cacheAppsPath = context.getCacheDir() + File.separator + "user_apps.json";
        File file = new File(cacheAppsPath);
        // False both when no cache file exists and when deletion fails.
        return file.delete();
    }

    public static List<AppEntry> getSortedApps(Context context) {
        List<AppEntry> appList = AppEntry.loadApps(context);
        // The comparator gets null overrides, so here the order depends only on pinned, sortRank
        // and name.
        Collections.sort(appList, new AppEntryComparator(null));
        List<AppEntry> additionList = collectPromoApps();
        for (AppEntry app : additionList) {
            boolean exists = false;
            for (AppEntry entry : appList) {
                // Duplicates are matched by package name. A promo item already in the list, or
                // installed on the device, is not added.
                if (entry.packageName.equals(app.packageName)) {
                    exists = true;
                    break;
                }
            }
            if (!exists && !AppUtils.isAppInstalled(AppContext.getInstance(), app.packageName)) {
                appList.add(app);
            }
        }
        // Appended after sorting, so the add entry always ends the returned list.
        appList.add(new AddAppEntry());
        return appList;
    }

    private static List<AppEntry> collectPromoApps() {
        List<AppEntry> promoApps = new ArrayList<>();
        if (PromoManager.promoItems != null) {
            for (TrackingInit item : PromoManager.promoItems) {
                // Only promo items with an icon are offered. They are added directly as AppEntry
                // values.
                if (item.icon != null) {
                    promoApps.add(item);
                }
            }
        }
        return promoApps;
    }

    public static class AppEntryComparator implements Comparator {
        private JSONObject rankOverrides;

        public AppEntryComparator(JSONObject rankOverrides) {
            this.rankOverrides = rankOverrides;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareRank((AppEntry) lhs, (AppEntry) rhs);
        }

        /**
         * Higher sortRank comes first. Example: unpinned A with rank 5 against unpinned B with
         * rank 3 returns -1, so A sorts ahead. Equal ranks with equal overrides fall back to
         * alphabetical appName order.
         */
        public int compareRank(AppEntry one, AppEntry other) {
            if (one.pinned && !other.pinned) {
                return -1;
            } else if (other.pinned && !one.pinned) {
                return 1;
            } else if (one.sortRank > other.sortRank) {
                return -1;
            } else if (one.sortRank < other.sortRank) {
                return 1;
            }
            int oneRank = getRankOverride(one.packageName);
            int otherRank = getRankOverride(other.packageName);
            if (oneRank > otherRank) {
                return -1;
            } else if (oneRank < otherRank) {
                return 1;
            } else {
                return one.appName.compareTo(other.appName);
            }
        }

        private int getRankOverride(String packageName) {
            int rank = 0;
            // isNull is true for both a missing key and a JSON null, so unlisted packages rank 0.
            // A non-integer value is logged and also gives 0.
            if (rankOverrides != null && cached && !rankOverrides.isNull(packageName)) {
                try {
                    rank = rankOverrides.getInt(packageName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return rank;
        }
    }
}
