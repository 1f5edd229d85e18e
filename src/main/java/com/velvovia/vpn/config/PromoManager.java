/*
 * Process-wide static store for promo, ad and usage data, plus the VPN node lists grouped by
 * country. getAllNodes reloads the node cache into fresh free and VIP maps, sorts each country
 * list, and returns one entry per country. chooseNode picks the first usable node for the saved
 * country, falling back to any country, and selectBestNode can later move the selection to another
 * measured node of the same country and kind. The static block fills default event labels and
 * reads the visited-website list from disk when the class is first initialised.
 */
package com.velvovia.vpn.config;

import android.content.Context;
import android.content.SharedPreferences;

import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.ad.platform.vpn.model.AdItem;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromoManager {
    public static boolean pending;
    public static boolean ready;
    public static boolean enabled = false;
    public static String promoAppsFile = "promo_apps.json";
    public static String observedAppFile = "observed_app.ser";
    public static String adResponsesFile = "ad_responses.ser";

    public static ArrayList<AdItem> vpnAds;
    public static ArrayList<AppUsage> appUsages;
    public static ArrayList<VisitedWebsite> visitedWebsites;
    public static List<TrackingInit> promoItems;
    public static Map<String, Long> lastShownTimes;
    public static List<PromoRule> promoRules = new ArrayList<>();
    public static JSONObject eventLabels;

    static {
        JSONObject labels = new JSONObject();
        try {
            labels.put("start_app", "Run VPN Master");
            labels.put("rate_app", "Rating VPN Master");
            labels.put("share_app", "Share VPN Master");
            labels.put("show_ad", "View AD");
            labels.put("click_ad", "Click AD");
            labels.put("click_app", "Click AD");
            labels.put("spend_point", "Download Quest");
            labels.put("trial_vip", "Get free VIP");
            eventLabels = new JSONObject();
            eventLabels.put("default", labels);
        } catch (Throwable err) {
            err.printStackTrace();
        }
        // Runs once at class initialisation, so the first use of a PromoManager member also reads
        // this file from disk.
        visitedWebsites = FileUtils.readSerializedList("visited_website.ser");
    }

    /**
     * reloadNodeMaps replaces these maps with new ones, so code still holding an old reference
     * keeps the old lists.
     */
    public static Map<String, List<ServerInfo>> freeNodesByCountry = new HashMap<>();
    public static Map<String, List<ServerInfo>> vipNodesByCountry = new HashMap<>();
    public static List<String> countryCodes = new ArrayList<>();


    public static List<ServerInfo> currentNodes;
    public static ServerInfo selectedNode;
    public static String pendingLaunchPackage;

    public static ServerInfo selectBestNode() {
        ServerInfo bestNode = null;
        // With no selection, the result is null.
        if (selectedNode != null) {
            Map<String, List<ServerInfo>> serversByCountry = selectedNode.vip ?
                    vipNodesByCountry : freeNodesByCountry;
            List<ServerInfo> candidates = serversByCountry.get(selectedNode.country);
            if (candidates == null) {
                // If the country has no list in the map, the current selection is returned
                // unchanged.
                bestNode = selectedNode;
            } else {
                for (ServerInfo node : candidates) {
                    // Every node in the country list is disabled, and only the final selection is
                    // re-enabled. The first node in list order with a positive delay and a
                    // different host replaces the selection. Example: selected host a with list
                    // [a, b(80 ms)] picks b; a list holding only a keeps a.
                    node.enabled = false;
                    if (bestNode == null && node.delay > 0 && !node.host.equals(selectedNode.host)) {
                        bestNode = node;
                    }
                }
                if (bestNode != null) {
                    selectedNode = bestNode;
                }
                selectedNode.enabled = true;
                bestNode = selectedNode;
            }
        }
        return bestNode;
    }

    public static ServerInfo chooseNode(List<ServerInfo> sortedNodes) {
        ServerInfo node = null;
        // A nonzero restart_scan, which VipWelcomeActivity sets before restarting, skips one
        // choice. The marker is reset and null is returned, leaving selectedNode as it was.
        if (AccountUtils.getLong(AppContext.getInstance(), "restart_scan") != 0) {
            AccountUtils.putLong(AppContext.getInstance(), "restart_scan", 0L);
        } else {
            SharedPreferences prefs = AppContext.getAppPrefs();
            String country = prefs.getString("checked_country", null);
            node = chooseNodeForCountry(sortedNodes, country);
            // If the saved country has no usable node, the search is retried across all countries.
            if (node == null && country != null) {
                node = chooseNodeForCountry(sortedNodes, null);
            }
            selectedNode = node;
        }
        return node;
    }

    private static ServerInfo chooseNodeForCountry(List<ServerInfo> nodes, String country) {
        ServerInfo node = null;
        boolean chosen = false;
        SharedPreferences prefs = AppContext.getAppPrefs();
        boolean userPrefsVip = prefs.getBoolean("checked_vip", VpnState.isVip());
        for (ServerInfo server : nodes) {
            // Once a node is chosen, and for any node with negative delay, the remaining nodes are
            // only disabled. A delay of 0 is still eligible here, unlike in selectBestNode and
            // hasActiveVip.
            if (!chosen && server.delay >= 0) {
                if (country != null && !country.equalsIgnoreCase(server.country)) {
                    server.enabled = false;
                    continue;
                }
                // VIP nodes are eligible only when the account is VIP and the checked_vip
                // preference, which defaults to that VIP state, is also true.
                if (server.vip && (!VpnState.isVip() || !userPrefsVip)) {
                    server.enabled = false;
                    continue;
                }
                chosen = true;
                server.enabled = true;
                node = server;
            } else {
                server.enabled = false;
            }
        }
        return node;
    }

    public static List<ServerInfo> getAllNodes(Context context) {
        reloadNodeMaps(context);

        List<ServerInfo> allNodes = new ArrayList<>();
        allNodes.addAll(collectNodes(vipNodesByCountry, true));
        allNodes.addAll(collectNodes(freeNodesByCountry, false));
        currentNodes = allNodes;
        return allNodes;
    }

    private static void reloadNodeMaps(Context appContext) {
        // A null cache leaves the existing maps and country list untouched.
        List<ServerInfo> nodeCache = AccountUtils.loadServerList(appContext);
        if (nodeCache != null) {
            Map<String, List<ServerInfo>> reloadedFreeNodes = new HashMap<>();
            Map<String, List<ServerInfo>> reloadedVipNodes = new HashMap<>();
            List<String> reloadedCountryCodes = AccountUtils.loadCountryList(appContext);
            // Each listed country gets empty lists in both maps even when it has no nodes, so
            // collectNodes can add placeholders for it. Countries that appear only on nodes are
            // added by addNodeToMap.
            for (String country : reloadedCountryCodes) {
                reloadedFreeNodes.put(country, new ArrayList<ServerInfo>());
                reloadedVipNodes.put(country, new ArrayList<ServerInfo>());
            }
            for (ServerInfo node : nodeCache) {
                addNodeToMap(node.vip ? reloadedVipNodes : reloadedFreeNodes, node);
            }
            for (List<ServerInfo> nodes : reloadedFreeNodes.values()) {
                // Sorted by ServerInfo's natural order, so index 0 is the entry collectNodes picks
                // for the country.
                Collections.sort(nodes);
            }
            for (List<ServerInfo> nodes : reloadedVipNodes.values()) {
                Collections.sort(nodes);
            }
            // The new maps replace the old ones only after they are fully built.
            freeNodesByCountry = reloadedFreeNodes;
            vipNodesByCountry = reloadedVipNodes;
            countryCodes = reloadedCountryCodes;
        }
    }

    /**
     * Creates the list on first use for a country; for a country already present, put stores the
     * same list again.
     */
    private static void addNodeToMap(Map<String, List<ServerInfo>> map, ServerInfo node) {
        List<ServerInfo> servers = map.get(node.country);
        if (servers == null) {
            servers = new ArrayList<>();
        }
        servers.add(node);
        map.put(node.country, servers);
    }

    private static List<ServerInfo> collectNodes(Map<String, List<ServerInfo>> map, boolean isVip) {
        List<ServerInfo> nodes = new ArrayList<>();
        for (String key : map.keySet()) {
            List<ServerInfo> servers = map.get(key);
            if (servers != null && servers.size() > 0) {
                nodes.add(servers.get(0));
            } else if (!VpnState.isVip()) {
                ServerInfo node = new ServerInfo(key);
                node.vip = isVip;
                nodes.add(node);
            }
        }
        // The VIP and free results are sorted separately, and getAllNodes places all VIP entries
        // ahead of the free ones.
        Collections.sort(nodes);
        return nodes;
    }
}
