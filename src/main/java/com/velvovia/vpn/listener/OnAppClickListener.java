package com.velvovia.vpn.listener;

import com.velvovia.vpn.config.AppEntry;

/**
 * Receives the AppEntry that the user tapped.
 */
public interface OnAppClickListener {
    void onAppClick(AppEntry appEntry);
}
