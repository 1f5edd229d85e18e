/*
 * Decides when an interstitial ad may be shown and keeps an ordered list of ad providers loaded.
 * init, which runs only while PromoManager.enabled is false, builds the list in one of three ways:
 * from the mediation unit ID in the manifest, from the ad_config.json load order for the current
 * network and country, or as a facebook-then-admob fallback. It also reads timing limits for the
 * channel. shouldShowAd checks the switch, connection, VIP state and the show and click intervals
 * for a key, and starts a load chain when no ad is ready. showAd starts AdActivity on the main
 * thread, and the shared listener updates the last shown and click times that the intervals are
 * measured from.
 */
package com.velvovia.vpn.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.ad.platform.AdmobAd;
import com.velvovia.vpn.ad.platform.FacebookAd;
import com.velvovia.vpn.ad.platform.vpn.VpnAdProvider;
import com.velvovia.vpn.app.AdActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.BonusInfo;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.api.BonusRequestTask;
import com.velvovia.vpn.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InterstitialAdManager {
    public static final String TAG = InterstitialAdManager.class.getSimpleName();

    /**
     * Ordered by priority: earlier entries are loaded and picked first. Stays null until init
     * runs, and the lookup methods allow for that.
     */
    private static ArrayList<Ad> adList;

    /**
     * These defaults apply until loadConfig reads the limit section. That section's own fallback
     * for the show interval is 240 seconds, not this 300.
     */
    private static long showIntervalMs = 5 * 60 * 1000;
    private static long clickIntervalMs = 10 * 60 * 1000;
    private static long lastShownTime = 0L;
    private static long lastClickTime = 0L;
    private static boolean showSwitchAppAd = false;
    private static boolean showExitAppAd = true;
    private static String exitShowType = "fullscreen_ad";
    private static boolean enableClickReward = false;
    /**
     * Set to this app's key in init, so the first check for this app's own key is skipped as a
     * repeat.
     */
    private static String lastKey = "";
    private static String scene = "unknown";
    private static AdEventListener adEventListener = new AdEventListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            Analytics.logEvent(AppContext.getInstance(), "stat_1_0_3_ad_loaded", ad.getName());
            reportAdStat(ad, "stat_4_6_0_admob_loaded");
        }

        @Override
        public void onAdLoadError(Ad ad) {
            Analytics.logEvent(AppContext.getInstance(), "stat_1_0_3_ad_load_error", ad.getName());
            reportAdStat(ad, "stat_4_6_0_admob_load_error");
        }

        @Override
        public void onAdOpened(Ad ad) {
            Analytics.logEvent(AppContext.getInstance(), "stat_1_0_3_ad_open", ad.getName());
            reportAdStat(ad, "stat_4_6_0_admob_open");
        }

        // Closing, not opening, starts the show interval, so shouldShowAd waits showIntervalMs
        // from the moment the previous ad was dismissed.
        @Override
        public void onAdClosed(Ad ad) {
            lastShownTime = System.currentTimeMillis();
            Analytics.logEvent(AppContext.getInstance(), "stat_1_0_3_ad_close", ad.getName());
            reportAdStat(ad, "stat_4_6_0_admob_close");
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Asks for a click reward only when enableClickReward is set. The click time starts
            // the click interval.
            reportAdEvent(ad, true);
            lastClickTime = System.currentTimeMillis();
            Analytics.logEvent(AppContext.getInstance(), "stat_1_0_3_ad_click", ad.getName());
            reportAdStat(ad, "stat_4_6_0_admob_click");
        }
    };
    private static BonusRequestTask.RewardCallback rewardCallback = new BonusRequestTask.RewardCallback() {
        @Override
        public void onReward(BonusInfo info) {
            AppUtils.handleReward(info);
        }
    };

    /**
     * Each call replaces adList with a new list and fills it again from the configuration.
     */
    public static void init(Activity activity) {
        if (!PromoManager.enabled) {
            adList = new ArrayList<>();
            if (adList.size() == 0) {
                synchronized (InterstitialAdManager.class) {
                    loadAds(activity);
                }
            }
            lastKey = AppUtils.getAppKey();
        }
    }

    private static void reportAdStat(Ad ad, final String eventName) {
        String code = AppUtils.getCountryCode(AppContext.getInstance()).toUpperCase(Locale.US);
        // Only AdmobAd instances with country code AE are logged; every other case sends nothing.
        if (ad instanceof AdmobAd && code.equalsIgnoreCase("AE")) {
            Map<String, String> map = new HashMap<>();
            map.put("country", code);
            map.put("ad", ad.getName());
            Analytics.logEvent(AppContext.getInstance(), eventName, map);
        }
    }

    private static void reportAdEvent(Ad ad, boolean isClick) {
        if (enableClickReward) {
            Map map = new HashMap();
            map.put("user_country", AppUtils.getCountry(AppContext.getInstance()));
            if (ad != null) {
                map.put("ad_id", ad.getName() + "://unknown");
                map.put("ad_source", ad.getName());
            }
            String task = isClick ? "click_ad" : "show_ad";
            new BonusRequestTask(task, map, rewardCallback).start();
        }
    }

    /**
     * Returns true only if all three conditions hold: the switch-app ad is enabled, there is a
     * network, and Play Services is available.
     */
    public static boolean canShowAd() {
        return showSwitchAppAd && AppUtils.isNetworkAvailable() && AppUtils.isPlayServicesAvailable();
    }

    public static boolean isExitAppAdEnabled() {
        return showExitAppAd;
    }

    public static String getExitShowType() {
        return exitShowType;
    }

    public static String getScene() {
        return scene;
    }

    public static boolean shouldShowAd(String key) {
        // A repeated key returns false at once. lastKey is updated before the other checks, so a
        // key that fails them is not tried again until a different key comes in between.
        if (!TextUtils.isEmpty(key) && !key.equals(lastKey)) {
            lastKey = key;
            //不显示广告的条件:
            //1. key是本APP
            //2. 不满足显示广告的条件
            //3. 没有可用广告(此时去加载广告)
            if (!key.equals(AppUtils.getAppKey()) && canShowAd()
                    && VpnManager.getExistingInstance().isConnected() && !VpnState.isVip()) {
                // With no ready ad nothing is shown this time, but the load chain starts so an ad
                // may be ready for a later key.
                if (!hasReadyAd()) {
                    postLoadTask();
                } else {
                    long time = System.currentTimeMillis();
                    // Both gaps must have passed. With the defaults, shown at 0 and clicked at 2
                    // min, a call at 6 min fails because only 4 of the 10 click minutes have
                    // passed. A key recorded in PromoManager.lastShownTimes is allowed even if
                    // AppUtils reports it as blocked.
                    if (time - lastShownTime >= showIntervalMs && time - lastClickTime >= clickIntervalMs) {
                        //判断key是否可以显示插屏，优先判断PromoManager中的记录
                        return PromoManager.lastShownTimes != null && PromoManager.lastShownTimes.containsKey(key)
                                || !AppUtils.isKeyBlocked(key);
                    }
                }
            }
        }
        return false;
    }

    private static void addAd(Ad ad) {
        ad.setEventListener(adEventListener);
        adList.add(ad);
    }

    /**
     * Any ID other than facebook or vpnmaster (compared ignoring case) creates an AdmobAd, so
     * unknown names in the config become AdMob slots.
     */
    private static void loadPlatformAd(Context context, String id) {
        if ("facebook".equalsIgnoreCase(id)) {
            addAd(new FacebookAd(context));
        } else if ("vpnmaster".equalsIgnoreCase(id)) {
            addAd(new VpnAdProvider(context));
        } else {
            addAd(new AdmobAd(context));
        }
    }

    private static void loadAds(Activity activity) {
        loadConfig(activity);
        // The defaults apply only if neither the mediation ID nor the config added anything.
        if (adList.size() == 0) {
            //没有读取到广告配置时，使用默认排序
            loadPlatformAd(activity, "facebook");
            loadPlatformAd(activity, "admob");
        }
    }

    private static void loadConfig(Activity activity) {
        try {
            //从manifest读取admob中介广告位ID
            String mediation = AppUtils.getMetaData(activity, "AD_ADMOB_MEDIATION_UNIT_ID");
            // A mediation ad makes the list non-empty, so the configured load order below is
            // skipped; the limits are still read.
            if (!TextUtils.isEmpty(mediation)) {
                addAd(new AdmobAd(activity, mediation));
            }
            //读取Ad广告位配置信息
            JSONObject config = Analytics.getConfigObject("ad_config.json");
            if (config != null) {
                String country = AppUtils.getCountryCode(activity).toLowerCase(Locale.US);
                String channel = AppUtils.getMetaData(AppContext.getInstance(), "UMENG_CHANNEL").toLowerCase(Locale.US);
                boolean wifi = AppUtils.isWifiConnected(AppContext.getInstance());
                // A missing "load", network or "default" key throws, and the catch skips the rest,
                // leaving the interval and switch defaults unchanged.
                JSONObject loadConfig = config.getJSONObject("load").getJSONObject(wifi ? "wifi" : "mobile");
                JSONArray array = loadConfig.has(country) ? loadConfig.getJSONArray(country) : loadConfig.getJSONArray("default");
                if (adList.size() == 0) {
                    for (int i = 0; i < array.length(); i++) {
                        loadPlatformAd(activity, array.getString(i));
                    }
                }
                // Config values are in seconds and are converted to ms, e.g. show_ad_interval 300
                // gives 300000 ms. A channel without its own entry uses the google_play limits.
                JSONObject limitConfig = config.getJSONObject("limit");
                JSONObject limit = limitConfig.has(channel) ? limitConfig.getJSONObject(channel)
                        : limitConfig.getJSONObject("google_play");
                //获取插屏显示间隔
                showIntervalMs = limit.optLong("show_ad_interval", 4 * 60) * 1000L;
                //点击广告后，间隔一段时间内不再显示广告
                clickIntervalMs = limit.optLong("click_ad_interval", 10 * 60) * 1000L;
                //切换APP时是否显示广告
                showSwitchAppAd = limit.optBoolean("show_switch_app_ad", false);
                //退出APP时是否显示广告
                showExitAppAd = limit.optBoolean("show_exit_app_ad", true);
                exitShowType = limit.optString("show_exit_app_type", "fullscreen_ad");
                enableClickReward = limit.optBoolean("enable_click_ad_reward", false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void postLoadTask() {
        // VIP users never start the chain. The first task is posted rather than run directly, so
        // loading always happens on the main thread.
        if (!VpnState.isVip()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new AdLoadTask(0));
        }
    }

    public static boolean hasReadyAd() {
        if (adList != null) {
            for (Ad ad : adList) {
                if (ad != null && ad.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first ready ad in list order, so a higher-priority provider wins when several
     * are ready.
     */
    public static Ad getReadyAd() {
        if (adList != null) {
            for (Ad ad : adList) {
                if (ad != null && ad.isReady()) {
                    return ad;
                }
            }
        }
        return null;
    }

    /**
     * The scene is stored for getScene. Returns true when an ad is ready at call time; the
     * activity starts later on the main thread, and no interval checks are made here.
     */
    public static boolean showAd(String scene) {
        InterstitialAdManager.scene = scene;
        if (getReadyAd() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new StartAdActivityTask());
            return true;
        } else {
            postLoadTask();
            return false;
        }
    }

    /**
     * Starts the show interval without waiting for onAdClosed.
     */
    public static void recordShowTime() {
        lastShownTime = System.currentTimeMillis();
    }

    //通知界面去展示广告
    private static class StartAdActivityTask implements Runnable {
        @Override
        public void run() {
            Context context = AppContext.getInstance();
            Intent intent = new Intent(context, AdActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Start failures are only printed, and showAd has already returned true by then.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the list one index per run, 6 seconds apart, so lower-priority providers load only
     * while every higher one is still not ready.
     */
    private static class AdLoadTask implements Runnable {
        private int index;

        public AdLoadTask(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            // Ends the chain past the last index; a null list means init has not run.
            if (adList == null || index >= adList.size()) {
                return;
            }
            for (int i = 0; i < index; i++) {
                //之前优先级的必须加载完失败之后才加载优先级低的
                Ad ad = adList.get(i);
                // Any ready higher-priority ad stops the chain, and no later index is tried.
                if (ad.isReady()) {
                    return;
                }
                String key = "load_interstitial_ad_time_" + ad.getName();
                // The last load time per ad name is kept in app preferences, so the 30-second gap
                // also holds across restarts. Example with [facebook, admob]: run 0 loads
                // facebook; run 1, six seconds later, sees facebook loaded only 6 seconds ago,
                // skips it and loads admob.
                long time = AppContext.getAppPrefs().getLong(key, 0);
                //间隔30秒加载一次
                if (System.currentTimeMillis() - time > 30 * 1000) {
                    ad.load();
                    reportAdStat(ad, "stat_4_6_0_admob_load");
                    //统计广告加载
                    Analytics.logEvent(AppContext.getInstance(), "stat_4_7_0_ad_load", "ad", ad.getName());
                    AppContext.getAppPrefs().edit().putLong(key, System.currentTimeMillis()).apply();
                }
            }
            Ad ad = adList.get(index);
            // The ad at this index loads without the 30-second check, but its time is still
            // recorded so the next run skips it.
            if (!ad.isReady()) {
                ad.load();

                reportAdStat(ad, "stat_4_6_0_admob_load");

                Analytics.logEvent(AppContext.getInstance(), "stat_4_7_0_ad_load", "ad", ad.getName());

                String key = "load_interstitial_ad_time_" + ad.getName();
                AppContext.getAppPrefs().edit().putLong(key, System.currentTimeMillis()).apply();
            }
            // Posted even when this ad was already ready. The run at the next index then stops if
            // this ad is still ready.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new AdLoadTask(index + 1), 6000);
        }
    }

    public interface AdEventListener {
        void onAdLoaded(Ad ad);

        void onAdLoadError(Ad ad);

        void onAdOpened(Ad ad);

        void onAdClosed(Ad ad);

        void onAdClicked(Ad ad);
    }
}
