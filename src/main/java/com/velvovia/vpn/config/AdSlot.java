/*
 * Holds one ad entry's text, link, image, tag and priority, while a static renderer and view pair
 * shared by all instances supplies the ad view. getAdView registers that shared view with the
 * renderer on every call where both are set, then returns the view, which may be null.
 */
package com.velvovia.vpn.config;

import android.view.View;

import com.velvovia.vpn.ad.AdPlatform;

public class AdSlot {
    public static final int[] flagValues = {
            0,
            1 << 0
    };

    public static AdPlatform adRenderer;
    public static View adView;

    public int type;
    public String title;
    public String description;
    public String buttonText;
    public String actionUrl;
    public String imageUrl;
    public String tag;
    public int priority;

    public AdSlot(int type) {
        this.type = type;
    }

    public View getAdView() {
        if (adRenderer != null && adView != null) {
            adRenderer.registerView(adView);
        }
        return adView;
    }
}
