// Stand-in for the Facebook Audience Network SDK's InterstitialAdListener: the AdListener events
// plus the interstitial being displayed and dismissed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
