/*
 * Shows a non-cancellable loading dialog and, one second later, dismisses it and opens the given
 * house ad or, when none is given, an interstitial for the same key.
 */
package com.velvovia.vpn.connect;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.ad.InterstitialAdManager;

import free.indiavpn.unblock.proxy.R;

public class AdDialog extends Dialog {
    public AdDialog(Context context, final String adKey, final HouseAdManager.HouseAd houseAd) {
        super(context, R.style.NoTitleDialog);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the dialog was dismissed during that second, no ad is opened.
                if (isShowing()) {
                    AdDialog.this.dismiss();

                    if (houseAd != null) {
                        houseAd.openHouseAd(adKey);
                    } else {
                        InterstitialAdManager.showAd(adKey);
                    }
                }
            }
        }, 1000);
    }
}
