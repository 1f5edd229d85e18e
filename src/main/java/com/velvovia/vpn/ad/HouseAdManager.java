/*
 * Builds house ads that promote other apps from remote configuration, and keeps per-package click,
 * shown and install records. Each of the three ad kinds is parsed lazily from its own config file
 * and cached in a static field. validateAd then drops ads for installed apps and starts image
 * downloads, returning an ad only once its images are in. Click, shown and install reports go
 * through recordStat, which marks the package in one JSON object, writes it to house_ad_stat.json
 * and logs an analytics event; isClickAd reads back the same object.
 */
package com.velvovia.vpn.ad;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.analytics.Analytics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 推荐应用的House广告
 */

public class HouseAdManager {

    /**
     * Each cache stays null while parsing fails, so the next getter call tries again.
     */
    private static HouseAd houseAdConfig;
    private static HouseAd startAdConfig;
    private static HouseAd errorAdConfig;

    /**
     * Read once when the class loads. A missing or invalid file gives an empty object, so
     * recording starts fresh.
     */
    private static JSONObject houseAdStats = loadStats();

    public static HouseAd getHouseAd() {
        if (houseAdConfig == null) {
            houseAdConfig = parseAd("house_ad_config.json");
        }
        return houseAdConfig;
    }

    /**
     * Start ad是开屏广告
     */
    public static HouseAd getStartAd() {
        if (startAdConfig == null) {
            startAdConfig = parseAd("start_ad_config.json");
        }
        return startAdConfig;
    }

    public static HouseAd getErrorAd() {
        if (errorAdConfig == null) {
            errorAdConfig = parseAd("error_ad_config.json");
        }
        return errorAdConfig;
    }

    /**
     * Returns null while any image is still missing, and starts the image loads with no listener.
     * A caller therefore only gets the ad on a later call, after the downloads finish. Ads for
     * installed apps always give null.
     */
    public static HouseAd validateAd(HouseAd houseAd) {
        if (houseAd == null || houseAd.isInstalled()) {
            return null;
        }
        if (!houseAd.isAllImagesLoaded()) {
            houseAd.loadImages(null);
            return null;
        }
        return houseAd;
    }

    /**
     * Looks up the stripped package name, so "x:com.app" and "com.app" match the same record.
     */
    public static boolean isClickAd(String pkg) {
        JSONObject click = houseAdStats.optJSONObject("click");
        return click != null && click.has(extractAppPackage(pkg));
    }

    private static HouseAd parseAd(String configName) {
        JSONObject config = Analytics.getConfigObject(configName);
        if (config != null) {
            try {
                String country = AppUtils.getCountryCode(AppContext.getInstance()).toLowerCase(Locale.US);
                JSONObject json;
                // The lowercase country code picks a country section, and otherwise "default" is
                // used. If neither exists, getJSONObject throws and the catch below makes the
                // method return null.
                if (config.has(country)) {
                    json = config.getJSONObject(country);
                } else {
                    json = config.getJSONObject("default");
                }
                HouseAd ad = new HouseAd();
                ad.iconUrl = json.optString("icon");
                ad.smallIconUrl = json.optString("small_icon");
                ad.picUrl = json.optString("pic");
                ad.downloadUrl = json.optString("download");
                ad.name = json.optString("name");
                ad.packageName = json.optString("package");
                ad.btnText = json.optString("btn_text");
                ad.adText = json.optString("ad_text");
                ad.fullscreen = json.optBoolean("fullscreen", false);
                ad.exitSeconds = json.optInt("exit_seconds", 0);
                // adName falls back to the display name when the config gives none.
                if (json.has("ad_name")) {
                    ad.adName = json.getString("ad_name");
                } else {
                    ad.adName = ad.name;
                }
                return ad;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 提取纯包名，去除":"之前的前缀
     *
     * @return 纯包名
     */
    private static String extractAppPackage(String pkg) {
        // Only the second part is kept: "pkg:com.app" gives "com.app", "a:b:c" gives "b", and a
        // string without ":" is returned unchanged.
        String[] temp = pkg.split(":");
        if (temp.length >= 2) {
            return temp[1];
        }
        return pkg;
    }

    private static JSONObject loadStats() {
        JSONObject stats;
        try {
            stats = new JSONObject(FileUtils.readFile(AppContext.getFilePath("house_ad_stat.json"), "UTF-8"));
        } catch (Throwable e) {
            stats = new JSONObject();
        }
        return stats;
    }

    private static void saveStats() {
        try {
            // Rewrites the whole stats object each time. Write errors are only printed.
            FileUtils.writeFile(AppContext.getFilePath("house_ad_stat.json"), houseAdStats.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //记录点击、展示或者安装的应用包名
    private static void recordStat(String app, String type, String scene) {
        try {
            // Stats are shaped like {"click": {"com.app": true}}. The object for a type is created
            // on first use, and marking a package again leaves it unchanged.
            JSONObject event = houseAdStats.optJSONObject(type);
            if (event == null) {
                event = new JSONObject();
                houseAdStats.put(type, event);
            }
            event.put(app, true);
            saveStats();
            String eventName = getStatEventName(type);
            Map<String, String> map = new HashMap<>();
            map.put("app", app);
            // A null scene, as sent by reportInstall, leaves the key out.
            if (scene != null) {
                map.put("scene", scene);
            }
            // A type with no event name is still saved to the file but not logged.
            if (eventName != null) {
                Analytics.logEvent(AppContext.getInstance(), eventName, map);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //获取埋点事件名称
    private static String getStatEventName(String type) {
        String eventName = null;
        // Matching ignores case, so "Click" maps to the same event. Any other type gives null.
        if (type.equalsIgnoreCase("click")) {
            eventName = "stat_4_4_0_house_ad_click";
        } else if (type.equalsIgnoreCase("shown")) {
            eventName = "stat_4_4_0_house_ad_show";
        } else if (type.equalsIgnoreCase("install")) {
            eventName = "stat_4_4_0_house_ad_install";
        }
        return eventName;
    }

    public static class HouseAd {

        public String iconUrl;
        public String smallIconUrl;
        public String picUrl;
        public String downloadUrl;
        public String name;
        public String adName;
        public String packageName;
        public String btnText;
        public String adText;
        public boolean fullscreen;  //是否全屏
        public int exitSeconds;
        /**
         * Default scene until openHouseAd sets one; the report methods send whatever value is
         * current.
         */
        public String scene = "unkonwn";

        private boolean picLoaded = false;
        private boolean iconLoaded = false;
        private boolean smallIconLoaded = false;
        private HouseAdLoadListener listener;

        public boolean isInstalled() {
            return AppUtils.isAppInstalled(AppContext.getInstance(), packageName);
        }

        /**
         * An empty URL counts as loaded, so an ad with only an icon is complete once the icon
         * arrives.
         */
        public boolean isAllImagesLoaded() {
            return (TextUtils.isEmpty(picUrl) || picLoaded) && (TextUtils.isEmpty(iconUrl) || iconLoaded) && (TextUtils.isEmpty(smallIconUrl) || smallIconLoaded);
        }

        /**
         * Replaces any earlier listener and requests only images not yet loaded, so repeated calls
         * re-request just the missing ones.
         */
        public void loadImages(HouseAdLoadListener listener) {
            this.listener = listener;
            if (!iconLoaded && !TextUtils.isEmpty(iconUrl)) {
                ImageLoader.getInstance().loadImage(iconUrl, imageLoadListener);
            }
            if (!smallIconLoaded && !TextUtils.isEmpty(smallIconUrl)) {
                ImageLoader.getInstance().loadImage(smallIconUrl, imageLoadListener);
            }
            if (!picLoaded && !TextUtils.isEmpty(picUrl)) {
                ImageLoader.getInstance().loadImage(picUrl, imageLoadListener);
            }
        }

        /**
         * The scene is stored first so later reportClick and reportShown calls carry it.
         * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
         * context rather than from an activity.
         */
        public void openHouseAd(String scene) {
            this.scene = scene;
            Intent intent = new Intent(AppContext.getInstance(), HouseAdActivity.class);
            intent.putExtra("package", packageName);
            intent.putExtra("scene", scene);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }

        public void reportClick() {
            HouseAdManager.recordStat(packageName, "click", scene);
        }

        public void reportShown() {
            HouseAdManager.recordStat(packageName, "shown", scene);
        }

        /**
         * 上报安装的应用包名
         *
         * @param pkg 包名
         */
        public static void reportInstall(String pkg) {
            // Unlike the instance reports, this strips any prefix before ":" and sends no scene.
            HouseAdManager.recordStat(HouseAdManager.extractAppPackage(pkg), "install", null);
        }

        private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Each image with this URL counts as loaded, so images that share a URL load
                // together. A failed load sets no flag.
                if (picUrl.equals(s)) {
                    picLoaded = true;
                }
                if (iconUrl.equals(s)) {
                    iconLoaded = true;
                }
                if (smallIconUrl.equals(s)) {
                    smallIconLoaded = true;
                }
                // The listener is called from whichever completion fills the last missing image.
                if (listener != null && isAllImagesLoaded()) {
                    listener.onHouseAdLoaded(HouseAd.this);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        };
    }

    public interface HouseAdLoadListener {
        void onHouseAdLoaded(HouseAd ad);
    }
}
