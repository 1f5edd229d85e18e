// Stand-in for the Google Mobile Ads SDK's AdRequest: a request carries nothing; the ad unit id
// set on the view or interstitial decides the ad.
package com.google.android.gms.ads;

public class AdRequest {
    /**
     * Package-private here, unlike the public constant of the real SDK.
     */
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
