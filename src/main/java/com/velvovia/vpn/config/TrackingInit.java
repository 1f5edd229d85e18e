/*
 * Rebuilds the shared list of promoted apps from a JSON config, read from the analytics config
 * store or, when that returns null, from the local promo apps file. Entries under "all" come
 * first, and entries under the upper-cased country code then replace same-package entries in place
 * or are appended. Each entry gets a sort rank just below Integer.MAX_VALUE, and the finished list
 * is swapped into PromoManager.promoItems under a lock on PromoManager.class. Icons load
 * asynchronously and reach each entry's icon field through IconLoadListener.
 */
package com.velvovia.vpn.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import co.mellevel.lib.analytics.Analytics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingInit extends AppEntry {
    public String clickUrl;
    public String params;
    public boolean paramsIsJson;
    public Bitmap icon;
    /**
     * The pattern has no time part, so a date parses to midnight at the start of that day in the
     * default time zone.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static void refresh(Context context) {
        try {
            JSONObject config = collectPromoApps();

            // Load the entries listed for all countries
            ArrayList<TrackingInit> freshApps = parseApps(context, config.optJSONArray("all"));

            // Then, if available, merge in the entries for the current country
            String countryCode = AppUtils.getCountryCode(context);
            // A country with no array in the config gives null from optJSONArray, and parseApps
            // then returns an empty list, leaving the "all" entries unchanged.
            ArrayList<TrackingInit> apps = parseApps(context, config.optJSONArray(countryCode.toUpperCase(Locale.US)));
            for (TrackingInit app : apps) {
                addOrReplace(freshApps, app);
            }

            // Rank the entries near Integer.MAX_VALUE, in list order
            for (int i = 0; i < freshApps.size(); i++) {
                TrackingInit trackingInit = freshApps.get(i);
                // With three entries the ranks are MAX_VALUE-3, MAX_VALUE-2 and MAX_VALUE-1, so
                // ranks rise in list order and stay distinct.
                trackingInit.sortRank = Integer.MAX_VALUE - freshApps.size() + i;
            }

            synchronized (PromoManager.class) {
                PromoManager.promoItems = freshApps;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static JSONObject collectPromoApps() throws JSONException {
        // The local file is read only when the config store returns null; a file that is not valid
        // JSON throws into refresh's catch.
        JSONObject config = Analytics.getConfigObject(PromoManager.promoAppsFile);
        if (config == null) {
            String configStr = AppUtils.loadText(PromoManager.promoAppsFile);
            return new JSONObject(configStr);
        }
        return config;
    }

    /**
     * Matches on packageName; a replacement keeps the old entry's position, so a country entry for
     * a package already in "all" takes that slot, and only unmatched entries go to the end.
     */
    private static void addOrReplace(List<TrackingInit> list, TrackingInit app) {
        for (int i = 0; i < list.size(); i++) {
            TrackingInit trackingInit = list.get(i);
            if (trackingInit.packageName.equals(app.packageName)) {
                list.set(i, app);
                return;
            }
        }
        list.add(app);
    }

    /**
     * Returns the entries of one array that pass the install and date filters, in array order; a
     * null or empty array gives an empty list.
     */
    private static ArrayList<TrackingInit> parseApps(Context context, JSONArray config) {
        final ArrayList<TrackingInit> freshApps = new ArrayList<>();
        Date now = new Date();
        if (config != null && config.length() != 0) {
            // The try covers the whole loop, so an item without "app" or "name", or with an
            // unparsable date, drops that item and every later one while keeping those already
            // added.
            try {
                int count = config.length();
                for (int i = 0; i < count; i++) {
                    String packageName;
                    JSONObject item = config.getJSONObject(i);
                    packageName = item.getString("app");
                    if (AppUtils.isAppInstalled(context, packageName)) {
                        // App already installed, skip it
                        continue;
                    }
                    // An entry without start_date is live from the start.
                    String startDate = item.optString("start_date", null);
                    // Check start date and end date
                    if (startDate != null) {
                        Date date = dateFormat.parse(startDate);
                        if (now.before(date)) {
                            // Start date has not arrived yet
                            continue;
                        }
                    }

                    String endDate = item.optString("end_date", null);
                    if (endDate != null) {
                        Date date = dateFormat.parse(endDate);
                        // 86400 * 1000 is one day in milliseconds, so an entry stays live through
                        // its whole end day: an end date of day D parses to 00:00 on D and is
                        // dropped only after 00:00 on the following day.
                        if (now.getTime() > date.getTime() + 86400 * 1000) {
                            // More than one day past the end date
                            continue;
                        }
                    }
                    // Start date and end date check passed
                    TrackingInit app = new TrackingInit();

                    String iconUrl = item.optString("icon");
                    app.iconUrl = iconUrl;

                    app.packageName = packageName;
                    app.pinned = false;

                    app.appName = item.getString("name");
                    app.url = item.optString("download", "");
                    app.clickUrl = item.optString("click", null);

                    // Preload icon
                    ImageLoader.getInstance().loadImage(iconUrl, new IconLoadListener(app));

                    // opt gives null for a missing key; a JSON object sets paramsIsJson, and any
                    // other value, such as a string or number, is kept as its text with
                    // paramsIsJson left false.
                    Object o = item.opt("params");
                    if (o instanceof JSONObject) {
                        app.paramsIsJson = true;
                        app.params = o.toString();
                    } else if (o != null) {
                        app.params = o.toString();
                    } else {
                        app.params = "";
                    }
                    freshApps.add(app);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return freshApps;
    }

    private static class IconLoadListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
        private TrackingInit app;

        public IconLoadListener(TrackingInit app) {
            this.app = app;
        }

        @Override
        public void onLoadingStarted(String s, View view) {
        }

        @Override
        public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            // Runs when the image loader finishes, possibly after refresh has published the list,
            // so icon can stay null for a while after publication.
            app.icon = bitmap;
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
        }
    }

}
