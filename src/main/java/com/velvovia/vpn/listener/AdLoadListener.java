package com.velvovia.vpn.listener;

import com.velvovia.vpn.config.AppEntry;

/**
 * Gets the loaded promoted apps as JSON text, and taps on entries.
 */
public interface AdLoadListener {
    void onAdAppsLoaded(String json);

    void onEntryClick(AppEntry entry);
}
