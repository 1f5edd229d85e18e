/*
 * Fixed entry for the add-app action. It sets a resource label, the maximum sort rank, a marker
 * package name and a bundled asset icon, is pinned and can't be removed.
 */
package com.velvovia.vpn.config;

import com.velvovia.vpn.app.AppContext;

import free.indiavpn.unblock.proxy.R;

public class AddAppEntry extends AppEntry {
    public AddAppEntry() {
        appName = AppContext.getInstance().getString(R.string.main_app_add);
        sortRank = Integer.MAX_VALUE;
        packageName = "VPN_APP_ADD";
        iconUrl = "assets://app_add.png";
        pinned = true;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
