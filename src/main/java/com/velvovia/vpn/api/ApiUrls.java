/*
 * Maps each API endpoint to its request URL. Three endpoints are paths appended to the host that
 * ApiHostManager currently reports, so they follow host changes, while the ad list uses a fixed
 * absolute URL.
 */
package com.velvovia.vpn.api;

import co.mellevel.lib.utils.ApiHostManager;

public class ApiUrls {
    public enum Endpoint {BUY, BONUS, APP_LIST, VPN_AD}

    public static String getUrl(Endpoint endpoint) {
        String url;
        switch (endpoint) {
            case BUY:
                url = ApiHostManager.getCurrentHost() + "/service/buy/";
                break;

            case BONUS:
                url = ApiHostManager.getCurrentHost() + "/service/bonus/";
                break;

            case APP_LIST:
                url = ApiHostManager.getCurrentHost() + "/query/support_apps/";
                break;

            case VPN_AD:
                url = "https://promo.adserver.example/get_list";
                break;

            // This branch is not reached by any of the four current constants, and it returns the
            // bare host.
            default:
                url = ApiHostManager.getCurrentHost();
                break;
        }

        return url;
    }
}
