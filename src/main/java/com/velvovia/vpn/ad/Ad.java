package com.velvovia.vpn.ad;

/**
 * Base of the interstitial ads that InterstitialAdManager loads in priority order. Each subclass
 * overrides only one of isLoaded/isReady and one of getPlatform/getName, and the other answers
 * through it. The SDK events reach the manager's listener through listener or adListener.
 */
public abstract class Ad {
    protected EventRelay listener;
    protected EventRelay adListener;

    public abstract void load();

    public abstract boolean show();

    /**
     * isLoaded and isReady call each other, so a subclass that overrides neither recurses until
     * StackOverflowError.
     */
    public boolean isLoaded() {
        return isReady();
    }

    public boolean isReady() {
        return isLoaded();
    }

    /**
     * Same mutual recursion as isLoaded and isReady: a subclass must override getPlatform or
     * getName.
     */
    public String getPlatform() {
        return getName();
    }

    // Names the ad in the load-time pref key and the analytics events.
    public String getName() {
        return getPlatform();
    }

    public void setEventListener(InterstitialAdManager.AdEventListener eventListener) {
        listener = new EventRelay(eventListener);
        // Both fields hold the same relay, so events through either reach the same listener.
        adListener = listener;
    }

    /**
     * AdmobAd and FacebookAd report under the short names, VpnAdProvider under the onAd names.
     */
    public static class EventRelay {
        private InterstitialAdManager.AdEventListener target;

        public EventRelay(InterstitialAdManager.AdEventListener target) {
            this.target = target;
        }

        public void onLoaded(Ad ad) {
            target.onAdLoaded(ad);
        }

        public void onFailed(Ad ad) {
            target.onAdLoadError(ad);
        }

        public void onShown(Ad ad) {
            target.onAdOpened(ad);
        }

        public void onClosed(Ad ad) {
            target.onAdClosed(ad);
        }

        public void onClicked(Ad ad) {
            target.onAdClicked(ad);
        }

        /**
         * The onAd names delegate to the short ones, so a relay subclass that overrides a short
         * name catches both spellings.
         */
        public void onAdLoaded(Ad ad) {
            onLoaded(ad);
        }

        public void onAdFailed(Ad ad) {
            onFailed(ad);
        }

        public void onAdShown(Ad ad) {
            onShown(ad);
        }

        public void onAdClosed(Ad ad) {
            onClosed(ad);
        }

        public void onAdClicked(Ad ad) {
            onClicked(ad);
        }
    }
}
