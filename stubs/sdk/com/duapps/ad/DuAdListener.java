// Stand-in for the DU ad SDK's DuAdListener: load, click and error events of a DuNativeAd.
package com.duapps.ad;

public interface DuAdListener {
    void onAdLoaded(DuNativeAd ad);

    void onClick(DuNativeAd ad);

    void onError(DuNativeAd ad, AdError error);
}
