// Stand-in for the Google Mobile Ads SDK's AdView: a banner that loads a plain text ad made from
// its ad unit id. loadAd reports, posted to the main looper, onAdLoaded (or onAdFailedToLoad
// when no ad unit id is set) to the listener set at that time.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The real AdView throws on an unset size or unit id; this only fails the load.
                if (TextUtils.isEmpty(adUnitId)) {
                    if (listener != null) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    }
                    return;
                }
                setText("Ad " + adUnitId);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
}
