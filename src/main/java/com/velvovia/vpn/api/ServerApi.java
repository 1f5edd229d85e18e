/*
 * Sends account actions to the VPN backend and parses its replies. Each request method builds a
 * JSON body and posts it through the shared ApiClient to a URL from ApiUrls. Purchase and bonus
 * calls read uid, token and user id from VpnState.connection and copy the remaining bytes and time
 * from the reply back into it. Failures mostly come back as false, null or an empty or partial
 * list rather than exceptions, except in parseAppList and the day parsing of requestTrialVip.
 */
package com.velvovia.vpn.api;

import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.net.ApiClient;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.store.google.billing.util.Purchase;
import com.velvovia.vpn.ad.platform.vpn.model.AdItem;
import com.velvovia.vpn.ad.platform.vpn.model.DeviceInfo;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.AppEntry;
import com.velvovia.vpn.config.BonusInfo;
import com.velvovia.vpn.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
    public static final String TAG = ServerApi.class.getSimpleName();

    /**
     * Returns true only when the post succeeds and the reply holds remain_bytes and remain_time. A
     * null connection, a network error or a missing field lands in the catch and gives false.
     */
    public static boolean submitPurchase(Purchase subscribeInfo) {
        boolean result = true;
        try {
            String productId = subscribeInfo.getProductId();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", VpnState.connection.uid);
            jsonObject.put("token", VpnState.connection.token);
            jsonObject.put("user_id", VpnState.connection.userId);
            // Example: vpn_month_6 sends service_type 180 and vpn_sub_1 sends 1. Any id not listed
            // here sends 2.
            switch (productId) {
                case "vpn_month_1":
                    jsonObject.put("service_type", 30);
                    break;
                case "vpn_month_6":
                    jsonObject.put("service_type", 180);
                    break;
                case "vpn_sub_1":
                    jsonObject.put("service_type", 1);
                    break;
                default:
                    jsonObject.put("service_type", 2);
                    break;
            }
            jsonObject.put("itemType", subscribeInfo.getItemType());
            jsonObject.put("orderId", subscribeInfo.getOrderId());
            jsonObject.put("packageName", subscribeInfo.getPackageName());
            jsonObject.put("productId", productId);
            jsonObject.put("purchaseTime", subscribeInfo.getPurchaseTime());
            jsonObject.put("purchaseState", subscribeInfo.getPurchaseState());
            jsonObject.put("developerPayload", subscribeInfo.getDeveloperPayload());
            jsonObject.put("purchaseToken", subscribeInfo.getPurchaseToken());
            jsonObject.put("data_signature", subscribeInfo.getSignature());
            String res = ApiClient.getInstance().postJson(ApiUrls.getUrl(ApiUrls.Endpoint.BUY), jsonObject);
            JSONObject response = new JSONObject(res);
            // Both values are read before the call, so a reply missing either one throws first and
            // leaves the local quota unchanged.
            VpnState.connection.updateQuota(response.getLong("remain_bytes"), response.getLong("remain_time"));

        } catch (Throwable e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean requestTrialVip(String productId) {
        // the second part of the product id is the number of trial days, the third starts with "day"
        String[] elements = productId.split("_");
        // Example: "vip_7_day" splits into vip, 7 and day, so a 7-day trial is requested. "vip_7"
        // has too few parts and returns false without any request.
        if (elements.length >= 3 && elements[2].startsWith("day")) {
            // Integer.valueOf throws NumberFormatException for a non-numeric part such as
            // "vip_x_day", and nothing here catches it.
            int days = Integer.valueOf(elements[1]);
            // The trial goes through the amount-based bonus call with no extras. Success therefore
            // means the server answered with bonus fields and the trial quota was updated.
            BonusInfo bonusInfo = requestBonusAmount("trial_vip", AppContext.getInstance().getPackageName(), null, days);
            return bonusInfo != null;
        } else {
            return false;
        }
    }

    /**
     * Any app missing package_name, app_name, icon or url makes getString throw, and that
     * exception aborts the whole list. Apps come out in server order; sort_rank is stored here but
     * not applied, and it defaults to 0.
     */
    public static List<AppEntry> parseAppList(JSONObject response) throws JSONException {
        JSONArray apps = response.getJSONArray("apps");
        List<AppEntry> appEntryList = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            AppEntry entry = new AppEntry();
            entry.packageName = app.getString("package_name");
            entry.appName = app.getString("app_name");
            entry.iconUrl = app.getString("icon");
            entry.url = app.getString("url");
            // pinned reflects whether the package is installed on this device at parse time.
            entry.pinned = AppUtils.isAppInstalled(AppContext.getInstance(), entry.packageName);
            if (app.has("sort_rank")) {
                entry.sortRank = app.getInt("sort_rank");
            } else {
                entry.sortRank = 0;
            }
            appEntryList.add(entry);
        }
        return appEntryList;
    }

    /**
     * Returns null when there is no connection or on any error; otherwise it returns the granted
     * bonus. The remaining quota in the reply replaces the connection's regular quota.
     */
    public static BonusInfo requestBonus(String action, String packageName, Map<String, Object> extras) {
        if (VpnState.connection == null) return null;

        BonusInfo bonusInfo = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", VpnState.connection.uid);
            jsonObject.put("token", VpnState.connection.token);
            jsonObject.put("user_id", VpnState.connection.userId);
            jsonObject.put("action", action);
            jsonObject.put("package_name", packageName);
            // Extras are added after the fixed fields, so an extras key such as action or uid
            // overwrites the value set above.
            if (extras != null) {
                for (String key : extras.keySet()) {
                    jsonObject.put(key, extras.get(key));
                }
            }
            String res = ApiClient.getInstance().postJson(ApiUrls.getUrl(ApiUrls.Endpoint.BONUS), jsonObject);
            JSONObject response = new JSONObject(res);
            // The remain fields are applied before the bonus fields are read. A reply missing only
            // bonus_bytes or bonus_time therefore still updates the quota but returns null.
            VpnState.connection.updateQuota(response.getLong("remain_bytes"), response.getLong("remain_time"));
            bonusInfo = new BonusInfo(response.getLong("bonus_bytes"), response.getLong("bonus_time"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bonusInfo;
    }

    /**
     * Sends the same request as requestBonus plus an amount field, but the reply updates the trial
     * quota instead of the regular one.
     */
    public static BonusInfo requestBonusAmount(String action, String packageName, Map<String, Object> extras, int amount) {
        if (VpnState.connection == null) return null;

        BonusInfo bonusInfo = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", VpnState.connection.uid);
            jsonObject.put("token", VpnState.connection.token);
            jsonObject.put("user_id", VpnState.connection.userId);
            jsonObject.put("amount", amount);
            jsonObject.put("action", action);
            jsonObject.put("package_name", packageName);
            if (extras != null) {
                for (String key : extras.keySet()) {
                    jsonObject.put(key, extras.get(key));
                }
            }
            String res = ApiClient.getInstance().postJson(ApiUrls.getUrl(ApiUrls.Endpoint.BONUS), jsonObject);
            JSONObject response = new JSONObject(res);
            VpnState.connection.updateTrialQuota(response.getLong("remain_bytes"), response.getLong("remain_time"));
            bonusInfo = new BonusInfo(response.getLong("bonus_bytes"), response.getLong("bonus_time"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bonusInfo;
    }

    /**
     * Returns null if building or posting the request throws. A reply that is not a JSON array
     * instead yields an empty list from parseVpnAds.
     */
    public static ArrayList<AdItem> getVpnAds(DeviceInfo deviceInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uuid", deviceInfo.getDeviceIdPrimary());
            jsonObject.put("imei", deviceInfo.getDeviceIdSecondary());
            jsonObject.put("imsi", deviceInfo.getSubscriberId());
            jsonObject.put("os_name", deviceInfo.getOsName());
            jsonObject.put("os_ver", deviceInfo.getOsVersion());
            jsonObject.put("os_lang", deviceInfo.getLocale());
            jsonObject.put("dev_manufacturer", deviceInfo.getManufacturer());
            jsonObject.put("dev_mac_addr", deviceInfo.getMacAddress());
            jsonObject.put("dev_model", deviceInfo.getModel());
            // Unlike the other fields, the package name comes from AppUtils.getAppKey rather than
            // from the DeviceInfo argument.
            jsonObject.put("app_package_name", AppUtils.getAppKey());
            jsonObject.put("app_ver_code", deviceInfo.getVersionCode());
            jsonObject.put("app_dist_channel", deviceInfo.getChannel());
            jsonObject.put("user_id", deviceInfo.getAccountId());
            jsonObject.put("user_country", deviceInfo.getCountry());

            String jsResult = ApiClient.getInstance().postJson(ApiUrls.getUrl(ApiUrls.Endpoint.VPN_AD), jsonObject);

            return parseVpnAds(jsResult);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get VPN AD:" + e.getMessage());
            return null;
        }

    }

    /**
     * Items are read in order. An entry with a missing or non-numeric id throws, which ends the
     * loop and returns the items parsed so far.
     */
    private static ArrayList<AdItem> parseVpnAds(String response) {
        ArrayList<AdItem> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AdItem item = new AdItem();
                item.adId = jsonObject.getInt("id");

                // optString yields an empty string for a missing key, so each field keeps its
                // AdItem default unless the reply has a non-empty value.
                if (!TextUtils.isEmpty(jsonObject.optString("icon")))
                    item.iconUrl = jsonObject.getString("icon");

                if (!TextUtils.isEmpty(jsonObject.optString("pic")))
                    item.bannerUrl = jsonObject.getString("pic");

                if (!TextUtils.isEmpty(jsonObject.optString("download")))
                    item.adType = jsonObject.getString("download");

                if (!TextUtils.isEmpty(jsonObject.optString("start_date")))
                    item.startDate = jsonObject.getString("start_date");

                if (!TextUtils.isEmpty(jsonObject.optString("end_date")))
                    item.endDate = jsonObject.getString("end_date");

                if (!TextUtils.isEmpty(jsonObject.optString("title")))
                    item.title = jsonObject.getString("title");

                if (!TextUtils.isEmpty(jsonObject.optString("text")))
                    item.description = jsonObject.getString("text");

                if (!TextUtils.isEmpty(jsonObject.optString("packname")))
                    item.packageName = jsonObject.optString("packname");

                if (!TextUtils.isEmpty(jsonObject.optString("button1_text")))
                    item.buttonText = jsonObject.getString("button1_text");

                if (!TextUtils.isEmpty(jsonObject.optString("button1_url")))
                    item.actionUrl = jsonObject.getString("button1_url");

                if (!TextUtils.isEmpty(jsonObject.optString("button2_text")))
                    item.clickUrl = jsonObject.getString("button2_text");

                if (!TextUtils.isEmpty(jsonObject.optString("button2_url")))
                    item.adSource = jsonObject.getString("button2_url");

                if (!TextUtils.isEmpty(jsonObject.optString("background")))
                    item.backgroundUrl = jsonObject.getString("background");

                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
