package com.velvovia.vpn.ad.platform.vpn;

/**
 * Events of the VPN ad: the list fetch, and the full-screen ad shown by VpnAdActivity.
 */
public interface VpnAdListener {
    void onAdLoaded();

    /**
     * No cause is passed; the listener learns only that the fetch failed.
     */
    void onAdFailed();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();
}
